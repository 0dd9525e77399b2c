/*
 * Base screen that shows a blocking popup while the network is offline and polls until it returns.
 * checkConnectivity calls onDisconnect only when offline. onDisconnect shows the popup and queues
 * a check on the shared static handler, which queues itself again every second until the device is
 * online. It then dismisses the popup and calls the onResumeConnectivity hook that subclasses
 * override. Each queued message carries its activity, and onDestroy uses that to remove them.
 */
package hk.com.calnoto.ebmobile.screen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

public class EBBaseActivity extends AppCompatActivity {

    private static final int MSG_CHECK_CONNECTIVITY = 100;

    @SuppressLint("HandlerLeak")
    private static Handler mBaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            EBBaseActivity activity = (EBBaseActivity) msg.obj;
            if (MiscUtils.isNetworkOnline()) {
                activity.mPopupDisconnect.dismiss();
                activity.onResumeConnectivity();
            } else {
                // Still offline, so check again in 1000 ms with the same activity.
                mBaseHandler.sendMessageDelayed(Message.obtain(mBaseHandler, MSG_CHECK_CONNECTIVITY, activity), 1000);
            }
        }
    };

    private PopupWindow mPopupDisconnect;

    protected void backToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP removes any screens above an existing home screen in the task before returning
        // to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    protected void checkConnectivity() {
        if (!MiscUtils.isNetworkOnline()) {
            onDisconnect();
        }
    }

    protected void onDisconnect() {

        // Built once and reused, so repeated disconnects show the same popup.
        if (mPopupDisconnect == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View popupView = inflater.inflate(R.layout.popup_disconnect, null);

            mPopupDisconnect = new PopupWindow(
                    popupView,
                    getResources().getDimensionPixelSize(R.dimen.popup_disconnect_width),
                    getResources().getDimensionPixelSize(R.dimen.popup_disconnect_height)
            );

            mPopupDisconnect.setTouchable(true);
            mPopupDisconnect.setOutsideTouchable(false);
            // Focusable and not closed by outside touches, so the user cannot get past it while
            // offline.
            mPopupDisconnect.setFocusable(true);
        }

        mPopupDisconnect.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        mBaseHandler.sendMessageDelayed(Message.obtain(mBaseHandler, MSG_CHECK_CONNECTIVITY, this), 1000);

    }

    protected void onResumeConnectivity() {
    }

    /**
     * Hides the popup so it is not left attached to a paused window; polling messages already
     * queued are not removed here, only in onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPopupDisconnect != null && mPopupDisconnect.isShowing()) {
            mPopupDisconnect.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes only the messages whose obj is this activity; other screens keep polling.
        mBaseHandler.removeMessages(MSG_CHECK_CONNECTIVITY, this);
    }
}
