/*
 * Checks that ActivityTerms2 picks both its title and its page from the int extra "view", for each
 * of the values 0, 1 and 2. For each value it reads the title text, takes the WebView as the main
 * layout's last child, and checks the asset URL the WebView loaded. It then checks that the asset
 * file itself holds HTML.
 */
package com.lanrorex.firewall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.lanrorex.firewall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ActivityTerms2Test {

    /**
     * Builds the activity through create, start and resume with the extra set. The WebView must
     * stay the last child of R.id.main, because a view added after it would break the cast.
     */
    private void assertShows(int view, int title, String page) throws Exception {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ActivityTerms2.class).putExtra("view", view);
        ActivityTerms2 activity = Robolectric.buildActivity(ActivityTerms2.class, intent).setup().get();
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        LinearLayout main = activity.findViewById(R.id.main);
        WebView webView = (WebView) main.getChildAt(main.getChildCount() - 1);
        assertEquals("file:///android_asset/" + page, shadowOf(webView).getLastLoadedUrl());
        // The shadow only records the URL it was given, so opening the asset is what shows the
        // page file really ships with the app.
        try (InputStream in = activity.getAssets().open(page)) {
            assertTrue(new String(in.readAllBytes()).contains("<html"));
        }
    }

    @Test
    public void eachViewShowsItsTitleAndLoadsItsPage() throws Exception {
        assertShows(0, R.string.privacy_policy, "legal_notice_en.html");
        assertShows(1, R.string.vpn_policy, "vpn_policy_en.html");
        assertShows(2, R.string.data_discolsure, "disclosure_en.html");
    }
}
