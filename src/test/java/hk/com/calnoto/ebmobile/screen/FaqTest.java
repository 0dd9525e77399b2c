/*
 * Opens the FAQ screen from Home's side menu for user 9001, with or without a stored level, and
 * checks what it shows. With level 1003 the web view loads the bundled faq page and the header
 * badge reads 3. With no level nothing is loaded and the badge shows a dash.
 */
package hk.com.calnoto.ebmobile.screen;

import static hk.com.calnoto.ebmobile.screen.AccountTest.startHome;
import static hk.com.calnoto.ebmobile.screen.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import hk.com.calnoto.ebmobile.AppTestCase;
import hk.com.calnoto.ebmobile.R;

import org.junit.Test;

/** FAQ page from the side menu of Home. */
public class FaqTest extends AppTestCase {

    private static FaqActivity openFaq(String levelId) throws Exception {
        HomeActivity home = startHome("9001", levelId).get();
        HomeTest.menu(home, R.id.side_menu_faq);
        return next(home, FaqActivity.class);
    }

    @Test
    public void faqPageLoadsWithLevelBadge() throws Exception {
        FaqActivity faq = openFaq("1003");
        assertEquals("file:///android_res/raw/faq.html",
                shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("3", text(faq, R.id.text_header_level));
    }

    @Test
    public void withoutLevelOnlyTheHeaderShows() throws Exception {
        FaqActivity faq = openFaq(null);
        // A null last URL means the web view was never given a page.
        assertNull(shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("-", text(faq, R.id.text_header_level));
    }
}
