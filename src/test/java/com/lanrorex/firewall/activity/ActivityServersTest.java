/*
 * Drives the DNS servers screen under Robolectric: choosing a server from Settings, and the speed
 * test that pings every listed server. Pings go to the host in PingController's property, which
 * the Responder class points at a local UDP socket that counts queries per client port and answers
 * them after a delay chosen per socket, so a test controls which rows finish and in what order.
 * open() builds the activity and waits until rows are bound, startTest() opens the speed panel and
 * starts a test, and tearDown() restores the host property, tears the activity down and closes the
 * responder.
 */
package com.lanrorex.firewall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TestSupport;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.service.BlackHoleService;
import com.lanrorex.firewall.utility.ping.PingController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Servers screen; every ping goes to 127.0.0.1 (PingController's host property). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp") // tall enough to bind every row
public class ActivityServersTest {

    /**
     * Kept so tearDown can pause, stop and destroy the activity.
     */
    private ActivityController<ActivityServers> controller;
    private ActivityServers activity;
    /**
     * Set only by tests that need a responder; tearDown closes it when set.
     */
    private Responder responder;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        System.setProperty(PingController.PROPERTY_HOST, "127.0.0.1"); // as the build sets it
        // Null when a test never opened the screen.
        if (controller != null)
            controller.pause().stop().destroy();
        if (responder != null)
            responder.close();
    }

    private void open() {
        open(new Intent(RuntimeEnvironment.getApplication(), ActivityServers.class));
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(ActivityServers.class, intent).setup();
        activity = controller.get();
        // Waits up to 30 seconds for the RecyclerView to bind rows; the tall screen qualifier lets
        // it bind all of them.
        idle(() -> rows().getChildCount() > 0);
    }

    private RecyclerView rows() {
        return activity.findViewById(R.id.recyclerView);
    }

    private ActivityServers.ServersAdapter adapter() {
        return (ActivityServers.ServersAdapter) rows().getAdapter();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for an unbound position, so this relies on
        // the tall screen binding every row.
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    private String time(int position) {
        return ((TextView) row(position).findViewById(R.id.time)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Server names in adapter order, compared later to detect a reorder.
        for (int i = 0; i < adapter().getItemCount(); i++)
            names.add(adapter().getServer(i).getName());
        return names;
    }

    private static void idle(BooleanSupplier condition) {
        try {
            // An InterruptedException while idling becomes an AssertionError, so callers need not
            // declare it.
            assertTrue(TestSupport.idleUntil(condition, 30000));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the speed-test panel, picks a packet count by its shortcut and starts the test. */
    private void startTest(int shortcut) {
        activity.findViewById(R.id.mSpeed).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speedArea).getVisibility());
        // A shortcut such as R.id.p25 sets the packet count, which the test reads back through
        // Settings.getPackets; the slider then starts the scan.
        activity.findViewById(shortcut).performClick();
        activity.findViewById(R.id.mScanSlider).performClick();
        assertTrue(adapter().isScanning());
    }

    @Test
    public void settingsSwitchOpensScreenChoosingServerStoresItAndLeavingReloadsService() {
        // Stores the VPN switch as on before Settings is built.
        new TinyDB(RuntimeEnvironment.getApplication()).putBoolean(Settings.SAVE_KEY_VPN, true);
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
        CompoundButton dnsSwitch = settings.get().findViewById(R.id.mSwitchDNS);
        settings.get().findViewById(R.id.mDNS).performClick();
        assertFalse(dnsSwitch.isChecked()); // until a server is chosen
        Intent opened = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(ActivityServers.class.getName(), opened.getComponent().getClassName());
        // Settings is paused while the servers screen is in front and resumed after it, as on a
        // device.
        settings.pause();

        open(opened);
        // Quad9 is found by name, so the choice does not depend on the list's order.
        int quad9 = names().indexOf("Quad9");
        row(quad9).findViewById(R.id.radio).performClick();
        ActivityServers.DNSItem chosen = Settings.getPrivateDNS(activity);
        assertEquals(adapter().getServer(quad9), chosen);
        assertEquals("9.9.9.9", chosen.getDns1_4());
        // Choosing a server closes the screen at once.
        assertTrue(activity.isFinishing());
        // No service is started at the choice itself; the reload request is sent only when the
        // screen pauses.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        controller.pause();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BlackHoleService.class.getName(), service.getComponent().getClassName());
        assertEquals("reload", service.getStringExtra("command"));

        settings.resume();
        // On resume Settings shows the DNS switch on, now that a server is stored.
        assertTrue(dnsSwitch.isChecked());
        // Reopened, the screen checks the stored server.
        controller.stop().destroy();
        open();
        // Uses the same index as before, so the reopened list must keep the same order.
        assertTrue(((CompoundButton) row(quad9).findViewById(R.id.radio)).isChecked());
        settings.pause().stop().destroy();
    }

    @Test
    public void speedTestPingsEveryRowShowsTimesAsTheyArriveAndSorts() throws Exception {
        TestSupport.setPaid(RuntimeEnvironment.getApplication());
        responder = new Responder(1); // only the first row's socket is answered for now
        open();
        List<String> byName = names();
        startTest(R.id.p25);
        // p25 stored 25 as the packet count.
        assertEquals(25, Settings.getPackets(activity));
        // mScan, the stop button, is shown while the test runs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mScan).getVisibility());

        // The first row's time shows while the others still wait.
        idle(() -> shown() > 0);
        assertEquals(1, shown());
        assertTrue(adapter().isScanning());
        // Rows still waiting show the pending text followed by three dots.
        String pending = activity.getString(R.string.pending) + "...";
        int waiting = 0;
        for (int i = 0; i < byName.size(); i++)
            waiting += time(i).equals(pending) ? 1 : 0;
        assertEquals(byName.size() - 1, waiting);

        // From now on every socket's queries are answered, so the other rows can finish with their
        // remaining queries.
        responder.answered = Integer.MAX_VALUE;
        // The scan ends and rows are reordered by time, so the name order differs from before.
        idle(() -> !adapter().isScanning() && !names().equals(byName));
        idle(() -> activity.findViewById(R.id.mScan).getVisibility() == View.GONE);
        // Every row was pinged with 25 queries from its own socket.
        assertEquals(byName.size(), responder.queries.size());
        for (int count : responder.queries.values())
            assertEquals(25, count);
        // Each row's time is at least the previous one's and below DNSItem.default_time, and the
        // row shows it rounded to whole milliseconds, for example 87.4 as "87 ms".
        double last = 0;
        for (int i = 0; i < byName.size(); i++) {
            ActivityServers.DNSItem item = adapter().getServer(i);
            assertTrue(item.getTime() >= last && item.getTime() < ActivityServers.DNSItem.default_time);
            last = item.getTime();
            assertEquals(String.format(Locale.getDefault(), "%.0f ms", item.getTime()), time(i));
        }
    }

    private int shown() {
        // Counts rows whose time text ends in " ms", that is rows with a result.
        int shown = 0;
        for (int i = 0; i < adapter().getItemCount(); i++)
            shown += time(i).endsWith(" ms") ? 1 : 0;
        return shown;
    }

    @Test
    public void speedTestCanBeStopped() throws Exception {
        TestSupport.setPaid(RuntimeEnvironment.getApplication());
        responder = new Responder(0); // no answers: no row can finish before the stop
        open();
        startTest(R.id.p60);
        // Waits for a first query, so the scan is under way before it is stopped.
        idle(() -> !responder.queries.isEmpty());

        View stop = activity.findViewById(R.id.mScan);
        stop.performClick();
        // While stopping, the button is disabled and reads the stopping text.
        assertFalse(stop.isEnabled());
        assertEquals(activity.getString(R.string.stopping) + "...", ((TextView) stop).getText().toString());
        // Ends long before 60 queries a row (12 s) would; no row keeps a result.
        idle(() -> !adapter().isScanning() && stop.getVisibility() == View.GONE);
        // Enabled again once the scan is over.
        assertTrue(stop.isEnabled());
        // Each row's time text is empty: results of the stopped test are not kept.
        for (int i = 0; i < adapter().getItemCount(); i++)
            assertEquals("", time(i));
    }

    @Test
    public void unreachableServerShowsItsErrorOrTimeout() throws Exception {
        TestSupport.setPaid(RuntimeEnvironment.getApplication());
        int closed;
        // Binds a free loopback UDP port and closes it at once, leaving a port where nothing
        // listens.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // Points every ping at that closed port.
        System.setProperty(PingController.PROPERTY_HOST, "127.0.0.1:" + closed);
        open();
        startTest(R.id.p5);
        idle(() -> !adapter().isScanning());
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // Each row is marked with an error and shows the error text instead of a time.
            assertTrue(adapter().getServer(i).hasError());
            assertEquals(activity.getString(R.string.error), time(i));
        }
        // A server that never answers times out (5 queries, 2 s each).
        responder = new Responder(0);
        // A second test on the same screen; each row now shows the timed-out text.
        startTest(R.id.p5);
        idle(() -> !adapter().isScanning());
        for (int i = 0; i < adapter().getItemCount(); i++)
            assertEquals(activity.getString(R.string.timed_out), time(i));
    }

    @Test
    public void withoutSubscriptionSpeedTestOpensPremium() {
        open();
        activity.findViewById(R.id.mSpeed).performClick();
        // Without a subscription the panel stays hidden and the click starts the premium screen.
        assertEquals(View.GONE, activity.findViewById(R.id.speedArea).getVisibility());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityInApp.class.getName(), next.getComponent().getClassName());
        // The slider also leads to the premium screen and starts no scan.
        activity.findViewById(R.id.mScanSlider).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityInApp.class.getName(), next.getComponent().getClassName());
        assertFalse(adapter().isScanning());
    }

    /**
     * A local DNS responder on 127.0.0.1 that PingController is pointed at. It counts the queries
     * of each client socket and answers those of the first `answered` sockets seen, the first at
     * once and each later one a little slower than the one seen before it.
     */
    private static class Responder implements AutoCloseable {
        /**
         * Query count per client port; each row pings from its own socket, as the speed test
         * checks.
         */
        final Map<Integer, Integer> queries = new ConcurrentHashMap<>();
        /**
         * volatile because the test thread raises it while the receiving thread reads it for each
         * query.
         */
        volatile int answered;
        private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        /**
         * One thread that sends the delayed answers.
         */
        private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
        /**
         * Client ports in order of first query; a port's index decides whether and how soon it is
         * answered. Only the receiving thread touches it.
         */
        private final List<Integer> seen = new ArrayList<>();

        Responder(int answered) throws IOException {
            this.answered = answered;
            // Points PingController at this socket's port; tearDown later restores the plain host.
            System.setProperty(PingController.PROPERTY_HOST, "127.0.0.1:" + socket.getLocalPort());
            Thread thread = new Thread(() -> {
                try {
                    // Loops until close() closes the socket, which makes receive throw and ends
                    // the thread.
                    while (true) {
                        // A 512-byte buffer; a longer query would be cut to that size.
                        DatagramPacket query = new DatagramPacket(new byte[512], 512);
                        socket.receive(query);
                        int port = query.getPort();
                        queries.merge(port, 1, Integer::sum);
                        if (!seen.contains(port))
                            seen.add(port);
                        int index = seen.indexOf(port);
                        // Ports at index `answered` or beyond are counted but get no answer; with
                        // answered 1 only the first port seen is answered.
                        if (index >= this.answered)
                            continue;
                        // The answer is the query itself with the QR bit set in the third header
                        // byte, so it keeps the query's id and question.
                        byte[] answer = Arrays.copyOf(query.getData(), query.getLength());
                        answer[2] |= (byte) 0x80; // QR: a response
                        // Delay: index 0 at once, otherwise (30 - index) * 3 ms, e.g. 87 ms for
                        // index 1 and 84 ms for index 2; from index 30 on the delay is zero or
                        // less and the answer goes at once.
                        sender.schedule(() -> {
                            try {
                                socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                            } catch (IOException ignored) {
                            }
                        }, index == 0 ? 0 : (30 - index) * 3L, TimeUnit.MILLISECONDS);
                    }
                } catch (IOException closed) {
                }
            });
            // Daemon, so a thread still blocked in receive cannot keep the test JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void close() {
            // Closing the socket ends the receive loop; shutdownNow drops answers still scheduled.
            socket.close();
            sender.shutdownNow();
        }
    }
}
