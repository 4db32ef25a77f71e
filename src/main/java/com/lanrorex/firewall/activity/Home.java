/*
 * Main screen of the firewall: a Lottie switch turns the VPN-based BlackHoleService on and off,
 * and a fire icon with a chronometer shows whether it runs and for how long. Switching on goes
 * through VpnService.prepare and the REQUEST_VPN result in onActivityResult; switching off stops
 * the service directly. The isChecked field holds the wanted state and is also set by
 * "update_home" local broadcasts. The switch's tag records which clip is shown, so updateSwitch
 * redraws only on a change. The chronometer base is kept in tinyDB under "chronometer_base".
 */
package com.lanrorex.firewall.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;
import com.lanrorex.firewall.CheckActivity;
import com.lanrorex.firewall.R;
import com.lanrorex.firewall.Utility;
import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.service.BlackHoleService;
import com.lanrorex.firewall.utility.CustomDialog;

public class Home extends CheckActivity {
    /**
     * Request code that routes the result of the system VPN consent screen back to
     * onActivityResult.
     */
    private static final int REQUEST_VPN = 400;
    private BroadcastReceiver updateHome;
    private LocalBroadcastManager broadcastManager;

    private ImageView mFire;
    private Chronometer chronometer;
    private LottieAnimationView mSwitch;
    /**
     * Wanted on/off state of protection; flipped on each tap before the VPN flow runs and reset to
     * false when consent is cancelled.
     */
    private boolean isChecked = false;

    private AppCompatImageView mNavigationSettings;

    private Home getContext() {
        return Home.this;
    }

