/*
 * Decides where the app starts. Without a stored user id it opens LoginActivity. Otherwise it
 * hands itself to a shared handler, which points the service layer at the saved server, loads
 * levels and reloads the user profile, then opens HomeActivity when both succeed. If either fails,
 * an alert is shown and the splash screen stays open.
 */
package hk.com.calnoto.ebmobile.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import bolts.Continuation;
import bolts.Task;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.util.ArrayList;

public class SplashActivity extends Activity {
	/**
	 * One handler shared by every instance; each message carries in obj the activity it should act
	 * on.
	 */
	private static Handler mHandler;
	static {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final SplashActivity context = (SplashActivity) msg.obj;
				ArrayList<Task<Void>> tasks = new ArrayList<Task<Void>>();

				// Restores the saved server on the service layer before the two loads start.
				String server = AppSettings.getServerLocation();
				ServiceManager.getInstance().setServer(server);

				tasks.add(DataManager.getInstance().loadLevels());
				tasks.add(DataManager.getInstance().reloadUserProfile());

				// Both tasks must succeed: a fault in either shows the alert and keeps this
				// screen, otherwise Home opens and the splash is finished.
				Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {
					@Override
					public Void then(Task<Void> task) throws Exception {
						if (task.isFaulted()) {
							MiscUtils.alert(context, R.string.faq);
							task.getError().printStackTrace();
						} else {
							Intent i = new Intent(context, HomeActivity.class);
							context.startActivity(i);
							context.finish();
						}
                        return null;
					}
				});
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// A null id means no user has been stored yet; LoginActivity stores it after a successful
		// login.
		if (AppSettings.getUserId() == null) {
			Intent i = new Intent(SplashActivity.this, LoginActivity.class);
			startActivity(i);
			finish();
		} else {
			Message msg = new Message();
			// The activity travels in obj so the static handler can start the next screen from it.
			msg.obj = this;
			msg.what = 12;
			mHandler.sendMessage (msg);
		}
	}
}
