/*
 * Logs in through ServiceManager's asynchronous login against the service URL. A refused login
 * must come back with a status and no user id, and an accepted one with user id 9001 and no
 * status.
 */
package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.service.LoginResult;

import org.junit.Test;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ServerLoginTest extends AppTestCase {

    private LoginResult login(String username, String password) throws Exception {
        // A one-element array lets the anonymous callback hand back its result, because captured
        // locals must be effectively final.
        final LoginResult[] result = new LoginResult[1];
        // The server is set before every login, because ServiceManager is a shared instance that
        // other tests point elsewhere.
        ServiceManager.getInstance().setServer(ServiceManager.CalnotoServiceURL);
        ServiceManager.getInstance().login(username, password, new Callback<LoginResult>() {
            @Override
            public void success(LoginResult loginResult, Response response) {
                result[0] = loginResult;
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request is rethrown rather than stored, so result[0] stays null when
                // the request fails.
                throw error;
            }
        });
        // login returns before the answer arrives, so the test waits here until success has stored
        // a non-null result.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void loginIsRefusedForAWrongPasswordAndAcceptedForTheRightOne() throws Exception {
        LoginResult refused = login("amy", "wrong");
        assertNotNull(refused.mStatus);
        assertNull(refused.mUserId);

        LoginResult accepted = login("amy", "amy123");
        assertNull(accepted.mStatus);
        assertEquals("9001", accepted.mUserId);
    }
}
