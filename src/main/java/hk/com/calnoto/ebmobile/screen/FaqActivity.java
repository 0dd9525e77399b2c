/*
 * Shows the bundled FAQ page under a header whose left button closes the screen and whose right
 * side shows the current level number.
 */
package hk.com.calnoto.ebmobile.screen;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.controls.MenuHeaderV2;
import hk.com.calnoto.ebmobile.controls.question.MenuHeaderLevel;
import hk.com.calnoto.ebmobile.model.Level;

public class FaqActivity extends AppCompatActivity {

    WebView mWebView;
    MenuHeaderLevel mHeaderLevel;
    private MenuHeaderV2 mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faq);

        mMenu = (MenuHeaderV2) findViewById(R.id.menu_header);
        mMenu.setListener(new MenuHeaderV2.MenuHeaderListener() {
            @Override
            public void onButtonLeftClicked() {
                finish();
            }

            @Override
            public void onButtonRightClicked() {
                // not applicable
            }
        });

        mMenu.setLeftIcon(getResources().getDrawable(R.drawable.icon_back));
        mHeaderLevel = new MenuHeaderLevel(this);
        mMenu.setRightView(mHeaderLevel);

        Level level = Level.getCurrentLevel();

        // With no current level the method returns before the web view is loaded, so the page
        // stays empty.
        if (level == null) return;

        mHeaderLevel.setLevel(level.getLevelNumber());

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.loadUrl("file:///android_res/raw/faq.html");
    }


}
