/*
 * Robolectric tests of the Apps screen (ActivityApps). Before each test the app's static
 * singletons are reset and four packages are installed through the shadow package manager. open()
 * builds the screen and waits until its list has an adapter. Tests then click views inside rows
 * that row() lays out by hand, and check the shown row names, the rules kept by Database, the
 * TinyDB keys, started activities and services, and notification channels. The shown list is
 * updated off the main thread, so row checks poll the main looper with TestSupport.idleUntil.
 */
package com.lanrorex.firewall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.lanrorex.firewall.Packet;
import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TestSupport;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.database.Database;
import com.lanrorex.firewall.database.applog.AppLog;
import com.lanrorex.firewall.database.apprule.AppRule;
import com.lanrorex.firewall.utility.Extra;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Apps screen over a few installed packages: alpha (uid 10101), Beta and Gamma sharing uid
 * 10102, the system app Sys (uid 1000), and this app itself (Firewall).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAppsTest {
    /**
     * Rows without system apps, in name order. Beta and Gamma share uid 10102, so they are joined
     * into one row, "Beta, Gamma". Sys carries FLAG_SYSTEM, so it is left out.
     */
    private static final List<String> USER_ROWS = Arrays.asList("alpha", "Beta, Gamma", "Firewall");
    private final Context context = ApplicationProvider.getApplicationContext();
    private final TinyDB tinyDB = new TinyDB(context);
    private ActivityApps activity;
    private RecyclerView list;

    /**
     * Each package requests INTERNET and is granted it. lastUpdateTime is the value the
     * last-update sort orders by.
     */
    private void install(String pkg, String label, int uid, boolean system, long updated) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.lastUpdateTime = updated;
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        if (system) info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the installs, so the database and the cloud queue from an earlier test do
        // not carry rules or requests into this one.
        TestSupport.reset();
        install("org.alpha", "alpha", 10101, false, 1000);
        install("org.beta", "Beta", 10102, false, 3000);
        install("org.gamma", "Gamma", 10102, false, 3000);
        install("org.sys", "Sys", 1000, true, 2000);
    }

    /**
     * setup() takes the activity through create, start and resume. The wait is bounded at 10 s of
     * real time, and a spinner still showing after the list appears fails the test.
     */
    private ActivityController<ActivityApps> open() throws Exception {
        ActivityController<ActivityApps> controller = Robolectric.buildActivity(ActivityApps.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recyclerView);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        return controller;
    }

    private ActivityApps.AppRuleAdapter adapter() {
        return (ActivityApps.AppRuleAdapter) list.getAdapter();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++)
            names.add(adapter().getAppRule(i).getName());
        return names;
    }

    /** The filter runs on its own thread: waits (bounded) for the shown list, then compares. */
    private void assertRows(List<String> expected) throws Exception {
        // The result of idleUntil is ignored on purpose: the assertEquals that follows fails with
        // the expected and the actual row names.
        TestSupport.idleUntil(() -> names().equals(expected), 10000);
        assertEquals(expected, names());
    }

    /** The laid-out row at a position (rows rebind after every toggle). */
    private View row(int position) {
        // Pending adapter updates are run first. The list is then measured and laid out at a fixed
        // 480x2000 px so that view holders exist. Without the layout,
        // findViewHolderForAdapterPosition has no holder to return.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int position, int id) {
        row(position).findViewById(id).performClick();
    }

    @Test
    public void homeAppsButtonOpensTheScreen() {
        // Checks only the intent that Home starts. ActivityApps itself is not launched here.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.mApps).performClick();
        assertEquals(ActivityApps.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsOneRowPerUidAndSystemRowsOnlyWithShowSystem() throws Exception {
        open();
        assertRows(USER_ROWS);
        activity.findViewById(R.id.mFilter).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filterArea).getVisibility());
        activity.findViewById(R.id.switchSystem).performClick();
        // With system apps shown, rows that were never installed (GPS daemon, Private DNS, Root)
        // appear alongside Sys, so the screen adds these rows itself.
        assertRows(Arrays.asList("alpha", "Beta, Gamma", "Firewall", "GPS daemon", "Private DNS", "Root", "Sys"));
        assertTrue(tinyDB.getBoolean("show_system", false));
        activity.findViewById(R.id.switchSystem).performClick();
        assertRows(USER_ROWS);
    }

    @Test
    public void searchByNameOrPackageNarrowsAndHighlightsTheName() throws Exception {
        open();
        activity.findViewById(R.id.mSearch).performClick();
        EditText search = activity.findViewById(R.id.searchEdittext);
        // The query is trimmed and matched without regard to case: " ALP " finds "alpha", and the
        // highlight covers characters 0 to 3, the length of "alp".
        search.setText(" ALP ");
        assertRows(Arrays.asList("alpha"));
        Spanned title = (Spanned) ((TextView) row(0).findViewById(R.id.title)).getText();
        ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, title.getSpanStart(spans[0]));
        assertEquals(3, title.getSpanEnd(spans[0]));
        // A package-only match lists the row with a plain title.
        search.setText("org.gam");
        assertRows(Arrays.asList("Beta, Gamma"));
        title = (Spanned) ((TextView) row(0).findViewById(R.id.title)).getText();
        assertEquals(0, title.getSpans(0, title.length(), ForegroundColorSpan.class).length);
        activity.findViewById(R.id.mClear).performClick();
        assertRows(USER_ROWS);
    }

    @Test
    public void eachSortOrdersAsTheAdapterSays() throws Exception {
        // Rules are stored before the screen opens, so the block-status sort below works on them.
        // alpha is Wi-Fi only, Beta and Gamma are mobile only, and this app allows neither
        // network.
        AppRule alpha = Database.getAppRule(context, 10101);
        alpha.mobile = false;
        Database.updateAppRule(context, alpha);
        AppRule beta = Database.getAppRule(context, 10102);
        beta.wifi = false;
        Database.updateAppRule(context, beta);
        AppRule self = Database.getAppRule(context, context.getApplicationInfo().uid);
        self.wifi = self.mobile = false;
        Database.updateAppRule(context, self);
        // Excludes uid 0. In the block-status order this puts Root last, in the excluded group.
        tinyDB.putListString("exclude_apps", new ArrayList<>(Arrays.asList("0")));
        tinyDB.putBoolean("show_system", true);
        open();
        // Name: case-insensitive.
        assertRows(Arrays.asList("alpha", "Beta, Gamma", "Firewall", "GPS daemon", "Private DNS", "Root", "Sys"));
        activity.findViewById(R.id.radio_update).performClick();
        // Last update: newest first (the rows with no package time keep name order).
        assertRows(Arrays.asList("Beta, Gamma", "Sys", "alpha", "Firewall", "GPS daemon", "Private DNS", "Root"));
        activity.findViewById(R.id.radio_block_status).performClick();
        // Block status: both networks, mobile only, Wi-Fi only, neither, excluded.
        assertRows(Arrays.asList("GPS daemon", "Private DNS", "Sys", "Beta, Gamma", "alpha", "Firewall", "Root"));
        // The chosen sort is stored, and block status is saved as 2.
        assertEquals(2, tinyDB.getInt("sort_apps_key", 0));
        activity.findViewById(R.id.radio_app_name).performClick();
        assertRows(Arrays.asList("alpha", "Beta, Gamma", "Firewall", "GPS daemon", "Private DNS", "Root", "Sys"));
    }

    @Test
    public void togglesStoreTheRuleAndLeavingReloadsTheServiceOnce() throws Exception {
        // With the VPN setting on, leaving the screen is expected to reload the service.
        tinyDB.putBoolean(Settings.SAVE_KEY_VPN, true);
        ActivityController<ActivityApps> controller = open();
        assertRows(USER_ROWS);
        // One click each switches Wi-Fi and mobile from allowed to blocked for uid 10101.
        click(0, R.id.wifi);
        click(0, R.id.mobile);
        assertFalse(Database.getAppRule(context, 10101).wifi);
        assertFalse(Database.getAppRule(context, 10101).mobile);
        // Roaming needs mobile.
        click(0, R.id.appsRoaming);
        // While mobile is blocked, the roaming click is refused with a toast and nothing is
        // stored.
        assertEquals(context.getString(R.string.mobile_required), ShadowToast.getTextOfLatestToast());
        assertFalse(Database.getAppRule(context, 10101).roaming);
        click(0, R.id.mobile);
        click(0, R.id.appsRoaming);
        assertTrue(Database.getAppRule(context, 10101).roaming);
        // Notify needs log.
        click(0, R.id.appsLog);
        assertFalse(Database.getAppRule(context, 10101).log);
        click(0, R.id.appsNotify);
        assertFalse(Database.getAppRule(context, 10101).notify);
        click(0, R.id.appsLog);
        click(0, R.id.appsNotify);
        assertTrue(Database.getAppRule(context, 10101).log);
        assertTrue(Database.getAppRule(context, 10101).notify);
        click(0, R.id.appsExclude);
        assertEquals(Arrays.asList("10101"), tinyDB.getListString("exclude_apps"));
        // An excluded row ignores the network toggles.
        click(0, R.id.wifi);
        assertFalse(Database.getAppRule(context, 10101).wifi);
        // Toggling rules starts no service while the screen is open. The single reload is sent on
        // pause, and only one start is seen after it.
        assertNull(shadowOf(activity).getNextStartedService());
        controller.pause();
        Intent reload = shadowOf(activity).getNextStartedService();
        assertEquals("reload", reload.getStringExtra("command"));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void connectionsOpenTheLogsForTheRowsUid() throws Exception {
        open();
        assertRows(USER_ROWS);
        // Row 1 is the shared row. Clicking its header expands the body, which holds the
        // connections button.
        click(1, R.id.header);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.body).getVisibility());
        click(1, R.id.appsConnection);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLogs.class.getName(), intent.getComponent().getClassName());
        // The uid travels as a string extra whose key is the enum constant's name.
        assertEquals("10102", intent.getStringExtra(Extra.EXTRA_UID.toString()));
    }

    @Test
    public void notifyOffRemovesTheChannelOfTheAppsAccessNotification() throws Exception {
        // Granted so that the shadow notification manager accepts the post.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppRule rule = Database.getAppRule(context, 10101);
        rule.log = true;
        rule.notify = true;
        Database.updateAppRule(context, rule);
        // A blocked connection logged with a warning, as the service logs it.
        Packet packet = TestSupport.syn("203.0.113.9", 10101, false, System.currentTimeMillis());
        // Stores a blocked connection for a rule that has log and notify on, which is expected to
        // post the app's access notification.
        Database.get(context).insertLog(context, packet, "203.0.113.9", AppLog.BlockedReason.noWifiRule, 0, true, true, false, null);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notification id is the uid plus 10000, so 10101 gives 20101.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(manager).getNotification(10101 + 10000) != null, 10000));
        String channel = shadowOf(manager).getNotification(10101 + 10000).getChannelId();
        assertNotNull(manager.getNotificationChannel(channel));

        open();
        assertRows(USER_ROWS);
        // Turning notify off on the row is expected to delete the channel of the notification that
        // was already posted.
        click(0, R.id.appsNotify);
        assertFalse(Database.getAppRule(context, 10101).notify);
        assertNull(manager.getNotificationChannel(channel));
    }
}
