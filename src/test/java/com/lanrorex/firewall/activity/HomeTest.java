/*
 * Drives the launcher and Home's protection switch under Robolectric, with shadows for the VPN
 * builder, the protecting VPN service and the connection owner. Each test sets what
 * VpnService.prepare returns, so a non-null consent intent means the user must still agree and
 * null means consent is already granted. It then clicks the switch and answers the consent request
 * by hand. It checks the stored running flag, the started or stopped BlackHoleService, the
 * switch's tag (1 after starting, 0 after cancelling or switching off) and the chronometer's
 * started state.
 */
package com.lanrorex.firewall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Chronometer;

import androidx.test.core.app.ApplicationProvider;

import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TestSupport;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.service.BlackHoleService;
import com.lanrorex.firewall.stubs.ShadowConnectionOwner;
import com.lanrorex.firewall.stubs.ShadowProtectingVpnService;
import com.lanrorex.firewall.stubs.ShadowVpnServiceBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;

/** The start (launcher to Home) and protection on / off from Home's switch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowProtectingVpnService.class, ShadowConnectionOwner.class})
public class HomeTest {

    private Application app;
    // Only its identity matters: assertSame compares it with the intent Home starts for a result,
    // so prepare's answer must reach Home unchanged.
    private final Intent consent = new Intent("android.net.vpn.PREPARE");

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = ApplicationProvider.getApplicationContext();
    }

    @Test
    public void launcherOpensHome() {
        Activity launcher = Robolectric.buildActivity(ActivityFirstLaunch.class).setup().get();
        assertEquals(Home.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void grantedConsentStartsProtection() throws Exception {
        // A non-null prepare result means consent is needed, so the click has to start this intent
        // for a result rather than start the service.
        ShadowVpnService.setPrepareResult(consent);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.mSwitch).performClick();
        assertSame(consent, shadowOf(home).getNextStartedActivityForResult().intent);

        // Set to null before the result arrives, so any later prepare call Home makes sees consent
        // as already granted.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(home).receiveResult(consent, Activity.RESULT_OK, null);
        // Running the main looper lets work that Home posts after the result finish before the
        // flag and the started service are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Settings.isVPNRunning(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BlackHoleService.class.getName(), started.getComponent().getClassName());
        // The shadow only records the start intent, so the service is built and given one start
        // command here to show that it really sets up the VPN interface.
        ServiceController<BlackHoleService> service = Robolectric.buildService(BlackHoleService.class, started).create().startCommand(0, 1);
        assertNotNull("the service built the VPN", ShadowVpnServiceBuilder.getLastInterface());
        service.destroy();

        assertEquals(1, home.findViewById(R.id.mSwitch).getTag());
        assertTrue("chronometer running", started(home));
    }

    @Test
    public void cancelledConsentShowsTheToast() {
        ShadowVpnService.setPrepareResult(consent);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.mSwitch).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(home.getString(R.string.msg_vpn_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.isVPNRunning(app));
        assertEquals(0, home.findViewById(R.id.mSwitch).getTag());

        home.findViewById(R.id.mSwitch).performClick();
        assertSame("the next tap asks again", consent, shadowOf(home).getNextStartedActivityForResult().intent);
    }

    @Test
    public void switchingOffStopsTheServiceAndClearsTheFlag() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // With prepare answering null and both flags stored, Home opens with the switch already
        // on, so one click turns protection off with no consent step.
        new TinyDB(app).putBoolean(Settings.SAVE_KEY_VPN_ACCEPTED, true);
        new TinyDB(app).putBoolean(Settings.SAVE_KEY_VPN, true);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals("shown on as stored", 1, home.findViewById(R.id.mSwitch).getTag());

        home.findViewById(R.id.mSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Settings.isVPNRunning(app));
        // The shadow records stopService calls, so the stop is checked by the service class named
        // in the recorded intent.
        assertEquals(BlackHoleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, home.findViewById(R.id.mSwitch).getTag());
        assertFalse(started(home));
    }

    /** Chronometer.start / stop set its private mStarted (its ticks need a window Robolectric keeps GONE). */
    private static boolean started(Home home) throws Exception {
        // setAccessible is needed because the field is private; a Chronometer without this field
        // makes getDeclaredField throw NoSuchFieldException, and the test fails.
        Field started = Chronometer.class.getDeclaredField("mStarted");
        started.setAccessible(true);
        return started.getBoolean(home.findViewById(R.id.chronometer));
    }
}
