/*
 * Drives the Logs screen under Robolectric over connection logs and checks its list, filter
 * switches, date and app filters, search, info panel, block buttons and deletions. Each test
 * writes logs through log(), whose day and millisecond offsets fix the newest-first order. start()
 * then waits on the log executor before building the activity, and settle() waits until the
 * adapter's load has been delivered. Rows are read through row(), which lays the RecyclerView out
 * tall enough to bind every row, and private adapter state is read by reflection.
 * TestSupport.reset() runs before and after each test, and tearDown first drains any cloud request
 * or housekeeping run so none reaches the next test.
 */
package com.lanrorex.firewall.activity;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.lanrorex.firewall.database.applog.AppLog.BlockedReason.None;
import static com.lanrorex.firewall.database.applog.AppLog.BlockedReason.noWifiRule;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.firewall.Packet;
import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TestSupport;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.Utility.DateUtility;
import com.lanrorex.firewall.database.Database;
import com.lanrorex.firewall.database.DatabaseChooser;
import com.lanrorex.firewall.database.applog.AppLog;
import com.lanrorex.firewall.database.filterlist.FilterList;
import com.lanrorex.firewall.stubs.CloudServer;
import com.lanrorex.firewall.utility.Extra;
import com.lanrorex.firewall.utility.language.Language;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import needle.Needle;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Logs screen over logs written through Database.insertLog, as the service writes them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLogsTest {
    /**
     * Two app uids: their logs form separate groups in the list and let the app filter and the
     * per-app screen be told apart.
     */
    private static final int A = 10100, B = 10200;
    private Context context;
    /**
     * Replaced by each start(), so later reads always go to the newest activity.
     */
    private ActivityLogs screen;

    @Before
    public void setUp() throws Exception {
        // Called in both setUp and tearDown, so a test starts from the shared state reset and
        // leaves it reset for the next one.
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        quiet(); // no call of this test reaches a later one
        TestSupport.reset();
    }

    /** Runs the main looper until no cloud call (housekeeping's list sync, a whois) is left. */
    private void quiet() throws Exception {
        // Fails the test if cloud calls or a housekeeping run are still going after 20 seconds of
        // idling the main looper.
        assertTrue(TestSupport.idleUntil(() ->
                TestSupport.cloudRequestsInFlight(context) == 0 && !TestSupport.housekeepingRunning(context), 20000));
    }

    /**
     * getDeclaredField looks only at the owner's own class, so a field declared in a superclass is
     * not found; any reflection failure becomes an AssertionError.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** ms after the start of the day `days` before today. */
    private static long day(int days, int ms) {
        // Example: day(1, 5) is the start of yesterday as DateUtility.startOfDay gives it, plus 5
        // ms; within one day, a larger ms is a later and so newer log.
        return DateUtility.startOfDay(DateUtility.addToDate(System.currentTimeMillis(), -days)).getTime() + ms;
    }

    /** A TCP SYN of uid to dest (an address, or a domain of 198.51.100.1), logged as the service does. */
    private void log(int uid, String dest, int days, int ms, AppLog.BlockedReason reason, int network) throws Exception {
        Packet packet = TestSupport.syn(dest.matches("[\\d.]+") ? dest : "198.51.100.1", uid, reason == None, day(days, ms));
        // network is the network type stored with the log; in these tests 0 and 1 pass the default
        // switches, while 2 shows only once the roaming switch is on.
        Database.get(context).insertLog(context, packet, dest, reason, network, true, false, false, null);
    }

    private void start(Integer uid) throws Exception {
        // Queued on the log executor after the inserts, the countdown lets the screen open only
        // once that executor has reached it; the await fails the test after 10 seconds.
        CountDownLatch written = new CountDownLatch(1);
        DatabaseChooser.getDatabase(context).getLogExecutor().execute(written::countDown);
        assertTrue(written.await(10, TimeUnit.SECONDS));
        Intent intent = new Intent(context, ActivityLogs.class);
        // The uid goes as a string extra and opens the screen for that app only; null opens it for
        // all apps.
        if (uid != null) intent.putExtra(Extra.EXTRA_UID.toString(), String.valueOf(uid));
        // setup() takes the activity through create, start and resume before it is read.
        screen = Robolectric.buildActivity(ActivityLogs.class, intent).setup().get();
        settle();
    }

    private Object adapterField(String name) {
        // Reads a private field of the list's adapter, such as loadMore or mActionMode, by name.
        return field(((RecyclerView) screen.findViewById(R.id.mApps)).getAdapter(), name);
    }

    /** Runs the main looper until the list's load is delivered. */
    private void settle() throws Exception {
        // loadMore is read again on each idle step; the list counts as settled once it is false,
        // and the test fails if that takes over 10 seconds.
        assertTrue(TestSupport.idleUntil(() -> !(Boolean) adapterField("loadMore"), 10000));
    }

    /** Row `position`, with the list laid out tall enough to bind every row. */
    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.mApps);
        // At 480 by 100000 pixels the RecyclerView binds every row, so
        // findViewHolderForAdapterPosition finds a holder for any position; a negative position
        // returns the list itself, which titles() uses.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        return position < 0 ? list : list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private View view(int position, int id) {
        return row(position).findViewById(id);
    }

    private List<String> titles() {
        // Counts by the adapter's item count, so the load-more footer is no separate item: it sits
        // inside the last log row.
        RecyclerView list = (RecyclerView) row(-1);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.connectionTitle));
        return titles;
    }

    private void click(View view) throws Exception {
        // settle() after the click waits for any reload the click started, so the next read sees
        // the new list.
        view.performClick();
        settle();
    }

    private void click(int id) throws Exception {
        click(screen.findViewById(id));
    }

    /** Long-presses the first row and picks an item of the selection mode's menu. */
    private void action(int item) throws Exception {
        // performLongClick returns true only when a listener handled it; the long press starts the
        // adapter's selection mode, whose ActionMode is then taken from mActionMode to pick the
        // menu item.
        assertTrue(view(0, R.id.bodyBackgroundClickable).performLongClick());
        assertTrue(((ActionMode) adapterField("mActionMode")).getMenu().performIdentifierAction(item, 0));
    }

    @Test
    public void listShowsNewestFirstGroupedByDayAndAppAndLoadsMoreAtTheEnd() throws Exception {
        TestSupport.setPaid(context);
        log(A, "a1.com", 0, 3, None, 0);
        log(A, "a2.com", 0, 2, None, 0);
        log(B, "b1.com", 0, 1, None, 0);
        log(B, "b2.com", 1, 5, None, 0);
        for (int i = 0; i < 100; i++) log(A, "203.0.113." + i, 3, 200 - i, None, 0);
        start(null);

        List<String> titles = titles();
        // The first load shows 99 of the 104 logs; row 98 carries the load-more footer.
        assertEquals(99, titles.size());
        assertEquals(List.of("a1.com", "a2.com", "b1.com", "b2.com", "203.0.113.0"), titles.subList(0, 5));
        // One header per app and day (b2: same app as b1, next day); b1's footer names b2's day.
        int[] header = {VISIBLE, GONE, VISIBLE, VISIBLE};
        for (int i = 0; i < header.length; i++)
            assertEquals(header[i], view(i, R.id.header).getVisibility());
        // a2 is followed by a row of the same group, so its bottom date line is hidden.
        assertEquals(GONE, view(1, R.id.viewDateBottom).getVisibility());
        assertEquals(text(row(3), R.id.dateTop), text(row(2), R.id.dateBottom));

        // The info panel opened while the load-more footer is on screen; the lookup fails (no
        // cloud): the panel shows its error view and its own progress stops.
        assertEquals(VISIBLE, view(98, R.id.loadMore).getVisibility());
        // Clicking the stats area of row 0 opens the info panel for a1.com.
        view(0, R.id.connectionStats).performClick();
        View stats = screen.findViewById(R.id.statsArea);
        // The lookup runs off the looper, so idling goes on until the panel's error view appears,
        // for up to 10 seconds.
        assertTrue(TestSupport.idleUntil(() -> stats.findViewById(R.id.error).getVisibility() == VISIBLE, 10000));
        assertEquals(GONE, stats.findViewById(R.id.progress).getVisibility());

        click(view(98, R.id.loadMore));
        assertEquals(104, titles().size());
        assertEquals("203.0.113.99", text(row(103), R.id.connectionTitle));
        assertEquals(screen.getString(R.string.end_of_recordings), text(row(103), R.id.dateBottom));
    }

    @Test
    public void filterSwitchesNarrowTheListAndAreRemembered() throws Exception {
        log(A, "wifi.com", 0, 4, None, 0);
        log(A, "blocked.com", 0, 3, noWifiRule, 0);
        log(A, "mobile.com", 0, 2, None, 1);
        // roaming.com is logged on network 2, which the default switches leave out, as the first
        // assertion shows.
        log(A, "roaming.com", 0, 1, None, 2);
        start(null);
        assertEquals(List.of("wifi.com", "blocked.com", "mobile.com"), titles());

        click(R.id.mFilter);
        click(R.id.switchRoaming);
        assertEquals(4, titles().size());
        // With allowed turned off, only blocked.com remains, the one log whose reason is not None.
        click(R.id.switchAllowed);
        assertEquals(List.of("blocked.com"), titles());
        // A switch while the last one's load has run but is not yet shown: the list follows both.
        screen.findViewById(R.id.switchAllowed).performClick();
        // No settle() here: the background load is awaited instead, so the next switch arrives
        // while that result is not yet shown on the main looper.
        CountDownLatch loaded = new CountDownLatch(1);
        Needle.onBackgroundThread().serially().execute(loaded::countDown); // the list's executor
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Allowed is on again and blocked now off, so the three allowed logs remain, roaming.com
        // included since its switch is still on.
        click(R.id.switchBlocked);
        assertEquals(List.of("wifi.com", "mobile.com", "roaming.com"), titles());
        click(R.id.switchWifi);
        assertEquals(List.of("mobile.com", "roaming.com"), titles());
        click(R.id.switchMobile);
        assertEquals(List.of("roaming.com"), titles());

        // A fresh activity restores the switches from storage: wifi stays off and roaming on, so
        // the list again holds only roaming.com.
        start(null);
        assertFalse(((CheckBox) screen.findViewById(R.id.switchWifi)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.switchRoaming)).isChecked());
        assertEquals(List.of("roaming.com"), titles());
    }

    @Test
    public void dateAndAppFiltersNarrowTheListUntilTheirChipOrBackDropsThem() throws Exception {
        log(A, "a.today.com", 0, 2, None, 0);
        log(B, "b.today.com", 0, 1, None, 0);
        log(A, "a.yesterday.com", 1, 1, None, 0);
        start(null);

        click(R.id.mFilter);
        click(R.id.addDate);
        // The add-date button opens a date picker, which is the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(day(1, 0));
        // Picks yesterday's year, month and day, taken from day(1, 0).
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(List.of("a.yesterday.com"), titles());
        click(((ViewGroup) screen.findViewById(R.id.dateFilter)).getChildAt(1)); // its chip
        assertEquals(3, titles().size());
        // With the date chip gone, the add-date button is shown again.
        assertEquals(VISIBLE, screen.findViewById(R.id.addDate).getVisibility());

        // A row's arrow narrows to its app, which stays in force while a switch changes.
        click(view(1, R.id.appFilter));
        assertEquals(List.of("b.today.com"), titles());
        // The app filter shows as one child in the top filter bar of row 0.
        assertEquals(1, ((ViewGroup) view(0, R.id.viewFilterTop)).getChildCount());
        click(R.id.switchBlocked);
        assertEquals(List.of("b.today.com"), titles());
        screen.onBackPressed(); // drops it (the panel stays collapsed under Robolectric)
        settle();
        assertEquals(3, titles().size());
        // Back only dropped the app filter; the screen stays open.
        assertFalse(screen.isFinishing());

        // Opened for one app (the Apps screen, a notification): Back leaves.
        start(A);
        assertEquals(List.of("a.today.com", "a.yesterday.com"), titles());
        // Opened again for another app while this one's filter is on: the list follows it.
        screen.onNewIntent(new Intent().putExtra(Extra.EXTRA_UID.toString(), String.valueOf(B)));
        settle();
        assertEquals(List.of("b.today.com"), titles());
        screen.onBackPressed();
        // Opened for an app, Back finishes the screen instead of dropping a filter.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void searchNarrowsTheListAlsoForOneApp() throws Exception {
        log(A, "news.com", 0, 3, None, 0);
        log(A, "mail.org", 0, 2, None, 0);
        log(B, "shop.com", 0, 1, None, 0);
        // One round for all apps and one with the screen opened for A, each starting a new screen
        // over the same logs.
        for (Integer uid : new Integer[]{null, A}) {
            start(uid);
            click(R.id.mSearch);
            ((EditText) screen.findViewById(R.id.searchEdittext)).setText(".com");
            // Waits for the search's reload: ".com" matches news.com and shop.com, but only
            // news.com for A, since shop.com is B's.
            settle();
            assertEquals(uid == null ? List.of("news.com", "shop.com") : List.of("news.com"), titles());
            // Clearing the search restores all 3 rows, or A's 2 when opened for A.
            click(R.id.mClear);
            assertEquals(uid == null ? 3 : 2, titles().size());
        }
    }

    @Test
    public void infoPanelShowsTheBlockedReasonCountersAndTheWhoisResultWithItsFlag() throws Exception {
        TestSupport.setPaid(context);
        log(A, "203.0.113.7", 0, 3, noWifiRule, 0);
        log(A, "203.0.113.7", 0, 2, None, 1);
        // Three logs to one address: A's blocked one today on network 0, A's allowed one today on
        // network 1, and B's from two days ago; row 0 is A's blocked log.
        log(B, "203.0.113.7", 2, 1, None, 0);
        start(null);
        quiet(); // housekeeping's list sync has failed: only the whois reaches the server
        // A stub cloud server; the firewall.cloud.url property points the app's cloud client at it
        // for the whois lookup.
        CloudServer server = new CloudServer();
        System.setProperty("firewall.cloud.url", server.baseUrl());
        try {
            String app = text(row(0), R.id.appName);
            view(0, R.id.connectionStats).performClick();
            View stats = screen.findViewById(R.id.statsArea);
            // The panel's progress view goes away once the lookup has answered.
            assertTrue(TestSupport.idleUntil(() -> stats.findViewById(R.id.progress).getVisibility() == GONE, 10000));

            // The status joins the blocked label and the wifi-disabled text for the row's app
            // name, matching the noWifiRule reason.
            assertEquals(screen.getString(R.string.blocked) + " " + screen.getString(R.string.wifi_disabled_for_app, app),
                    text(stats, R.id.blocked_status));
            // The three counters are read as one string: 2 total, 1 today, 1 blocked.
            assertEquals("2 1 1", text(stats, R.id.totalConnections) + " " + text(stats, R.id.todayConnections)
                    + " " + text(stats, R.id.blockedConnections));
            assertEquals(screen.getString(R.string.other_apps, 2), text(stats, R.id.otherAppsTitle));
            assertEquals(GONE, stats.findViewById(R.id.error).getVisibility());
            assertEquals("Berlin, Berlin, Germany", text(stats, R.id.locationAddress));
            assertEquals("Example Carrier / Example Hosting", text(stats, R.id.locationISP) + " / " + text(stats, R.id.locationOrganization));
            ImageView flag = stats.findViewById(R.id.locationFlag);
            // The flag is checked by the resource id its drawable was created from, the one
            // Language.getFlag gives for DE.
            assertEquals(Language.getFlag("DE"), shadowOf(flag.getDrawable()).getCreatedFromResId());
        } finally {
            // Runs even when an assertion fails, so the stub stops and the cloud URL no longer
            // points at it.
            server.stop();
            System.setProperty("firewall.cloud.url", "http://127.0.0.1:9");
        }
    }

    @Test
    public void blockingAndAllowingADestinationChangesTheUserListOrTheWhitelist() throws Exception {
        log(A, "tracker.com", 0, 2, None, 0);
        log(A, "ads.com", 0, 1, None, 0);
        start(null);
        Database database = Database.get(context);
        database.getFilterLists().put("1", new FilterList("1", "Ads", "", 0, true, false));
        // Registers a downloaded list with id 1 and maps ads.com to it, so ads.com counts as a
        // destination of that list.
        database.getFilterDomains().put("ads.com", "1");
        // The sets read below: user_id for destinations the user blocked, whitelist_domains for
        // whitelisted ones.
        TinyDB tinyDB = new TinyDB(context);

        // Without premium the button opens the premium screen and changes nothing.
        view(0, R.id.connectionBlock).performClick();
        // getNextStartedActivity shows the activity the click tried to start.
        assertEquals(ActivityInApp.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tinyDB.getHashSetString("user_id").isEmpty());

        TestSupport.setPaid(context);
        // The screen is rebuilt after setPaid before the button is tried again.
        start(null);
        view(0, R.id.connectionBlock).performClick();
        // tracker.com belongs to no list, so the first press adds it to the user list and the
        // second removes it.
        assertEquals(Set.of("tracker.com"), tinyDB.getHashSetString("user_id"));
        view(0, R.id.connectionBlock).performClick();
        assertTrue(tinyDB.getHashSetString("user_id").isEmpty());

        // A destination of a downloaded list is whitelisted, then blocked again.
        view(1, R.id.connectionBlock).performClick();
        assertEquals(Set.of("ads.com"), tinyDB.getHashSetString("whitelist_domains"));
        view(1, R.id.connectionBlock).performClick();
        assertTrue(tinyDB.getHashSetString("whitelist_domains").isEmpty());
        // Whitelisting and blocking again leave the domain's mapping to list 1 untouched.
        assertEquals("1", database.getFilterDomains().get("ads.com"));
    }

    @Test
    public void deletingSelectedRowsOrByRangeRemovesExactlyThoseLogs() throws Exception {
        // Eight logs of A, one on each listed day at ms 1; B's single log is on day 8 at ms 2.
        for (int d : new int[]{0, 1, 2, 3, 5, 6, 7, 8}) log(A, "day" + d + ".com", d, 1, None, 0);
        log(B, "b.com", 8, 2, None, 0);
        start(B);
        range(3); // all, with an app filter: only that app's logs
        start(null);

        action(R.id.action_delete); // nothing selected yet: only a toast
        // Selection mode shows the delete checkboxes on the rows.
        assertEquals(VISIBLE, view(2, R.id.checkboxDelete).getVisibility());
        // Rows 0 to 4 are day0, day1, day2, day3 and day5; day1.com is selected by tapping its row
        // and day5.com by its checkbox.
        view(1, R.id.bodyBackgroundClickable).performClick();
        view(4, R.id.checkboxDelete).performClick();
        action(R.id.action_delete);
        // Confirms the delete dialog.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(List.of("day0.com", "day2.com", "day3.com", "day6.com", "day7.com", "day8.com"), titles());
        // The deletion also reaches the database, not only the list.
        assertNull(DatabaseChooser.getDatabase(context).appLogDao().getAppLog("day5.com"));

        range(2); // older than 7 days
        assertEquals(List.of("day0.com", "day2.com", "day3.com", "day6.com"), titles());
        range(1); // older than 3 days
        assertEquals(List.of("day0.com", "day2.com"), titles());
        range(0); // older than today
        assertEquals(List.of("day0.com"), titles());
        range(3); // all
        assertTrue(titles().isEmpty());
        // With every log gone the list is empty and the empty view is shown.
        assertEquals(VISIBLE, screen.findViewById(R.id.empty).getVisibility());
    }

    /**
     * Opens the range choice from selection mode and taps entry `choice` of its list: 0 older than
     * today, 1 older than 3 days, 2 older than 7 days, 3 all.
     */
    private void range(int choice) throws Exception {
        action(R.id.action_range);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialogCustomList);
        choices.performItemClick(null, choice, choice);
        // Waits for the reload after the range deletion.
        settle();
    }
}
