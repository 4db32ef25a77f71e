/*
 * Shows one of three bundled HTML documents from the app's assets in a WebView, with a matching
 * title, chosen by the integer "view" extra of the launching intent. onCreate builds the asset
 * file name and passes it to loadWebView, which creates the WebView, blocks long presses, sends
 * every link out to another app and adds the view to the "main" container. The back control simply
 * finishes the activity.
 */
package com.lanrorex.firewall.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrorex.firewall.BaseActivity;
import com.lanrorex.firewall.R;

public class ActivityTerms2 extends BaseActivity {

    /**
     * Always returns "en", so every asset name ends in "_en.html"; for example, case 1 yields
     * "vpn_policy_en.html".
     */
    private String getLocale() {
        return "en";
    }

    private void loadWebView(String website) {
        // Any exception while building or attaching the WebView is only logged, which leaves the
        // screen with only its title.
        try {
            Configuration conf = new Configuration();
            Context context = createConfigurationContext(conf);
            WebView webView = new WebView(context);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.loadUrl("file:///android_asset/" + website);
            webView.setLongClickable(false);
            webView.setHapticFeedbackEnabled(false);
            // Returning true consumes every long press, so no selection or context menu appears on
            // the page.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            // Every navigation the page starts, such as a tapped link, is cancelled by returning
            // true and handed to another app as ACTION_VIEW, so the WebView keeps showing the
            // asset file; if no app can open the link, the stack trace is printed and nothing
            // happens.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        startActivity(webIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            LinearLayout layout = findViewById(R.id.main);
            layout.addView(webView);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_2);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        TextView sTitle = findViewById(R.id.title);

        // A missing extra defaults to 0, the privacy policy; 1 is the VPN policy and 2 the data
        // disclosure. Any other value loads no page and leaves the title as the layout set it.
        switch (getIntent().getIntExtra("view", 0)) {
            case 0:
                loadWebView(String.format("legal_notice_%s.html", getLocale()));
                sTitle.setText(getString(R.string.privacy_policy));
                break;
            case 1:
                loadWebView(String.format("vpn_policy_%s.html", getLocale()));
                sTitle.setText(getString(R.string.vpn_policy));
                break;
            case 2:
                loadWebView(String.format("disclosure_%s.html", getLocale()));
                sTitle.setText(getString(R.string.data_discolsure));
                break;
        }

        findViewById(R.id.mBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
