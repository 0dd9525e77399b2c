/*
 * Lets a user sign in. It fetches the list of server locations into a spinner, asking again a
 * second after each failure. On Go it checks the fields, points the service layer at the chosen
 * server and sends the login. A login that comes back with no status stores the user id and server
 * URL, then hands over to SplashActivity. A returned status shows a login-failed alert, and a
 * network failure runs the base class connectivity check. The help and sign-up texts open web
 * pages in a browser.
 */
package hk.com.calnoto.ebmobile.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.service.ListServerLocations;
import hk.com.calnoto.ebmobile.service.LoginResult;
import hk.com.calnoto.ebmobile.service.ServerLocation;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends EBBaseActivity {

    private static final String TAG="LoginActivity";
    /**
     * Server locations from the last successful fetch, in the same order as the spinner entries;
     * null until the first fetch succeeds.
     */
    private List<ServerLocation> mServers;
    private Spinner mLocations;
    private EditText mInputPassword;
    private EditText mInputUsername;
    private View mButtonGo;

    private CheckBox mCheckboxSave;

    private TextView mTextHelp;
    private TextView mTextSignup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLocations = (Spinner) findViewById(R.id.input_location);
        mInputUsername = (EditText) findViewById(R.id.input_username);
        mInputPassword = (EditText) findViewById(R.id.input_password);
        mButtonGo = findViewById(R.id.button_go);
        mCheckboxSave = (CheckBox) findViewById(R.id.checkbox_save);

        mTextHelp = (TextView) findViewById(R.id.text_help);
        mTextHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSupportClicked(view);
            }
        });
        mTextSignup = (TextView) findViewById(R.id.text_create_account);
        mTextSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignUpClicked(view);
            }
        });

        mButtonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoButtonClicked();
            }
        });


        // Keep requesting the server list, a second after each failure, until it arrives
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                // Keeps a reference to this runnable so the failure callback can post the very
                // same request again.
                final Runnable retry = this;
                ServiceManager.getInstance().getServerLocations(new Callback<ListServerLocations>() {
                    @Override
                    public void success(ListServerLocations listServerLocations, Response response) {
                        Log.d(TAG, "success " + response.toString() + " " + listServerLocations.mServers.size());
                        for (ServerLocation location : listServerLocations.mServers) {
                            Log.d(TAG, "server  " + location.mName + " " + location.mUrl);
                        }
                        updateServer(listServerLocations.mServers);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "failed to get servers ");
                        // Retrying stops once the activity is destroyed, so the loop does not
                        // outlive the screen.
                        if (!isDestroyed()) {
                            h.postDelayed(retry, 1000);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the spinner entries from the location names in list order, so spinner position i maps
     * to servers.get(i), and selects the first entry; a later call replaces the earlier list.
     */
    public void updateServer(List<ServerLocation> servers) {
        mServers = servers;
        List<String> names = new ArrayList<String>();
        for (ServerLocation location : servers) {
            names.add(location.mName);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  R.layout.location_spinner_item, names);
        adapter.setDropDownViewResource(R.layout.location_spinner_dropdown);
        mLocations.setAdapter(adapter);
        mLocations.setSelection(0);
    }

    /**
     * Returns null while no server list has arrived or the list is empty; otherwise returns the
     * location at the spinner's current position.
     */
    private ServerLocation getCurrentSelectedServer() {
        if (mServers == null || mServers.size()==0 ) {
            return null;
        } else {
            return mServers.get(mLocations.getSelectedItemPosition());
        }
    }

    private void onGoButtonClicked() {
        MiscUtils.playButtonClickSound();

        // The username is trimmed before the empty check, so "  " is rejected; the password is not
        // trimmed, so a password of a single space passes.
        if (mInputUsername.getText().toString().trim().equals("")) {
            MiscUtils.alert(this, R.string.username_required);

        } else if (mInputPassword.getText().toString().equals("")) {
            MiscUtils.alert(this, R.string.password_required);

        } else {
            final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.processing), true);
            // The server is set before login so the request goes to the location picked in the
            // spinner.
            ServiceManager.getInstance().setServer(getCurrentSelectedServer());
            ServiceManager.getInstance().login(mInputUsername.getText().toString(), mInputPassword.getText().toString(), new Callback<LoginResult>() {
                @Override
                public void success(LoginResult loginResult, Response response) {
                    EBLog.d(TAG, "Login success " + loginResult.mStatus);
                    progress.dismiss();

                    // A null status is taken as a successful login; any non-null status counts as
                    // refused credentials.
                    if (loginResult.mStatus == null) {
                        // The save checkbox state is passed along with the id when storing it.
                        AppSettings.setUserId(loginResult.mUserId, mCheckboxSave.isChecked());
                        AppSettings.setServerLocation(getCurrentSelectedServer().mUrl);

                        // SplashActivity reads the stored user id and server, so they are written
                        // first; finish() keeps the login screen off the back stack.
                        Intent i = new Intent(LoginActivity.this, SplashActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        MiscUtils.alert(LoginActivity.this, R.string.login_failed);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    EBLog.d(TAG, "Login failure " + error.getMessage());
                    progress.dismiss();
                    // Lets the base activity check the network after a transport or HTTP error.
                    checkConnectivity();
                }
            });
        }
    }

    // Go to screen to register for an account
    public void onSignUpClicked(View v) {
        MiscUtils.playButtonClickSound();
        Uri uri = Uri.parse("http://www.learning-vendor.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    // Go to support web page
    public void onSupportClicked(View v) {
        MiscUtils.playButtonClickSound();
        Uri uri = Uri.parse("http://www.learning-vendor.example/site/support/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
