/*
 * Settings screen for the firewall app, plus static helpers that other code calls to read the same
 * stored preferences from TinyDB with fixed defaults. onCreate finds the views and runs the init
 * methods, each of which wires one section of rows, switches and listeners. A sliding-up panel
 * hosts the language picker and is collapsed again by back presses or taps on its blank area. The
 * reloadService flag is set by the DNS switch and the battery check in onResume, and onPause
 * consumes it to reload BlackHoleService once. onResume re-syncs the premium labels and the DNS
 * and battery switches, because other screens may have changed those values while this one was
 * paused.
 */
package com.lanrorex.firewall.activity.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.lanrorex.firewall.CheckActivity;
import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.Utility;
import com.lanrorex.firewall.activity.ActivityInApp;
import com.lanrorex.firewall.activity.ActivityServers;
import com.lanrorex.firewall.activity.ActivityTerms2;
import com.lanrorex.firewall.service.BlackHoleService;
import com.lanrorex.firewall.utility.adapter.LanguageListAdapter;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class Settings extends CheckActivity {

    /**
     * Storage keys for TinyDB, read and written both here and through the static helpers; renaming
     * a string means values stored under the old key are no longer found.
     */
    public static final String SAVE_KEY_BOOT = "device_boot";
    public static final String SAVE_KEY_SHOW_SYSTEM = "show_system";
    public static final String SAVE_KEY_SHOW_WIFI = "show_wifi";
    public static final String SAVE_KEY_SHOW_MOBILE = "show_mobile";
    public static final String SAVE_KEY_SHOW_ROAMING = "show_roaming";
    public static final String SAVE_KEY_SHOW_BLOCKED = "show_blocked";
    public static final String SAVE_KEY_SHOW_ALLOWED = "show_allowed";
    public static final String SAVE_KEY_USER_DNS = "user_dns_new";
    public static final String SAVE_KEY_AUTOTOGGLETIME = "savekey_autotoggletime";
    /**
     * Auto-toggle intervals in milliseconds, indexed by seek bar position: 300000 ms is 5 minutes
     * and 3600000 ms is 60 minutes, matching the time5 to time60 click targets. Index 0 holds -1,
     * which is also the default read for SAVE_KEY_AUTOTOGGLETIME.
     */
    public static final Integer[] timesAutoProtection = new Integer[]{-1, 300000, 600000, 900000, 1800000, 3600000};
    public static final String SAVE_KEY_CHRONOMETER_BASE = "chronometer_base";
    public static final String SAVE_KEY_TRACKER_BLOCKED_COUNT = "tracker_blocked_count";
    public static final String SAVE_KEY_TOTAL_BLOCKED_COUNT = "total_blocked_count";
    public static final String SAVE_KEY_EXCLUDE_APPS = "exclude_apps";
    public static final String SAVE_KEY_ENABLE_IPV6 = "enabled_ipv6";
    public static final String SAVE_KEY_WHITELIST_DOMAINS = "whitelist_domains";
    public static final String SAVE_KEY_REAL_TIME = "real_time";
    public static final String SAVE_KEY_FILTERS_DOWNLOADED = "filters_downloaded";
    public static final String SAVE_KEY_VPN_ACCEPTED = "vpn_accepted";
    public static final String SAVE_KEY_VPN = "enabled";
    public static final String SAVE_KEY_SORT_APPS_KEY = "sort_apps_key";
    public static final String SAVE_KEY_ASK_BATTERY = "ask_battery";
    public static final String SAVE_KEY_SHOW_LIST_NOT = "show_list_not";
    public static final String SAVE_KEY_USER_FILTER = "user_filter";
    public static final String SAVE_KEY_TRIAL = "trial";
    public static final String SAVE_KEY_PASSPROTECION = "Build";
    public static final String SAVE_KEY_HINT_CANCEL = "hint_cancel_sub";
    public static final String SAVE_KEY_POLICY = "policy";
    public static final String SAVE_KEY_FIRSTLAUNCH = "firstLaunch";
    public static final String SAVE_KEY_SECURITY_LIST = "security_list";
    public static final String SAVE_KEY_PCAP_FILE_SIZE = "pcap_file_size";
    public static final String SAVE_KEY_PCAP_RECORD_SIZE = "pcap_record_size";
    public static final String SAVE_KEY_SUBSCRIPTION = "subscription";
    public static final String SAVE_KEY_AMOUNT_PACKETS = "dns_amount_packets";
    public static final String SAVE_KEY_LANGUAGE = "language";
    /**
     * Set when a change needs the VPN service restarted; onPause clears it and triggers the
     * reload.
     */
    private boolean reloadService = false;
    /**
     * Marks that the battery optimisation screen was launched, so that the next onResume compares
     * the state exactly once.
     */
    private boolean optimiseBattery = false;
    /**
     * Last observed battery optimisation state, used to detect a change on return and to revert
     * the switch after a tap.
     */
    private boolean oldOptimiseBattery = false;

    private TextView mCurrentVersion;
    private SwitchMaterial mSwitchDNS;
    private SwitchMaterial switchBattery;

    /**
     * The array order fixes the list positions that the item click listener resolves through
     * getItem.
     */
    private final LanguageListAdapter mLanguageListAdapter = new LanguageListAdapter(this,
            new LanguageListAdapter.Item[]{
                    new LanguageListAdapter.Item(Locale.ENGLISH, R.drawable.vector_flag_usa),
                    new LanguageListAdapter.Item(Locale.GERMAN, R.drawable.vector_flag_germany),
                    new LanguageListAdapter.Item(new Locale("ru"), R.drawable.vector_flag_russia),
            });

    /**
     * Defaults to false when nothing was ever stored.
     */
    public static boolean isShowListNotification(Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_SHOW_LIST_NOT, false);
    }

    private TextView sliderTitle;
    private RelativeLayout sliderContent;
    private SlidingUpPanelLayout slidingLayout;

    /**
     * Defaults to true, so starting at boot is on until the user stores false.
     */
    public static boolean isBoot(Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_BOOT, true);
    }

    public static boolean isVPNAccepted(Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_VPN_ACCEPTED, false);
    }

    /**
     * Returns the stored flag under "enabled", not a live query of the service.
     */
    public static boolean isVPNRunning(Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_VPN, false);
    }

    public static boolean isIPv6(Context context) {
        return new TinyDB(context).getBoolean(SAVE_KEY_ENABLE_IPV6, true);
    }

    /**
     * Without a subscription this is false whatever is stored; for subscribers it defaults to
     * true.
     */
    public static boolean isRealTimeProtection(Context context) {
        return hasSubscription(context) && new TinyDB(context).getBoolean(SAVE_KEY_REAL_TIME, true);
    }

    /**
     * Like isRealTimeProtection, but it defaults to false for subscribers.
     */
    public static boolean isSecurityListEnabled(Context context) {
        return hasSubscription(context) && new TinyDB(context).getBoolean(SAVE_KEY_SECURITY_LIST, false);
    }

    /**
     * Any exception while reading or deserialising, including an unreadable value, yields null. A
     * null result means no private DNS is chosen, which is what the DNS switch reflects.
     */
    public static ActivityServers.DNSItem getPrivateDNS(Context context) {
        try {
            return (ActivityServers.DNSItem) new TinyDB(context).getObject(SAVE_KEY_USER_DNS, ActivityServers.DNSItem.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to amountPackets[1] when nothing is stored. A stored value that is not one of the
     * allowed amounts is overwritten with that default, so the next call finds a valid value.
     */
    public static int getPackets(Context context) {
        int amount = new TinyDB(context).getInt(SAVE_KEY_AMOUNT_PACKETS, ActivityServers.amountPackets[1]);
        if (Arrays.asList(ActivityServers.amountPackets).contains(amount))
            return amount;
        new TinyDB(context).putInt(SAVE_KEY_AMOUNT_PACKETS, ActivityServers.amountPackets[1]);
        return ActivityServers.amountPackets[1];
    }

    public static boolean hasPolicies(Context context) {
        new TinyDB(context).getBoolean(SAVE_KEY_POLICY, false);
        return true;
    }

    public static boolean isFakeApp(Context context) {
        return false;
    }

    /**
     * Any stored string counts as a set passcode, even an empty one; only an absent key returns
     * false.
     */
    public static boolean isPassCodeSet(Context context) {
        return new TinyDB(context).getString(SAVE_KEY_PASSPROTECION, null) != null;
    }

    /**
     * A back press first collapses the panel if it is in any other state, and only a collapsed
     * panel lets back leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (slidingLayout != null && slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        }

        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are looked up before the init methods run, because initGeneral uses
        // slidingLayout and sliderTitle. The fields mSwitchDNS and switchBattery must be assigned
        // here too, since onResume dereferences them right after onCreate.
        setContentView(R.layout.activity_settings);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));
        findViewById(R.id.mBack).setOnClickListener(v -> finish());
        mCurrentVersion = findViewById(R.id.mCurrentVersion);
        sliderTitle = findViewById(R.id.sliderTitle);
        sliderContent = findViewById(R.id.sliderContent);
        slidingLayout = findViewById(R.id.sliding_layout);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Hiding every child on collapse means the next expansion shows only the section
                // its opener makes visible, as mLanguage does with the language container.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED)
                    for (int i = 0; i < sliderContent.getChildCount(); i++)
                        sliderContent.getChildAt(i).setVisibility(View.GONE);
            }
        });
        // Tapping outside the panel content closes it, and that also hides its children through
        // the listener above.
        findViewById(R.id.sliderBlank).setOnClickListener(view -> slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED));
        initPremium();
        initGeneral();
        initProtection();
        initNetwork();
        initSupport();
        initPolicy();
        ((TextView) findViewById(R.id.copyright)).setText(String.format(getString(R.string.copyright), String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is cleared before the reload, so leaving the screen again without a new change
        // does not reload a second time.
        if (reloadService) {
            reloadService = false;
            BlackHoleService.reload("Change in Excluded Apps", this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePremium();
        // This runs only on the first resume after openOptimiseScreen. If the system state now
        // differs from the stored one, reloadService is set so that onPause restarts the service,
        // and the new state becomes the baseline.
        if (optimiseBattery) {
            optimiseBattery = false;
            reloadService = oldOptimiseBattery != Utility.isIgnoringBatteryOptimizations(this);
            oldOptimiseBattery = Utility.isIgnoringBatteryOptimizations(this);
        }
        // ActivityServers may have stored or cleared a DNS, so the switch is recomputed from
        // storage and not left with its last tapped value.
        mSwitchDNS.setChecked(getPrivateDNS(this) != null);
        switchBattery.setChecked(Utility.isIgnoringBatteryOptimizations(this));
    }

    private void initGeneral() {
        // Per-app notification settings exist only from Android O, so the row is hidden below it
        // and the click handler checks the version again.
        findViewById(R.id.mNotificationArea).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);
        findViewById(R.id.mNotifications).setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            }
        });
        SwitchMaterial mSwitchNotSecureList = findViewById(R.id.switchNotificationSecurelist);
        mSwitchNotSecureList.setChecked(isShowListNotification(this));
        // Each toggle is persisted at once; there is no save step.
        mSwitchNotSecureList.setOnCheckedChangeListener((buttonView, isChecked) -> tinyDB.putBoolean(SAVE_KEY_SHOW_LIST_NOT, isChecked));
        // Tapping anywhere on the row forwards to the switch, so the row and the switch toggle the
        // same way.
        findViewById(R.id.mNotificationSecureList).setOnClickListener(v -> mSwitchNotSecureList.performClick());
        switchBattery = findViewById(R.id.switchBattery);
        oldOptimiseBattery = Utility.isIgnoringBatteryOptimizations(this);
        findViewById(R.id.mBattery).setVisibility(View.GONE);
        // A tap on the switch is reverted to the last known system state, so the switch only shows
        // what onResume reads from Utility, never the tap itself.
        switchBattery.setOnClickListener(v -> {
            switchBattery.setChecked(oldOptimiseBattery);
            findViewById(R.id.mBattery).performClick();
        });
        findViewById(R.id.mBattery).setOnClickListener(v -> {
        });

        ListView mListView = findViewById(R.id.mListView);
        mListView.setAdapter(mLanguageListAdapter);
        // Choosing a different language stores its code and restarts the activity so resources
        // reload in that locale. Choosing the current one calls onBackPressed, which only
        // collapses the open panel.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            String language = mLanguageListAdapter.getItem(position).getLocale().getLanguage();
            if (!language.equals(this.language.getLanguage())) {
                tinyDB.putString(SAVE_KEY_LANGUAGE, language);
                Utility.restartActivity(this);
            } else
                onBackPressed();
        });
        // The language container is made visible before expanding, and the collapse listener hides
        // it again.
        findViewById(R.id.mLanguage).setOnClickListener(view -> {
            findViewById(R.id.language).setVisibility(View.VISIBLE);
            sliderTitle.setText(getString(R.string.change_language));
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        });

    }

    private void initSupport() {
        // ActivityNotFoundException means no app can handle the VIEW intent, so the user gets a
        // toast and nothing else happens.
        findViewById(R.id.mFacebook).setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/pages/example-company/000000000000000"));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getString(R.string.no_browser), Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.mTwitter).setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/example_company"));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getString(R.string.no_browser), Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.mShare).setOnClickListener(v -> {
            // The store listing link is built from the running package name, so it follows the
            // application id.
            String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.settings_support_share_body) + "\n" + url);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
        });
    }

    private void initNetwork() {
        SwitchMaterial mSwitchIpv6 = findViewById(R.id.mSwitchIPv6);
        mSwitchIpv6.setChecked(isIPv6(this));
        mSwitchIpv6.setOnCheckedChangeListener((buttonView, isChecked) -> tinyDB.putBoolean(SAVE_KEY_ENABLE_IPV6, isChecked));
        findViewById(R.id.mIPv6).setOnClickListener(v -> mSwitchIpv6.performClick());

        mSwitchDNS = findViewById(R.id.mSwitchDNS);
        mSwitchDNS.setChecked(getPrivateDNS(this) != null);
        // The click listener fires after the switch has toggled, so isChecked is the new state.
        // Turning it on reverts it and opens the server picker, and onResume checks it only if a
        // DNS was stored. Turning it off deletes the stored DNS and schedules a service reload.
        mSwitchDNS.setOnClickListener(v -> {
            if (mSwitchDNS.isChecked()) {
                mSwitchDNS.setChecked(false);
                startActivity(true, new Intent(Settings.this, ActivityServers.class));
            } else {
                reloadService = true;
                tinyDB.removeKey(SAVE_KEY_USER_DNS);
            }
        });
        findViewById(R.id.mDNS).setOnClickListener(v -> mSwitchDNS.performClick());
    }

    private void initPolicy() {
        // The integer "view" extra tells ActivityTerms2 which document to show for each of the
        // three rows.
        findViewById(R.id.mPrivacyPolicy).setOnClickListener(view -> startActivity(new Intent(Settings.this, ActivityTerms2.class).putExtra("view", 0)));
        findViewById(R.id.mDisclosure2).setOnClickListener(view -> startActivity(new Intent(Settings.this, ActivityTerms2.class).putExtra("view", 2)));
        findViewById(R.id.mDisclosure).setOnClickListener(view -> startActivity(new Intent(Settings.this, ActivityTerms2.class).putExtra("view", 1)));
    }

    private void initPremium() {
        findViewById(R.id.mPurchase).setOnClickListener(view -> {
            // Subscribers are sent to the store's subscription management page for this package;
            // non-subscribers are sent to the purchase screen.
            if (hasSubscription) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://play.google.com/store/account/subscriptions?package=%s", getPackageName())));
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(Settings.this, getString(R.string.no_browser), Toast.LENGTH_SHORT).show();
                }
            } else
                openPremium();
        });
        findViewById(R.id.mRestore).setOnClickListener(view -> {

            // Restore only runs for non-subscribers. The callback switches to the UI thread before
            // touching views, then reads the subscription state again and either refreshes the
            // premium section or reports that nothing was restored.
            if (!hasSubscription) {
                Utility.ToastUtility.show(Settings.this, getString(R.string.currently_restore));

                checkProfessional(Settings.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hasSubscription = hasSubscription(Settings.this);
                                if (hasSubscription)
                                    updatePremium();

                                else Utility.ToastUtility.show(Settings.this, getString(R.string.no_restore));
                            }
                        });
                    }
                });
            }
        });
    }

    private void openPremium() {
        startActivity(new Intent(Settings.this, ActivityInApp.class));
    }

    /**
     * Resolves the theme's ripple attribute to a drawable resource id; passing false clears the
     * background with resource 0.
     */
    private void setSelectableBackground(View v, boolean selectableItemBackground, boolean borderless) {
        if (selectableItemBackground) {
            TypedValue outValue = new TypedValue();
            getTheme().resolveAttribute(borderless ? android.R.attr.selectableItemBackgroundBorderless : android.R.attr.selectableItemBackground, outValue, true);
            v.setBackgroundResource(outValue.resourceId);
        } else
            v.setBackgroundResource(0);
    }

    private void initProtection() {
        // Subscribers see the switch, and others see the mProRealTime label; tapping the row
        // either toggles the switch or opens the purchase screen.
        SwitchMaterial mSwitchRealTime = findViewById(R.id.mSwitchRealTime);
        mSwitchRealTime.setChecked(isRealTimeProtection(this));
        mSwitchRealTime.setVisibility(hasSubscription ? View.VISIBLE : View.GONE);
        mSwitchRealTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (hasSubscription) {
                tinyDB.putBoolean(SAVE_KEY_REAL_TIME, isChecked);
                // Turning real-time protection on before any filter list was downloaded sends a
                // broadcast whose action is built from the package name, to request the filter
                // lists.
                if (isChecked && !tinyDB.getBoolean(SAVE_KEY_FILTERS_DOWNLOADED, false))
                    sendBroadcast(new Intent(getPackageName() + "_update_filter_lists"));
            }
        });
        findViewById(R.id.mProRealTime).setVisibility(hasSubscription ? View.GONE : View.VISIBLE);
        findViewById(R.id.mRealTime).setOnClickListener(view -> {
            if (hasSubscription) {
                mSwitchRealTime.performClick();
            } else openPremium();
        });

        SwitchMaterial mSwitchSecurityList = findViewById(R.id.mSwitchSecurityList);
        mSwitchSecurityList.setChecked(isSecurityListEnabled(this));
        mSwitchSecurityList.setVisibility(hasSubscription ? View.VISIBLE : View.GONE);
        // The subscription check in the listener keeps the stored value unchanged for
        // non-subscribers even if the switch changes state.
        mSwitchSecurityList.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (hasSubscription)
                tinyDB.putBoolean(SAVE_KEY_SECURITY_LIST, isChecked);
        });
        findViewById(R.id.mProSecurityList).setVisibility(hasSubscription ? View.GONE : View.VISIBLE);
        findViewById(R.id.mSecurityList).setOnClickListener(view -> {
            if (hasSubscription)
                mSwitchSecurityList.performClick();
            else openPremium();
        });

        LinearLayout autoProtect = findViewById(R.id.autoProtect);
        TextView proAutoProtect = findViewById(R.id.proAutoProtect);
        AppCompatSeekBar seekBarAutoProtection = findViewById(R.id.seekBarAutoProtection);
        // Only non-subscribers get a ripple on the row, because for them tapping it opens the
        // purchase screen.
        setSelectableBackground(autoProtect, !hasSubscription, false);
        autoProtect.setOnClickListener(v -> {
            if (!hasSubscription)
                startActivity(true, new Intent(this, ActivityInApp.class));
        });
        proAutoProtect.setVisibility(hasSubscription ? View.GONE : View.VISIBLE);
        proAutoProtect.setOnClickListener(v -> {
            if (!hasSubscription)
                startActivity(true, new Intent(this, ActivityInApp.class));

        });
        // For non-subscribers the bar is dimmed, and the touch listener returns true, which
        // consumes touches so dragging cannot move it.
        seekBarAutoProtection.setAlpha(hasSubscription ? 1f : 0.5f);
        seekBarAutoProtection.setClickable(hasSubscription);
        seekBarAutoProtection.setOnTouchListener((v, event) -> !hasSubscription);
        // The bar starts at the stored interval; an unknown value leaves it at 0 ("–").
        seekBarAutoProtection.setProgress(Arrays.asList(timesAutoProtection)
                .indexOf(tinyDB.getInt(SAVE_KEY_AUTOTOGGLETIME, -1)));
        seekBarAutoProtection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The position maps straight into timesAutoProtection, so position 3 stores 900000
                // ms (15 minutes). fromUser is ignored, so the setProgress calls from the time
                // labels below are persisted too, but only for subscribers.
                if (hasSubscription) {
                    tinyDB.putInt(SAVE_KEY_AUTOTOGGLETIME, timesAutoProtection[progress]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Each label jumps the bar to its index in timesAutoProtection, and onProgressChanged then
        // stores the interval.
        findViewById(R.id.time0).setOnClickListener(v -> seekBarAutoProtection.setProgress(0));
        findViewById(R.id.time5).setOnClickListener(v -> seekBarAutoProtection.setProgress(1));
        findViewById(R.id.time10).setOnClickListener(v -> seekBarAutoProtection.setProgress(2));
        findViewById(R.id.time15).setOnClickListener(v -> seekBarAutoProtection.setProgress(3));
        findViewById(R.id.time30).setOnClickListener(v -> seekBarAutoProtection.setProgress(4));
        findViewById(R.id.time60).setOnClickListener(v -> seekBarAutoProtection.setProgress(5));

    }

    /**
     * The flag is set before launching the system screen so onResume knows to compare states. It
     * is reset if no activity handles the intent, and below Android M nothing happens.
     */
    private void openOptimiseScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                optimiseBattery = true;
                Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                optimiseBattery = false;
            }
        }
    }

    /**
     * Refreshes every premium-dependent view from hasSubscription: the tier label, the heart icon,
     * the purchase button text, and the restore button, which subscribers do not see. The purchase
     * button is hidden entirely for a lifetime purchase.
     */
    private void updatePremium() {
        mCurrentVersion.setText(getString(hasSubscription ? R.string.premium : R.string.basic));
        findViewById(R.id.mPremiumHeart).setVisibility(hasSubscription ? View.VISIBLE : View.GONE);
        findViewById(R.id.mPurchase).setVisibility(isLifeTime(this) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.mPurchase)).setText(getString(hasSubscription ? R.string.cancel_on_google : R.string.upgrade_premium));
        findViewById(R.id.mRestore).setVisibility(this.hasSubscription ? View.GONE : View.VISIBLE);
    }
}
