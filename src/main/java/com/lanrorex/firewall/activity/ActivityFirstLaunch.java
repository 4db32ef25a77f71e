/*
 * Entry activity that, on each start, colours the navigation bar, applies window insets to the
 * content view, calls JobManager.schedule and BaseFirebaseMessaging.register, and then hands off
 * to Home. Home is started in a new task step and this activity finishes itself, so it is not left
 * on the back stack. A first-launch flag is read from TinyDB before the hand-off.
 */
package com.lanrorex.firewall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanrorex.firewall.BaseActivity;
import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.Utility;
import com.lanrorex.firewall.utility.adapter.TabsPagerAdapter;
import com.lanrorex.firewall.service.jobs.JobManager;
import com.lanrorex.firewall.utility.fcm.BaseFirebaseMessaging;
import com.lanrorex.firewall.utility.language.Language;
import com.lanrorex.firewall.utility.view.CustomViewPager;
import com.lanrorex.firewall.utility.view.MainButton;

public class ActivityFirstLaunch extends AppCompatActivity {

    private TinyDB tinyDB;
    private CustomViewPager viewPager;

    /**
     * Starts Home, then finishes this activity so pressing Back in Home does not return here.
     * overridePendingTransition must come after startActivity, because it sets the animation for
     * the transition that was just requested; passing false keeps the system default animation.
     */
    private void skipFirstLaunch(boolean overrideAnimation) {
        startActivity(new Intent(this, Home.class));

        if (overrideAnimation) {
            overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.colorNavigationBar(this, R.color.colorPrimaryDark);
        BaseActivity.applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        // Scheduling and messaging registration run before the first-launch branch, so they happen
        // on every launch whichever way that branch goes.
        tinyDB = new TinyDB(this);
        JobManager.schedule(this);
        BaseFirebaseMessaging.register(this);
        // Defaults to true when the key was never written, so a fresh install reads as a first
        // launch.
        boolean isFirstLaunch = tinyDB.getBoolean("firstLaunch", true);
        // The first-launch pages are disabled; always go straight to Home.
        if (true || !isFirstLaunch) {
            skipFirstLaunch(false);
            return;
        }

        Language.load(this);
        setContentView(R.layout.activity_firstlaunch);

        final MainButton button = findViewById(R.id.button);

        viewPager = findViewById(R.id.viewPager);

        TabsPagerAdapter pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        TabsPagerAdapter.FirstLaunchPageEnd pageEnd = new TabsPagerAdapter.FirstLaunchPageEnd();
        pageEnd.setListener(new TabsPagerAdapter.FirstLaunchPageEnd.PolicyListener() {
            @Override
            public void changeButton(boolean enable) {
                button.setEnabled(enable);
            }
        });
        pagerAdapter.add(pageEnd);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPagingEnabled(true);

        button.setText(getString(R.string.accept));
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (button.isEnabled()) {
                    if (viewPager.getCurrentItem() == viewPager.getMaxItems() - 1) {
                        tinyDB.putBoolean("firstLaunch", false);
                        tinyDB.putBoolean("policy", true);
                        skipFirstLaunch(true);
                    }
                }
            }
        });
    }
}
