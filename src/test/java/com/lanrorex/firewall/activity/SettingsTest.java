/*
 * Exercises the Settings screen by clicking its rows, then checks what they store through TinyDB
 * and Settings' getters, which activities and services start, and which toasts show. Helpers step
 * the sliding language panel frame by frame until it settles and drag a seek bar end to end with
 * touch events. Picking another language finishes the screen and starts a new one, which the tests
 * build from that intent to read the translated texts. The default Locale is saved when the test
 * instance is created and restored after each test.
 */
package com.lanrorex.firewall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.lanrorex.firewall.CheckActivity;
import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TestSupport;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.activity.settings.Settings;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static Settings open() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    private static String text(Settings activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent click(Settings activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * The panel slides by its drag helper, which moves on each frame's computeScroll; frames are
     * stood in for here, with the clock advanced between them.
     */
    private static void settle(Settings activity, PanelState state) {
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        // Capped at 100 frames of 16 ms each (1.6 s of looper clock). Each frame moves the clock
        // so the drag helper sees time pass, then calls computeScroll to move the panel one step.
        // The loop stops early once the state matches, and the assertion fails if 100 frames were
        // not enough.
        for (int frame = 0; frame < 100 && panel.getPanelState() != state; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
        }
        assertEquals(state, panel.getPanelState());
    }

    /**
     * A finger put on the bar's left end and moved to its right end.
     */
    private static void drag(SeekBar bar) {
        // All three events share one time as both down time and event time. x goes from 0 to the
        // full width (e[1] times getWidth) at mid-height, so the bar is pushed to its maximum
        // unless the screen refuses the change.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}})
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1] * bar.getWidth(), bar.getHeight() / 2f, 0));
    }

    private static ListView openLanguages(Settings activity) {
        activity.findViewById(R.id.mLanguage).performClick();
        settle(activity, PanelState.EXPANDED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.language).getVisibility());
        return activity.findViewById(R.id.mListView);
    }

    /**
     * Clicks the language's row in the panel's list and returns the name the row shows.
     */
    private static String choose(ListView list, int position) {
        // The row is made straight from the adapter, so it exists whether or not the list has a
        // child for that position. performItemClick then hands the row and the position to the
        // list's item click listener.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, 0);
        return ((TextView) row.findViewById(R.id.mTitle)).getText().toString();
    }

    private static Settings chooseLanguage(Settings activity, int position) {
        // Position 1 must show Deutsch and position 2 Русский. Picking a language other than the
        // current one must finish the screen and start a new Settings, which is built here from
        // that intent so its texts can be read.
        assertEquals(position == 1 ? "Deutsch" : "Русский", choose(openLanguages(activity), position));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertOpens(Settings.class, restart);
        return Robolectric.buildActivity(Settings.class, restart).setup().get();
    }

    @Test
    public void homeOpensSettingsAndChoosingGermanOrRussianRestartsItInThatLanguage() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.mSettings).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertOpens(Settings.class, intent);
        Settings english = Robolectric.buildActivity(Settings.class, intent).setup().get();
        assertEquals("Basic", text(english, R.id.mCurrentVersion));

        Settings german = chooseLanguage(english, 1);
        assertEquals("de", new TinyDB(app).getString(Settings.SAVE_KEY_LANGUAGE, ""));
        assertEquals("Basis", text(german, R.id.mCurrentVersion));
        assertEquals("Käufe wiederherstellen", text(german, R.id.mRestore));

        Settings russian = chooseLanguage(german, 2);
        assertEquals("Базовая", text(russian, R.id.mCurrentVersion));
        assertEquals("Восстановить покупки", text(russian, R.id.mRestore));
    }

    @Test
    public void currentLanguageOrBackOnlyClosesThePanel() {
        Settings activity = open();
        // Position 0 is the current language, English here, so choosing it must leave the activity
        // running and only collapse the panel.
        choose(openLanguages(activity), 0);
        assertFalse(activity.isFinishing());
        settle(activity, PanelState.COLLAPSED);
        assertEquals(View.GONE, activity.findViewById(R.id.language).getVisibility());

        openLanguages(activity);
        // The first back press is taken by the open panel and only collapses it. Once the panel is
        // collapsed, the second press reaches normal back handling and finishes the screen.
        activity.onBackPressed();
        settle(activity, PanelState.COLLAPSED);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ipv6ListNotificationAndNotificationRows() {
        Settings activity = open();
        // One click each turns IPv6 off and the list notification on. A freshly opened Settings
        // must then show the same stored values in its switches.
        activity.findViewById(R.id.mIPv6).performClick();
        activity.findViewById(R.id.mNotificationSecureList).performClick();
        assertFalse(Settings.isIPv6(app));
        assertTrue(Settings.isShowListNotification(app));

        Intent intent = click(activity, R.id.mNotifications);
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));

        Settings reopened = open();
        assertFalse(((Checkable) reopened.findViewById(R.id.mSwitchIPv6)).isChecked());
        assertTrue(((Checkable) reopened.findViewById(R.id.switchNotificationSecurelist)).isChecked());
    }

    @Test
    public void notificationRowWithoutSettingsScreenSaysSo() {
        // With activity checking on, the shadow throws ActivityNotFoundException for any intent
        // that no activity resolves. The notification settings intent therefore fails, and the
        // screen shows its error toast.
        shadowOf(app).checkActivities(true);
        Settings activity = open();
        activity.findViewById(R.id.mNotifications).performClick();
        assertEquals(app.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privateDnsOnOpensServersAndOffForgetsTheServerAndReloadsOnLeave() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings activity = controller.get();
        Checkable dns = activity.findViewById(R.id.mSwitchDNS);
        assertOpens(ActivityServers.class, click(activity, R.id.mDNS));
        assertFalse(dns.isChecked());

        // ActivityServers stores the chosen server; back on this screen the switch shows it.
        new TinyDB(app).putObject(Settings.SAVE_KEY_USER_DNS, new ActivityServers.DNSItem(9, ActivityServers.DNSItem.Service.Custom,
                "Local", "", new ActivityServers.DNSItem.Features[]{}, "127.0.0.2", "127.0.0.3"));
        // Pausing and resuming makes the screen read the stored server again, so the switch turns
        // on without a click.
        controller.pause().resume();
        assertTrue(dns.isChecked());

        // Because the running flag is set, turning private DNS off calls for a service reload. The
        // reload is sent when the screen pauses, not on the click, and only once: a second pause
        // with nothing changed starts no service.
        new TinyDB(app).putBoolean(Settings.SAVE_KEY_VPN, true);
        activity.findViewById(R.id.mDNS).performClick();
        assertFalse(dns.isChecked());
        assertNull(Settings.getPrivateDNS(app));
        assertNull(shadowOf(app).getNextStartedService());
        controller.pause();
        assertEquals("reload", shadowOf(app).getNextStartedService().getStringExtra("command"));
        controller.resume().pause();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutSubscriptionPremiumRowsOpenThePremiumScreen() {
        Settings activity = open();
        for (int id : new int[]{R.id.mRealTime, R.id.mSecurityList, R.id.autoProtect, R.id.proAutoProtect, R.id.mPurchase})
            assertOpens(ActivityInApp.class, click(activity, id));
        assertEquals(View.GONE, activity.findViewById(R.id.mSwitchRealTime).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mProRealTime).getVisibility());

        SeekBar bar = activity.findViewById(R.id.seekBarAutoProtection);
        // Without a subscription, neither the drag nor the 15-minute button stores anything. The
        // auto-toggle time reads back as getInt's default of 7, and the real-time and
        // security-list keys read back as the defaults passed in.
        drag(bar);
        assertEquals(0, bar.getProgress());
        activity.findViewById(R.id.time15).performClick();
        TinyDB tinyDB = new TinyDB(app);
        assertEquals(7, tinyDB.getInt(Settings.SAVE_KEY_AUTOTOGGLETIME, 7));
        assertTrue(tinyDB.getBoolean(Settings.SAVE_KEY_REAL_TIME, true));
        assertFalse(tinyDB.getBoolean(Settings.SAVE_KEY_SECURITY_LIST, false));
        assertFalse(Settings.isRealTimeProtection(app));
    }

    @Test
    public void withSubscriptionRowsStoreValuesAndRealTimeOnAsksForFilterLists() {
        // setPaid makes the screen show Premium and hide the restore row. It also turns the
        // purchase row into an ACTION_VIEW intent instead of opening the in-app screen.
        TestSupport.setPaid(app);
        Settings activity = open();
        assertEquals("Premium", text(activity, R.id.mCurrentVersion));
        assertEquals(View.GONE, activity.findViewById(R.id.mRestore).getVisibility());
        assertEquals(Intent.ACTION_VIEW, click(activity, R.id.mPurchase).getAction());
        String update = app.getPackageName() + "_update_filter_lists";

        // Real time starts on here, so the first click turns it off and the second turns it back
        // on. Turning it on sends exactly one update-filter-lists broadcast while
        // SAVE_KEY_FILTERS_DOWNLOADED is unset.
        activity.findViewById(R.id.mRealTime).performClick();
        assertFalse(Settings.isRealTimeProtection(app));
        activity.findViewById(R.id.mRealTime).performClick();
        assertTrue(Settings.isRealTimeProtection(app));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> update.equals(i.getAction())).count());

        // With the filters marked as downloaded, another off-then-on cycle sends no second
        // broadcast, so the count stays at 1.
        new TinyDB(app).putBoolean(Settings.SAVE_KEY_FILTERS_DOWNLOADED, true);
        activity.findViewById(R.id.mRealTime).performClick();
        activity.findViewById(R.id.mRealTime).performClick();
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> update.equals(i.getAction())).count());

        activity.findViewById(R.id.mSecurityList).performClick();
        assertTrue(Settings.isSecurityListEnabled(app));
        // The stored time is in milliseconds: a full drag gives 3600000 (60 min), the 15-minute
        // button gives 900000, and the 0 button gives -1. A reopened screen maps 900000 back to
        // progress 3, so the bar's steps and these values have to stay matched.
        drag(activity.findViewById(R.id.seekBarAutoProtection));
        assertEquals(3600000, new TinyDB(app).getInt(Settings.SAVE_KEY_AUTOTOGGLETIME, 0));
        activity.findViewById(R.id.time15).performClick();
        assertEquals(900000, new TinyDB(app).getInt(Settings.SAVE_KEY_AUTOTOGGLETIME, 0));
        assertEquals("reopened at the stored 15 min", 3, ((SeekBar) open().findViewById(R.id.seekBarAutoProtection)).getProgress());
        activity.findViewById(R.id.time0).performClick();
        assertEquals(-1, new TinyDB(app).getInt(Settings.SAVE_KEY_AUTOTOGGLETIME, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void restoreAsksBillingAndSaysThereIsNothingToRestore() throws Exception {
        Settings activity = open();
        // The first toast says a restore is under way. idleUntil then waits up to 5000 ms for the
        // no-restore toast that follows the billing library's answer.
        activity.findViewById(R.id.mRestore).performClick();
        assertEquals(app.getString(R.string.currently_restore), ShadowToast.getTextOfLatestToast());
        String none = app.getString(R.string.no_restore);
        assertTrue(TestSupport.idleUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // No billing service here: the library answers "unavailable" and nothing is stored.
        assertNull(new TinyDB(app).getString(Settings.SAVE_KEY_SUBSCRIPTION, null));
        assertEquals(CheckActivity.Subscription.None, CheckActivity.getSubscription(app));
        assertEquals("Basic", text(activity, R.id.mCurrentVersion));
    }

    @Test
    public void policyRowsOpenTheThreePages() {
        Settings activity = open();
        int[] rows = {R.id.mPrivacyPolicy, R.id.mDisclosure, R.id.mDisclosure2};
        // A row's index in the array is the "view" extra it must send, and ActivityTerms2 maps 0,
        // 1 and 2 to the privacy policy, VPN policy and data disclosure pages.
        for (int view = 0; view < rows.length; view++) {
            Intent intent = click(activity, rows[view]);
            assertOpens(ActivityTerms2.class, intent);
            assertEquals(view, intent.getIntExtra("view", -1));
        }
    }
}
