package com.lanrorex.firewall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.lanrorex.firewall.cloud.Cloud;
import com.lanrorex.firewall.database.Database;
import com.lanrorex.firewall.database.DatabaseChooser;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the app keeps single instances (the Room database, Database, Cloud's
 * queue, the local broadcast manager) in static fields, which outlive one Robolectric test's application; reset() drops them
 * so each test starts on its own files.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void reset() throws Exception {
        DatabaseChooser database = (DatabaseChooser) take(DatabaseChooser.class, "INSTANCE");
        if (database != null)
            database.close();
        take(Database.class, "INSTANCE");
        Field names = Database.class.getDeclaredField("cachedResourceRecord");
        names.setAccessible(true);
        ((java.util.Map<?, ?>) names.get(null)).clear();
        RequestQueue queue = (RequestQueue) take(Cloud.class, "requestQueue");
        if (queue != null)
            queue.stop();
        // Else it keeps the first test's application, the context its receivers are handed.
        take(LocalBroadcastManager.class, "mInstance");
    }

    private static Object take(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        field.set(null, null);
        return value;
    }

    /**
     * Test code alone marks the stored subscription as paid (the app only stores what the billing
     * library reports).
     */
    public static void setPaid(Context context) {
        new TinyDB(context).putObject("subscription", CheckActivity.Subscription.Year);
    }

    /** A TCP SYN as the service reads it from the VPN interface, with the owner and decision it gives. */
    public static Packet syn(String daddr, int uid, boolean allowed, long time) throws Exception {
        byte[] buffer = new byte[40];
        buffer[0] = 0x45;
        buffer[3] = 40;
        buffer[9] = Packet.PROTOCOL_TCP;
        System.arraycopy(new byte[]{10, 1, 10, 1}, 0, buffer, 12, 4);
        System.arraycopy(InetAddress.getByName(daddr).getAddress(), 0, buffer, 16, 4);
        buffer[20] = (byte) 0xc3;
        buffer[22] = 0x01;
        buffer[23] = (byte) 0xbb; // port 443
        buffer[33] = 0x02; // SYN
        Packet packet = Packet.parse(buffer, buffer.length);
        packet.uid = uid;
        packet.allowed = allowed;
        packet.time = time;
        return packet;
    }

    /** Counts Cloud's queued requests with a filter that cancels none of them. */
    public static int cloudRequestsInFlight(Context context) {
        AtomicInteger count = new AtomicInteger();
        Cloud.queue(context).cancelAll(request -> count.incrementAndGet() < 0);
        return count.get();
    }

    /** Database housekeeping (its filter-list load and sync request) has not finished yet. */
    public static boolean housekeepingRunning(Context context) {
        try {
            Field runningRequest = Database.class.getDeclaredField("runningRequest");
            runningRequest.setAccessible(true);
            return runningRequest.getBoolean(Database.get(context));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most timeoutMs of real time.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