    private void initNavigation() {
        mNavigationSettings = findViewById(R.id.mSettings);
        mNavigationSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(true, new Intent(Home.this, Settings.class));
            }
        });
    }

    private void initReceiver() {
        updateHome = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast moves the switch only once the user has accepted the VPN; it then
                // reads the running state and animates to it.
                if (Settings.isVPNAccepted(context)) {
                    isChecked = Settings.isVPNRunning(context);
                    updateSwitch(true, isChecked);
                }
            }
        };
        broadcastManager = LocalBroadcastManager.getInstance(Home.this);
        broadcastManager.registerReceiver(updateHome, new IntentFilter("com.lanrorex.firewall.update_home"));
    }

    private void initStatus() {
        mFire = findViewById(R.id.mFire);
        chronometer = findViewById(R.id.chronometer);

        // Tapping the fire icon acts as a tap on the switch, and does nothing once onDestroy has
        // cleared mSwitch.
        findViewById(R.id.mFire).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSwitch != null) {
                    mSwitch.performClick();
                }
            }
        });

        findViewById(R.id.mApps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(true, new Intent(Home.this, ActivityApps.class));
            }
        });

        findViewById(R.id.mLogs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(true, new Intent(Home.this, ActivityLogs.class));
            }
        });
    }

    private void initSwitch() {
        mSwitch = findViewById(R.id.mSwitch);
        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSwitch.isEnabled()) {
                    isChecked = !isChecked;
                    if (isChecked) {
                        try {
                            // prepare returns null when consent is already granted, so the OK
                            // result is delivered straight away; otherwise the returned intent
                            // must be launched for the user to approve.
                            final Intent prepare = VpnService.prepare(getContext());
                            if (prepare == null) {
                                onActivityResult(REQUEST_VPN, RESULT_OK, null);
                            } else {
                                try {
                                    // If another VPN is active, a notice dialog comes first; the
                                    // consent screen is started from both the button handler and
                                    // the dismiss listener.
                                    if (Utility.isAVpnActive()) {
                                        new CustomDialog(Home.this)
                                                .setTitle(getString(R.string.notice))
                                                .setMessage(getString(R.string.desc_vpn))
                                                .setPositiveButton(getString(R.string.got_it), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        startActivityForResult(prepare, REQUEST_VPN);
                                                    }
                                                })
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        startActivityForResult(prepare, REQUEST_VPN);
                                                    }
                                                })
                                                .show();
                                    } else {
                                        startActivityForResult(prepare, REQUEST_VPN);
                                    }
                                } catch (Throwable ignored) {
                                    // Any failure here is treated as a cancelled consent, which
                                    // resets isChecked and shows the cancel toast.
                                    onActivityResult(REQUEST_VPN, RESULT_CANCELED, null);
                                }
                            }
                        } catch (Throwable ignored) {
                            onActivityResult(REQUEST_VPN, RESULT_CANCELED, null);
                        }
                    } else {
                        // Switching off needs no consent, so the service is stopped at once.
                        BlackHoleService.stop("Switch Off", getContext());
                    }
                }
            }
        });
        // The first draw jumps to the final frame without animation; if the VPN was accepted and
        // is marked running, the service is started again and the switch is shown as on.
        if (Settings.isVPNAccepted(this) && Settings.isVPNRunning(this)) {
            isChecked = true;
            BlackHoleService.start("Home Activity Start", this);
            updateSwitch(false, true);
        } else {
            updateSwitch(false, false);
        }
    }

    private void startService() {
        // Starts the service only when it is not running and consent needs no prompt, so opening
        // this screen never shows the consent dialog.
        if (!BlackHoleService.isRunning(this) && VpnService.prepare(getContext()) == null) {
            BlackHoleService.run("Run Service from Home.class", this);
        }
    }

    private void updateStatus(boolean animate, boolean isRunning) {
        Utility.AnimUtility.transitionImageDrawable(mFire, ContextCompat.getDrawable(getContext(), isRunning ? R.mipmap.ic_fire_on : R.mipmap.ic_fire_off));
        // While running, a stored base is reused so the count continues from when protection
        // started; for example, a base of 1000 s against a current elapsed time of 1600 s shows
        // 10:00. Without a stored base, the current time is used and then saved. Stopping resets
        // the base to now and removes the key.
        final long baseTime = isRunning ? tinyDB.getLong("chronometer_base", SystemClock.elapsedRealtime()) : SystemClock.elapsedRealtime();
        chronometer.setBase(baseTime);
        if (isRunning) {
            chronometer.start();
            tinyDB.putLong("chronometer_base", baseTime);
        } else {
            chronometer.stop();
            tinyDB.removeKey("chronometer_base");
        }
    }

    private void updateSwitch(boolean animate, boolean isChecked) {
        // The tag is 1 for on, 0 for off and null before the first call; repeated requests for the
        // shown state neither replay the clip nor reset the chronometer.
        if (mSwitch.getTag() == null || ((Integer) mSwitch.getTag()) != (isChecked ? 1 : 0)) {
            mSwitch.cancelAnimation();
            mSwitch.setAnimation(isChecked ? R.raw.off_to_on : R.raw.on_to_off);
            mSwitch.setTag(isChecked ? 1 : 0);
            mSwitch.setRepeatCount(0);
            // Without animation, asking for a frame past the end shows the clip's end state at
            // once.
            if (animate)
                mSwitch.playAnimation();
            else
                mSwitch.setFrame(Integer.MAX_VALUE);

            updateStatus(animate, isChecked);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQUEST_VPN) {
            if (resultCode == RESULT_OK) {
                // Records the consent in tinyDB as "vpn_accepted" before starting the service.
                tinyDB.putBoolean("vpn_accepted", true);
                BlackHoleService.start("Switch On", this);
            } else if (resultCode == RESULT_CANCELED) {
                // Protection stays off: the next tap asks again.
                isChecked = false;
                Toast t = Utility.ToastUtility.create(this, getString(R.string.msg_vpn_cancelled));
                t.setDuration(Toast.LENGTH_LONG);
                t.show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_content);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        startService();

        askPassword(0);

        try {
            // The listener re-reads the subscription into hasSubscription when called; errors
            // there and in checkProfessional itself are swallowed, so the screen still opens.
            checkProfessional(this, new View.OnClickListener() {
                private void update() {
                    hasSubscription = hasSubscription(Home.this);
                }

                @Override
                public void onClick(View v) {
                    try {
                        update();
                    } catch (Throwable ignored) {

                    }
                }
            });
        } catch (Throwable ignored) {
        }

        backAnim = false;
        initReceiver();
        initNavigation();
        // initStatus must run before initSwitch, because initSwitch draws the first state through
        // updateStatus, which uses mFire and chronometer.
        initStatus();
        initSwitch();

        // From Android 13, posting notifications needs a runtime permission; it is requested only
        // when missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !Utility.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
            Utility.askPermission(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering errors are ignored, for example when onCreate stopped before initReceiver
        // set broadcastManager.
        try {
            broadcastManager.unregisterReceiver(updateHome);
        } catch (Exception ignored) {
        }
        // Clearing mSwitch turns the fire icon's click handler into a no-op after destruction.
        if (mSwitch != null) {
            mSwitch.cancelAnimation();
            mSwitch = null;
        }

        // Drops the animation compositions Lottie has cached.
        LottieCompositionFactory.clearCache(this);
    }
}
