package com.lanrorex.firewall.utility.ping;

import android.content.Context;
import android.os.Handler;

import com.lanrorex.firewall.activity.ActivityServers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The speed test of the Servers screen. ping(item, count) queues one job per server on a pool of
 * threads (setPoolSize); a job sends count DNS queries to the server, one after the other, and
 * times each answer with System.nanoTime. A query is a plain UDP DNS query (the root zone's NS
 * records) to port 53 of the server's first address (its first IPv4 address when it has one), so
 * it needs no root and no ping binary, and it measures the service the server is chosen for.
 * <p>
 * Results, in milliseconds: min, avg and max over the answered queries. With no answer at all the
 * item gets an error instead: -1 when every query timed out (TIMEOUT each), 1 when the queries
 * could not be sent or were refused. After each server its row's speedTest flag is cleared and
 * TerminalListener.update(item) is called; after the last server (also after cancel)
 * TerminalListener.done(). Both are called on the main thread.
 * <p>
 * Setting for runs and tests: when the Java system property {@value #PROPERTY_HOST} is set to
 * "host" or "host:port" (IPv4 address or name; port 53 if none is given), every query goes there
 * instead of to the server's own address, e.g. -Dcom.lanrorex.firewall.ping.host=127.0.0.1:5353
 * with a local DNS responder. Unset, each server's own address is used.
 */
public class PingController {
    /**
     * System property that points every query at one host ("host" or "host:port").
     */
    public static final String PROPERTY_HOST = "com.lanrorex.firewall.ping.host";
    private static final int DNS_PORT = 53;
    /**
     * How long one query waits for its answer, in milliseconds.
     */
    private static final int TIMEOUT = 2000;
    /**
     * Pause between two queries to the same server, in milliseconds.
     */
    private static final long INTERVAL = 200;

    private final Handler handler;
    private final TerminalListener listener;
    private final Random random = new Random();
    private final Set<DatagramSocket> sockets = Collections.synchronizedSet(new HashSet<>());
    private ThreadPoolExecutor executor;
    private int poolSize = 1;
    /**
     * Jobs queued or running; changed on the main thread only.
     */
    private int running = 0;

    public PingController(Context context, TerminalListener listener) {
        this.handler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    /**
     * Stops the test: queued servers are not pinged and running ones stop after their current
     * query. Their rows keep no result. done() follows once every job has ended.
     */
    public void cancel() {
        if (executor == null) {
            return;
        }
        List<Runnable> dropped = executor.shutdownNow();
        synchronized (sockets) {
            for (DatagramSocket socket : sockets) {
                socket.close();
            }
        }
        for (Runnable runnable : dropped) {
            final ActivityServers.DNSItem item = ((Job) runnable).item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish(item, null);
                }
            });
        }
    }

    public boolean isRunning() {
        return running > 0;
    }

    /**
     * Queues one server; count is the number of queries (a whole number, e.g. "15").
     */
    public void ping(ActivityServers.DNSItem item, String count) {
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(poolSize, poolSize, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "PingController");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            executor.allowCoreThreadTimeOut(true);
        }
        running++;
        executor.execute(new Job(executor, item, Integer.parseInt(count.trim())));
    }

    /**
     * The number of servers pinged at the same time.
     */
    public void setPoolSize(int size) {
        poolSize = Math.max(1, size);
        if (executor != null && !executor.isShutdown()) {
            // The maximum may never be below the core size.
            if (poolSize > executor.getMaximumPoolSize()) {
                executor.setMaximumPoolSize(poolSize);
                executor.setCorePoolSize(poolSize);
            } else {
                executor.setCorePoolSize(poolSize);
                executor.setMaximumPoolSize(poolSize);
            }
        }
    }

    /**
     * Main thread: stores a result (null: cancelled, nothing stored) and tells the listener.
     */
    private void finish(ActivityServers.DNSItem item, Result result) {
        if (result != null) {
            if (result.times.isEmpty()) {
                item.setError(result.error);
            } else {
                double min = Double.MAX_VALUE, max = 0, sum = 0;
                for (double time : result.times) {
                    min = Math.min(min, time);
                    max = Math.max(max, time);
                    sum += time;
                }
                item.setMin(min);
                item.setAvg(sum / result.times.size());
                item.setMax(max);
            }
        }
        item.speedTest = false;
        running--;
        if (listener != null) {
            listener.update(item);
            if (running == 0) {
                listener.done();
            }
        }
    }

    /**
     * A DNS query for the NS records of the root zone, with recursion desired.
     */
    private static byte[] query(int id) {
        return new byte[]{
                (byte) (id >> 8), (byte) id, // id
                0x01, 0x00, // flags: RD
                0x00, 0x01, // one question
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // no answer, authority, additional records
                0x00, // root name
                0x00, 0x02, // type NS
                0x00, 0x01 // class IN
        };
    }

    /**
     * The address a server is pinged at: the setting's host and port when set, else the server's
     * first address and port 53. Null when the server has no address.
     */
    private static String[] target(ActivityServers.DNSItem item) {
        String override = System.getProperty(PROPERTY_HOST);
        if (override != null && !override.trim().isEmpty()) {
            override = override.trim();
            int colon = override.indexOf(':');
            if (colon > 0 && colon == override.lastIndexOf(':')) {
                return new String[]{override.substring(0, colon), override.substring(colon + 1)};
            }
            return new String[]{override, String.valueOf(DNS_PORT)};
        }
        ArrayList<String> addresses = item.getDNS();
        if (addresses.isEmpty()) {
            return null;
        }
        return new String[]{addresses.get(0), String.valueOf(DNS_PORT)};
    }

    public interface TerminalListener {
        /**
         * One server's result (or its error) was stored in the item.
         */
        void update(ActivityServers.DNSItem item);

        /**
         * Every queued server has finished or was cancelled.
         */
        void done();
    }

    private static class Result {
        private final List<Double> times = new ArrayList<>();
        private int error = 0;
    }

    private class Job implements Runnable {
        private final ThreadPoolExecutor pool;
        private final ActivityServers.DNSItem item;
        private final int packets;

        private Job(ThreadPoolExecutor pool, ActivityServers.DNSItem item, int packets) {
            this.pool = pool;
            this.item = item;
            this.packets = packets;
        }

        @Override
        public void run() {
            final Result result = measure();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish(item, result);
                }
            });
        }

        /**
         * Null when the test was cancelled.
         */
        private Result measure() {
            Result result = new Result();
            int timeouts = 0;
            DatagramSocket socket = null;
            try {
                String[] target = target(item);
                if (target == null) {
                    result.error = 1;
                    return result;
                }
                InetAddress address = InetAddress.getByName(target[0]);
                int port = Integer.parseInt(target[1]);
                socket = new DatagramSocket();
                sockets.add(socket);
                // Connected, so a refused port is reported at once instead of timing out.
                socket.connect(address, port);
                byte[] buffer = new byte[512];
                for (int i = 0; i < packets; i++) {
                    if (pool.isShutdown()) {
                        return null;
                    }
                    if (i > 0) {
                        Thread.sleep(INTERVAL);
                    }
                    int id = random.nextInt(0x10000);
                    byte[] query = query(id);
                    long start = System.nanoTime();
                    try {
                        socket.send(new DatagramPacket(query, query.length));
                        while (true) {
                            long waited = (System.nanoTime() - start) / 1000000;
                            if (waited >= TIMEOUT) {
                                throw new SocketTimeoutException();
                            }
                            socket.setSoTimeout((int) (TIMEOUT - waited));
                            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                            socket.receive(reply);
                            // A late answer to an earlier query has another id and is skipped.
                            if (reply.getLength() >= 12
                                    && (buffer[0] & 0xff) == (id >> 8)
                                    && (buffer[1] & 0xff) == (id & 0xff)
                                    && (buffer[2] & 0x80) != 0) {
                                result.times.add((System.nanoTime() - start) / 1e6);
                                break;
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        timeouts++;
                    } catch (IOException e) {
                        if (pool.isShutdown()) {
                            return null;
                        }
                    }
                }
                if (result.times.isEmpty()) {
                    result.error = timeouts == packets ? -1 : 1;
                }
                return result;
            } catch (InterruptedException e) {
                return null;
            } catch (Exception e) {
                if (pool.isShutdown()) {
                    return null;
                }
                result.error = 1;
                return result;
            } finally {
                if (socket != null) {
                    sockets.remove(socket);
                    socket.close();
                }
            }
        }
    }
}
