/*
 * Drives BlackHoleService under Robolectric, with shadows for the VPN builder, the protecting VPN
 * service and the connection owner lookup. The tests cover the VPN it establishes, package added
 * and removed broadcasts, missing consent, boot, and timed auto-protection. run sets the VPN flag,
 * starts the service and destroys it again. The builder ShadowVpnServiceBuilder recorded last can
 * still be read afterwards, for its routes and disallowed apps. setUp makes VpnService.prepare
 * return null, meaning consent is already held; the consent test overrides it.
 */
package com.lanrorex.firewall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import com.lanrorex.firewall.TestSupport;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.service.jobs.JobBoot;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Collections;

/** BlackHoleService's life cycle: the VPN it builds, boot, auto-protection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowProtectingVpnService.class, ShadowConnectionOwner.class})
public class BlackHoleServiceTest {

    private Application app;
    private TinyDB tinyDB;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = ApplicationProvider.getApplicationContext();
        tinyDB = new TinyDB(app);
        ShadowVpnService.setPrepareResult(null);
    }

    // Sets the flag the on switch stores, sends one start command, keeps the last established
    // builder and destroys the service so none stays running; returns null when nothing was
    // established after a builder reset.
    private ShadowVpnServiceBuilder run() {
        tinyDB.putBoolean(Settings.SAVE_KEY_VPN, true);
        ServiceController<BlackHoleService> service = Robolectric.buildService(BlackHoleService.class).create().startCommand(0, 1);
        ShadowVpnServiceBuilder built = ShadowVpnServiceBuilder.getLastEstablished();
        service.destroy();
        return built;
    }

    // Installs a package with INTERNET granted and maps the uid to it, so settings that store uids
    // can be turned into this package name.
    private PackageInfo install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
        return info;
    }

    @Test
    public void vpnLeavesOutTheExcludedApps() {
        install("com.example.excluded", 10123);
        // The exclude list stores uids as strings; the assertion below shows uid 10123 reaching
        // the builder as its package name.
        tinyDB.putListString(Settings.SAVE_KEY_EXCLUDE_APPS, new ArrayList<>(Collections.singletonList("10123")));

        ShadowVpnServiceBuilder vpn = run();
        assertTrue(vpn.getDisallowedApplications().contains("com.example.excluded"));
        // The firewall's own package is left out of the VPN as well.
        assertTrue(vpn.getDisallowedApplications().contains(app.getPackageName()));
        // Both the IPv4 and the IPv6 default routes go into the tunnel.
        assertTrue(vpn.getRoutes().contains("0.0.0.0/0"));
        assertTrue(vpn.getRoutes().contains("::/0"));
    }

    @Test
    public void newAppRaisesTheNewAppNotificationAndItsRemovalCancelsIt() throws Exception {
        // The new-app notification is only expected with the app paid and POST_NOTIFICATIONS
        // granted, so both are set first.
        TestSupport.setPaid(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ServiceController<BlackHoleService> service = Robolectric.buildService(BlackHoleService.class).create();
        install("com.example.added", 10124);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")).putExtra(Intent.EXTRA_UID, 10124));
        // The notification id is the uid plus 13000, here 10124 + 13000 = 23124; it is raised
        // asynchronously, hence the wait.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(manager).getNotification(10124 + 13000) != null, 10000));
        // Removing the same package cancels that id.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.added")).putExtra(Intent.EXTRA_UID, 10124));
        assertTrue(TestSupport.idleUntil(() -> shadowOf(manager).getNotification(10124 + 13000) == null, 10000));
        service.destroy();
    }

    @Test
    public void withoutConsentProtectionSwitchesItselfOff() {
        // A non-null prepare intent means consent is missing; resetting the builder record lets
        // null prove no VPN was established.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        ShadowVpnServiceBuilder.reset();
        assertNull(run());
        // The service also clears the running state instead of leaving it on.
        assertFalse(Settings.isVPNRunning(app));
    }

    @Test
    public void bootWithTheFlagOnStartsProtectionThroughTheBootJob() {
        tinyDB.putBoolean(Settings.SAVE_KEY_VPN, true);
        // The broadcast is sent explicitly to the service's Receiver, and the main looper is idled
        // so it runs.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app, BlackHoleService.Receiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // With the flag on, the receiver schedules JobBoot under job id 400 instead of starting
        // the service directly.
        assertEquals(JobBoot.class.getName(), scheduler.getPendingJob(400).getService().getClassName());

        // Running that job marks protection as running and starts BlackHoleService.
        Robolectric.setupService(JobBoot.class).onStartJob(
                new JobParameters(null, null, 400, null, null, null, 0, false, false, false, null, null, null));
        assertTrue(Settings.isVPNRunning(app));
        assertEquals(BlackHoleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootWithTheFlagOffSchedulesNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app, BlackHoleService.Receiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is off by default after the reset, so no job of any kind is pending.
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void autoProtectionTurnsProtectionBackOnAfterItsTime() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Stopping with the auto-toggle time still at its default sets no alarm.
        BlackHoleService.stop("never", app);
        assertNull("-1 (default) means never", alarms.peekNextScheduledAlarm());

        // With a 60000 ms auto-toggle time, stopping sets an alarm that far past elapsedRealtime;
        // Robolectric's clock stands still, so the sum matches exactly.
        tinyDB.putInt(Settings.SAVE_KEY_AUTOTOGGLETIME, 60000);
        BlackHoleService.stop("test", app);
        assertFalse(Settings.isVPNRunning(app));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());

        // Firing the alarm and idling the looper turns protection back on and starts the service
        // again.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings.isVPNRunning(app));
        assertEquals(BlackHoleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
