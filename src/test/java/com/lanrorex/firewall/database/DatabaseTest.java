/*
 * Exercises the logging database through Database and the Room database from DatabaseChooser, run
 * under Robolectric. Packets are logged with insertLog, which queues the write on the database's
 * log executor. Each test therefore drains that executor before it queries AppLogDao or counts
 * AppLogConnection rows directly. The tests cover how logged packets reach the Logs screen queries
 * and the block counters in TinyDB, how repeated packets to one destination merge into one row,
 * what cleanDB deletes, DNS lookups bounded by time to live, user filter list rules and their
 * persistence, and the housekeeping job.
 */
package com.lanrorex.firewall.database;

import static com.lanrorex.firewall.TestSupport.syn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;

import com.lanrorex.firewall.Packet;
import com.lanrorex.firewall.TestSupport;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.activity.ActivityFirstLaunch;
import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.database.applog.AppConnection;
import com.lanrorex.firewall.database.applog.AppLog;
import com.lanrorex.firewall.database.applog.AppLogDao;
import com.lanrorex.firewall.database.filterlist.FilterList;
import com.lanrorex.firewall.database.resourcerecord.ResourceRecord;
import com.lanrorex.firewall.service.jobs.JobHousekeeping;
import com.lanrorex.firewall.service.jobs.JobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Database with the Room database (DatabaseChooser) on a real file, as the service and the Logs screen use it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * The three network type codes the DAO filters take: 0 is Wi-Fi and 1 is mobile, as the first
     * test's assertions show, so passing all three counts rows of every network.
     */
    private static final Integer[] ALL_NETWORKS = {0, 1, 2};
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    private Context context;
    private TinyDB tinyDB;
    /**
     * Captured once per test; packet times are offsets back from it and every query window ends at
     * it.
     */
    private long now;

    @Before
    public void setUp() throws Exception {
        // Run first so nothing stored by an earlier test is visible; the filter list test calls it
        // again mid-test to show its changes were written out.
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        tinyDB = new TinyDB(context);
        now = System.currentTimeMillis();
    }

    /**
     * Logs a packet the way the service does. The boolean after the two fixed flags is true only
     * for filter list blocks, and the list id is read from the reason constant itself.
     */
    private void log(Packet packet, String domain, AppLog.BlockedReason reason, int networkType) {
        Database.get(context).insertLog(context, packet, domain, reason, networkType, true, false,
                reason == AppLog.BlockedReason.onFilterList, reason.getFilterListId());
    }

    /** Waits until the serial executor has run everything queued before this call. */
    private static void drain(Executor executor) throws Exception {
        // Because the executor is serial, this marker task runs only after every task queued
        // before it, so seeing the flag set means earlier inserts are done; idleUntil gives up
        // after 20000 ms.
        AtomicBoolean done = new AtomicBoolean();
        executor.execute(() -> done.set(true));
        assertTrue(TestSupport.idleUntil(done::get, 20000));
    }

    private AppLogDao dao() {
        return DatabaseChooser.getDatabase(context).appLogDao();
    }

    private int connectionRows() {
        // Counts the table directly because the DAO only returns connections attached to an
        // AppLog, so orphaned rows would otherwise go unseen.
        try (Cursor cursor = DatabaseChooser.getDatabase(context).query("SELECT COUNT(*) FROM AppLogConnection", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void loggedPacketsReachTheLogsScreenQueriesAndBlocksAreCounted() throws Exception {
        int uid = 10123;
        log(syn("93.184.216.34", uid, true, now - 180 * MINUTE), "93.184.216.34", AppLog.BlockedReason.None, 0);
        log(syn("203.0.113.7", uid, false, now - 120 * MINUTE), "ads.example",
                AppLog.BlockedReason.onFilterList.setFilterListId("2"), 1);
        // A network type of -1 (none known) is stored as Wi-Fi.
        log(syn("198.51.100.1", uid, false, now - 60 * MINUTE), "198.51.100.1", AppLog.BlockedReason.noWifiRule, -1);
        drain(DatabaseChooser.getDatabase(context).getLogExecutor());

        // All three packets, 180, 120 and 60 minutes old, fall inside the window from 0 to now.
        assertEquals(3, dao().count(ALL_NETWORKS, 0, now));
        // Two rows, not one: the packet logged with network type -1 was stored as Wi-Fi (0).
        assertEquals(2, dao().count(uid, new Integer[]{0}, 0, now));
        // The window starts 150 minutes back, so the 180-minute-old packet drops out and 2 remain.
        assertEquals(2, dao().count(ALL_NETWORKS, now - 150 * MINUTE, now));

        // The enum constant carries a mutable list id, so changing it to "5" proves the stored row
        // keeps its own "2" when read back.
        AppLog.BlockedReason.onFilterList.setFilterListId("5"); // a later block of another list
        List<AppConnection> mobile = dao().getAppConnections(false, new Integer[]{1}, 0, 0, now, 50);
        assertEquals(1, mobile.size());
        AppLog blocked = mobile.get(0).appLog;
        assertEquals("ads.example", blocked.destination);
        assertTrue(blocked.isDomain);
        assertEquals(AppLog.BlockedReason.onFilterList, blocked.blockedReason);
        assertEquals("the list id read back", "2", blocked.blockedReason.getFilterListId());
        // The connection is rendered as destination address and port; syn builds its packets to
        // port 443.
        assertEquals("203.0.113.7:443", mobile.get(0).appLogConnections.get(0).getSocket());

        // The filter list block and the no-Wi-Fi block make 2 blocks in total, but only the filter
        // list block raises the tracker count to 1.
        assertEquals(2, tinyDB.getInt("total_blocked_count", 0));
        assertEquals(1, tinyDB.getInt("tracker_blocked_count", 0));
    }

    @Test
    public void aDestinationIsCountedOnOneRowForTenMinutes() throws Exception {
        // Trace for uid 10123: the packet at start opens a row, +1 minute is ignored, +8 minutes
        // is counted (count 2, time start+8), and +19 minutes is 11 minutes after start+8, so it
        // opens a second row.
        long start = now - 60 * MINUTE;
        String daddr = "93.184.216.34";
        log(syn(daddr, 10123, true, start), daddr, AppLog.BlockedReason.None, 0);
        // Within 7 minutes a packet changes nothing; from then until 10 minutes it is counted on the row.
        log(syn(daddr, 10123, true, start + MINUTE), daddr, AppLog.BlockedReason.None, 0);
        log(syn(daddr, 10123, true, start + 8 * MINUTE), daddr, AppLog.BlockedReason.None, 0);
        // More than 10 minutes after the row's last packet: a new row.
        log(syn(daddr, 10123, true, start + 19 * MINUTE), daddr, AppLog.BlockedReason.None, 0);
        log(syn(daddr, 10124, true, start + 20 * MINUTE), daddr, AppLog.BlockedReason.None, 0);
        drain(DatabaseChooser.getDatabase(context).getLogExecutor());

        List<AppConnection> rows = dao().getAppConnections(10123, ALL_NETWORKS, 0, 0, now, 50);
        assertEquals(2, rows.size());
        // Rows come back newest first, so index 1 is the row opened at start.
        AppConnection first = rows.get(1);
        assertEquals(2, first.appLog.connectedCount);
        assertEquals(start + 8 * MINUTE, first.appLog.time);
        assertEquals(2, first.appLogConnections.size());
        // That row was the app's first contact with the destination and the first contact of any
        // app.
        assertTrue(first.appLog.newConnection && first.appLog.newConnectionAllTime);
        // The second row is not new because this app has reached the destination before.
        assertFalse(rows.get(0).appLog.newConnection);
        // Another app's first connection to a known destination is new for that app only.
        AppLog other = dao().getAppLog(daddr, 10124);
        assertTrue(other.newConnection);
        assertFalse(other.newConnectionAllTime);
    }

    @Test
    public void cleanDbDropsOldLogsTheirConnectionsAndLogsOfRemovedApps() throws Exception {
        // The app's own uid counts as installed, so cleanDB keeps its logs on that ground; uid
        // 99999 matches no installed package.
        int installed = context.getApplicationInfo().uid;
        log(syn("93.184.216.34", installed, true, now - TimeUnit.DAYS.toMillis(32)), "old.example", AppLog.BlockedReason.None, 0);
        log(syn("93.184.216.35", installed, true, now - TimeUnit.DAYS.toMillis(30)), "kept.example", AppLog.BlockedReason.None, 0);
        log(syn("93.184.216.36", 99999, true, now - MINUTE), "removed.example", AppLog.BlockedReason.None, 0);
        drain(DatabaseChooser.getDatabase(context).getLogExecutor());
        // One connection row per logged packet before cleaning.
        assertEquals(3, connectionRows());

        AtomicBoolean cleaned = new AtomicBoolean();
        // cleanDB runs asynchronously and reports through the callback; its argument is ignored
        // here.
        Database.get(context).cleanDB(context, view -> cleaned.set(true));
        assertTrue(TestSupport.idleUntil(cleaned::get, 20000));

        List<AppConnection> rows = dao().getAppConnections(ALL_NETWORKS, 0, 0, now, 50);
        // The 32-day-old log is dropped and the 30-day-old one kept, so the age cutoff lies
        // between the two; the log of the removed uid goes too.
        assertEquals(1, rows.size());
        assertEquals("kept.example", rows.get(0).appLog.destination);
        // Connection rows of the deleted logs are deleted with them.
        assertEquals(1, connectionRows());
    }

    @Test
    public void dnsRecordsNameAnAddressUntilTheirTimeToLiveRunsOut() throws Exception {
        Database database = Database.get(context);
        database.insertDNS(context, new ResourceRecord("cdn.example", "192.0.2.10", now - MINUTE, 3600));
        database.insertDNS(context, new ResourceRecord("www.example", "192.0.2.10", now, 3600));
        // Recorded two hours ago with a time to live of 60, it has run out by now.
        database.insertDNS(context, new ResourceRecord("expired.example", "192.0.2.11", now - 2 * 60 * MINUTE, 60));
        assertEquals("www.example", database.getDNS(context, "192.0.2.10"));

        // cleanDB empties the cache as well, so the names below come from the table.
        AtomicBoolean cleaned = new AtomicBoolean();
        database.cleanDB(context, view -> cleaned.set(true));
        assertTrue(TestSupport.idleUntil(cleaned::get, 20000));

        assertEquals("www.example", database.getDNS(context, "192.0.2.10"));
        // With no live record the address itself is returned, and likewise for an address never
        // recorded.
        assertEquals("192.0.2.11", database.getDNS(context, "192.0.2.11"));
        assertEquals("192.0.2.12", database.getDNS(context, "192.0.2.12"));
    }

    @Test
    public void userFilterListRulesHoldAndPersist() throws Exception {
        // Each list's domains are stored in TinyDB under the list's id; list 2 is enabled and list
        // 3 is not.
        tinyDB.putHashSetString("2", new HashSet<>(Arrays.asList("tracker.example")));
        tinyDB.putHashSetString("3", new HashSet<>(Arrays.asList("off.example")));
        DatabaseChooser.getDatabase(context).filterDao().insertList(new FilterList("2", "{\"en\":\"Trackers\"}", "", 0, true, false));
        DatabaseChooser.getDatabase(context).filterDao().insertList(new FilterList("3", "{\"en\":\"Off\"}", "", 0, false, false));
        TestSupport.setPaid(context);
        tinyDB.putBoolean(Settings.SAVE_KEY_SECURITY_LIST, true);
        Database database = Database.get(context);
        // The lists are loaded through work queued on the log executor, so it is drained before
        // any lookup.
        drain(DatabaseChooser.getDatabase(context).getLogExecutor());

        // The first add succeeds; adding the same domain again, or a domain already on list 2,
        // returns false.
        assertTrue(database.addUserFilterList("mine.example"));
        assertFalse(database.addUserFilterList("mine.example"));
        assertFalse(database.addUserFilterList("tracker.example"));
        // A subdomain matches its parent domain, and user domains report the id "user_id".
        assertEquals("user_id", database.getFilterListId(context, "www.mine.example", null, true));
        assertEquals("2", database.getFilterListId(context, "www.tracker.example", null, true));
        // When the first name matches nothing, the second name is tried.
        assertEquals("2", database.getFilterListId(context, "unknown.example", "tracker.example", true));
        // With the last argument true, disabled list 3 is skipped; with false it is matched.
        assertNull(database.getFilterListId(context, "off.example", null, true));
        assertEquals("3", database.getFilterListId(context, "off.example", null, false));

        // A list's domain is whitelisted, not removed; adding it again blocks it again.
        database.removeFromFilterList("tracker.example");
        assertEquals(FilterList.ID_WHITELIST, database.getFilterListId(context, "tracker.example", null, true));
        database.addToFilterList("tracker.example");
        assertEquals("2", database.getFilterListId(context, "tracker.example", null, true));
        // Whitelisted again so the persistence check below expects the whitelist id.
        database.removeFromFilterList("tracker.example");
        // A user domain is removed outright.
        database.removeFromFilterList("mine.example");
        // new.example is on no list, so it becomes a user domain, as the lookup after the reset
        // shows.
        database.addToFilterList("new.example");
        assertNull(database.getFilterListId(context, "mine.example", null, true));

        // Rebuilding Database from storage shows that the additions, removals and whitelisting
        // were saved, not only held in memory.
        TestSupport.reset();
        database = Database.get(context);
        drain(DatabaseChooser.getDatabase(context).getLogExecutor());
        assertEquals("user_id", database.getFilterListId(context, "www.new.example", null, true));
        assertNull(database.getFilterListId(context, "mine.example", null, true));
        assertEquals(FilterList.ID_WHITELIST, database.getFilterListId(context, "tracker.example", null, true));

        // With the security list off the service's lookup finds nothing.
        tinyDB.putBoolean(Settings.SAVE_KEY_SECURITY_LIST, false);
        assertNull(database.getFilterListId(context, "new.example", null, true));
    }

    @Test
    public void housekeepingIsScheduledAtStartAndCleansChecksTheSubscriptionAndReschedules() throws Exception {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Running the first-launch screen is what schedules the housekeeping job.
        Robolectric.buildActivity(ActivityFirstLaunch.class).setup();
        assertNotNull(scheduler.getPendingJob(JobManager.Constants.ID_HOUSEKEEPING));

        log(syn("93.184.216.34", context.getApplicationInfo().uid, true, now - TimeUnit.DAYS.toMillis(40)), "old.example", AppLog.BlockedReason.None, 0);
        drain(DatabaseChooser.getDatabase(context).getLogExecutor());
        // Cancelled so the assertion after the job runs proves the job schedules itself again.
        scheduler.cancelAll();
        // The Play Store's billing service is installed, so the subscription check binds to it.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo play = new ResolveInfo();
        play.serviceInfo = new ServiceInfo();
        play.serviceInfo.packageName = "com.android.vending";
        play.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(billing, play);
        // Cleared so that the next started service seen is the one the job starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        JobHousekeeping job = Robolectric.setupService(JobHousekeeping.class);
        // false from onStartJob tells the JobScheduler the job has no work still running.
        assertFalse(job.onStartJob(new JobParameters(null, null, JobManager.Constants.ID_HOUSEKEEPING,
                null, null, null, 0, false, false, false, null, null, null)));
        assertEquals(billing.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertNotNull(scheduler.getPendingJob(JobManager.Constants.ID_HOUSEKEEPING));
        // Cleaning runs on the general executor; once it is drained the 40-day-old log is gone.
        drain(DatabaseChooser.getDatabase(context).getGeneralExecutor());
        assertEquals(0, dao().count(ALL_NETWORKS, 0, now));
    }
}
