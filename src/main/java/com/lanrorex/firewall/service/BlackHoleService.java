package com.lanrorex.firewall.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrorex.firewall.Packet;
import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.activity.ActivityApps;
import com.lanrorex.firewall.activity.ActivityServers;
import com.lanrorex.firewall.activity.Home;
import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.cloud.Cloud;
import com.lanrorex.firewall.database.Database;
import com.lanrorex.firewall.database.applog.AppLog;
import com.lanrorex.firewall.database.apprule.AppRule;
import com.lanrorex.firewall.database.filterlist.FilterList;
import com.lanrorex.firewall.database.resourcerecord.ResourceRecord;
import com.lanrorex.firewall.service.jobs.JobBoot;
import com.lanrorex.firewall.utility.Extra;
import com.lanrorex.firewall.utility.notification.NotificationHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The firewall: a VPN that routes every app's traffic into this service. Each packet read from the
 * interface is decided by the app's rule, the current network, the IPv6 setting and the filter
 * lists, and logged through Database. DNS queries are answered here: blocked names get NXDOMAIN,
 * the others are forwarded to the DNS server and their addresses stored, so later connections are
 * logged under the name. Allowed traffic other than DNS goes to TrafficForwarder. Settings'
 * "enabled" flag says whether protection should be on; start and stop keep it.
 */
public class BlackHoleService extends VpnService {
    private static final String TAG = "Firewall.Service";
    private static final String ACTION_UPDATE_HOME = "com.lanrorex.firewall.update_home";
    private static final String ACTION_DISABLE_FILTER = "com.lanrorex.firewall.disable_filter";
    private static final String ACTION_DISABLE_WARN_MODE = "com.lanrorex.firewall.disable_warn_mode";
    private static final String ACTION_AUTO_PROTECTION = "com.lanrorex.firewall.auto_protection";
    private static final String EXTRA_COMMAND = "command";
    private static final String EXTRA_REASON = "reason";
    private static final String COMMAND_RUN = "run";
    private static final String COMMAND_RELOAD = "reload";

    /**
     * Ids of the service's own notifications. Database cancels uid, uid + 10000, uid + 13000 and
     * uid + 100000 when an app is removed; a new-app notification is uid + 13000.
     */
    private static final int NOTIFICATION_FOREGROUND = 1;
    private static final int NOTIFICATION_NEW_APP = 13000;
    private static final int NOTIFICATION_FILTER_LIST = 4;

    private static final String VPN_ADDRESS_4 = "10.1.10.1";
    private static final String VPN_ADDRESS_6 = "fd00:1:fd00:1:fd00:1:fd00:1";
    private static final int VPN_MTU = 1500;
    private static final int DNS_PORT = 53;
    private static final int DNS_TIMEOUT = 5000;

    /**
     * Network types as the logs store them: 0 Wi-Fi, 1 mobile, 2 roaming; -1 is no network.
     */
    private static final int NETWORK_NONE = -1;
    private static final int NETWORK_WIFI = 0;
    private static final int NETWORK_MOBILE = 1;
    private static final int NETWORK_ROAMING = 2;

    private ParcelFileDescriptor vpn;
    private Thread worker;
    private ExecutorService dnsExecutor;
    /**
     * The private DNS servers chosen on the Servers screen, read when the VPN is built. Empty means
     * the network's: a query then goes to the server it was sent to.
     */
    private volatile List<InetAddress> privateDnsServers = new ArrayList<>();

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An update of an installed app is not a new or removed app.
            if (intent.getData() == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                return;
            int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
                Database.addApp(context, intent.getData().getSchemeSpecificPart(), uid);
            else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
                Database.get(context).deleteApp(context, uid);
        }
    };

    /**
     * Settings' real-time switch asks for the filter lists when none were downloaded yet.
     */
    private final BroadcastReceiver filterListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Cloud.getFilterLists(context, true, true, true, null);
        }
    };

    /**
     * Turns protection on: sets the flag, starts the service and tells Home. A pending
     * auto-protection restart is no longer needed.
     */
    public static void start(String reason, Context context) {
        Log.i(TAG, "Start: " + reason);
        new TinyDB(context).putBoolean(Settings.SAVE_KEY_VPN, true);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getAutoProtectionIntent(context));
        ContextCompat.startForegroundService(context, getIntent(context, COMMAND_RUN, reason));
        updateHome(context);
    }

    /**
     * Turns protection off: clears the flag, stops the service and tells Home. With an
     * auto-protection time set (Settings, -1 = never), protection comes back on after that time.
     */
    public static void stop(String reason, Context context) {
        Log.i(TAG, "Stop: " + reason);
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putBoolean(Settings.SAVE_KEY_VPN, false);
        context.stopService(new Intent(context, BlackHoleService.class));
        updateHome(context);

        int autoProtection = tinyDB.getInt(Settings.SAVE_KEY_AUTOTOGGLETIME, -1);
        if (autoProtection != -1)
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + autoProtection, getAutoProtectionIntent(context));
    }

    /**
     * Starts the service when protection is on, without changing the flag.
     */
    public static void run(String reason, Context context) {
        if (Settings.isVPNRunning(context)) {
            Log.i(TAG, "Run: " + reason);
            ContextCompat.startForegroundService(context, getIntent(context, COMMAND_RUN, reason));
        }
    }

    /**
     * Rebuilds the VPN with the current settings (excluded apps, DNS server, IPv6) when protection
     * is on.
     */
    public static void reload(String reason, Context context) {
        if (Settings.isVPNRunning(context)) {
            Log.i(TAG, "Reload: " + reason);
            ContextCompat.startForegroundService(context, getIntent(context, COMMAND_RELOAD, reason));
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (BlackHoleService.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    /**
     * A builder on the given channel, created in the given group first (API 26+). The priority
     * sets both the builder's priority and the channel's importance. The channel's id is prefixed
     * with the package name, as BaseNotification's are.
     */
    public static NotificationCompat.Builder getNotification(Context context, String channelId, String channelName,
                                                             String groupId, String groupName, NotificationHelper.Priority priority) {
        channelId = context.getPackageName() + "_" + channelId;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setPriority(priority.get());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            manager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
            NotificationChannel channel = new NotificationChannel(channelId, channelName, priority.get());
            channel.setGroup(groupId);
            manager.createNotificationChannel(channel);
        }

        return builder;
    }

    /**
     * Tells the user a newly installed app has internet access; a tap opens the apps screen.
     */
    public static void showNewAppNotification(Context context, AppRule appRule) {
        NotificationCompat.Builder builder = getNotification(context, "channelId_new_app",
                context.getString(R.string.service_channel_new_apps), "warn_mode",
                context.getString(R.string.apps), NotificationHelper.Priority.DEFAULT);
        String message = String.format(context.getString(R.string.service_new_app_text), appRule.getName());
        builder.setSmallIcon(R.drawable.vector_logo)
                .setContentTitle(context.getString(R.string.service_new_app_title))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setContentIntent(PendingIntent.getActivity(context, appRule.uid + NOTIFICATION_NEW_APP,
                        new Intent(context, ActivityApps.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            NotificationManagerCompat.from(context).notify(appRule.uid + NOTIFICATION_NEW_APP, builder.build());
    }

    private static Intent getIntent(Context context, String command, String reason) {
        return new Intent(context, BlackHoleService.class)
                .putExtra(EXTRA_COMMAND, command)
                .putExtra(EXTRA_REASON, reason);
    }

    private static PendingIntent getAutoProtectionIntent(Context context) {
        Intent intent = new Intent(context, Receiver.class).setAction(ACTION_AUTO_PROTECTION);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void updateHome(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_UPDATE_HOME));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loads the filter lists in the background before the first packet needs them.
        Database.get(this);
        dnsExecutor = Executors.newCachedThreadPool();

        IntentFilter packages = new IntentFilter();
        packages.addAction(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addDataScheme("package");
        register(packageReceiver, packages);
        register(filterListReceiver, new IntentFilter(getPackageName() + "_update_filter_lists"));
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_FOREGROUND, getForegroundNotification());

        // A restart by the system after protection was switched off has nothing to do.
        if (!Settings.isVPNRunning(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String command = intent == null ? COMMAND_RUN : intent.getStringExtra(EXTRA_COMMAND);
        if (vpn == null || COMMAND_RELOAD.equals(command))
            establish();
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        // Another VPN took over, or the user revoked the consent.
        stop("Revoked", this);
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopWorker();
        dnsExecutor.shutdownNow();
        unregisterReceiver(packageReceiver);
        unregisterReceiver(filterListReceiver);
        super.onDestroy();
    }

    private android.app.Notification getForegroundNotification() {
        NotificationCompat.Builder builder = getNotification(this, "channelId_foreground",
                getString(R.string.service_channel_status), "security_list",
                getString(R.string.protection), NotificationHelper.Priority.LOW);
        return builder.setSmallIcon(R.drawable.vector_logo)
                .setContentTitle(getString(R.string.service_running_title))
                .setContentText(getString(R.string.service_running_text))
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentIntent(getHomeIntent())
                .build();
    }

    private PendingIntent getHomeIntent() {
        return PendingIntent.getActivity(this, 0, new Intent(this, Home.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the interface with the current settings and moves the packet loop onto it. Without
     * consent establish gives null: protection is switched off.
     */
    private void establish() {
        ParcelFileDescriptor next = null;
        try {
            next = getBuilder().establish();
        } catch (Throwable throwable) {
            Log.e(TAG, "establish", throwable);
        }

        stopWorker();
        if (next == null) {
            new TinyDB(this).putBoolean(Settings.SAVE_KEY_VPN, false);
            updateHome(this);
            stopSelf();
            return;
        }

        vpn = next;
        worker = new Thread(new PacketLoop(vpn), "BlackHoleService.PacketLoop");
        worker.start();
    }

    private void stopWorker() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        if (vpn != null) {
            try {
                vpn.close();
            } catch (IOException ignored) {
            }
            vpn = null;
        }
    }

    /**
     * One address and a default route for IPv4 and IPv6 alike: IPv6 traffic always enters the VPN
     * (without an IPv6 route it would bypass it) and the packet loop decides it by the IPv6
     * setting. The DNS server is the private one when chosen, else the network's. This app and the
     * excluded apps stay outside.
     */
    private Builder getBuilder() {
        boolean ipv6 = Settings.isIPv6(this);
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));
        builder.setMtu(VPN_MTU);
        builder.setBlocking(true);
        builder.setConfigureIntent(getHomeIntent());

        builder.addAddress(VPN_ADDRESS_4, 32);
        builder.addRoute("0.0.0.0", 0);
        builder.addAddress(VPN_ADDRESS_6, 128);
        builder.addRoute("::", 0);

        List<InetAddress> privateServers = new ArrayList<>();
        List<String> dnsServers = new ArrayList<>();
        ActivityServers.DNSItem privateDNS = Settings.getPrivateDNS(this);
        if (privateDNS != null) {
            dnsServers.addAll(privateDNS.getDNS(ipv6));
            for (String server : dnsServers)
                try {
                    privateServers.add(InetAddress.getByName(server));
                } catch (IOException ignored) {
                }
        } else
            for (InetAddress server : getNetworkDnsServers())
                if (ipv6 || server.getAddress().length == 4)
                    dnsServers.add(server.getHostAddress());
        for (String server : dnsServers)
            try {
                builder.addDnsServer(server);
            } catch (IllegalArgumentException exception) {
                // The system takes no loopback server; queries to it still reach the packet loop.
                Log.w(TAG, "DNS server " + server + ": " + exception.getMessage());
            }
        privateDnsServers = privateServers;

        ArrayList<String> excluded = new ArrayList<>();
        excluded.add(getPackageName());
        for (String uid : new TinyDB(this).getListString(Settings.SAVE_KEY_EXCLUDE_APPS))
            try {
                String[] packages = getPackageManager().getPackagesForUid(Integer.parseInt(uid));
                if (packages != null)
                    excluded.addAll(Arrays.asList(packages));
            } catch (NumberFormatException ignored) {
            }
        for (String packageName : excluded)
            try {
                builder.addDisallowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }

        return builder;
    }

    private List<InetAddress> getNetworkDnsServers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
            if (linkProperties != null)
                return linkProperties.getDnsServers();
        }
        return new ArrayList<>();
    }

    @SuppressWarnings("deprecation")
    private int getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected())
            return NETWORK_NONE;
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return networkInfo.isRoaming() ? NETWORK_ROAMING : NETWORK_MOBILE;
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return NETWORK_WIFI;
            default:
                return NETWORK_NONE;
        }
    }

    /**
     * The app that owns the connection: the system's socket table from API 29 on, /proc/net
     * before. -1 when it is not a TCP or UDP connection or no owner is found.
     */
    private int getUid(Packet packet) {
        if (packet.transportOffset < 0) return -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                return connectivityManager.getConnectionOwnerUid(packet.protocol,
                        new InetSocketAddress(packet.saddr, packet.sport),
                        new InetSocketAddress(packet.daddr, packet.dport));
            } catch (Throwable throwable) {
                return -1;
            }
        }

        // Lines of /proc/net/tcp(6) and udp(6): "sl local_address rem_address st ... uid ...",
        // addresses as hex "ADDRESS:PORT". The local port identifies the socket.
        String name = packet.protocol == Packet.PROTOCOL_TCP ? "tcp" : "udp";
        for (String file : new String[]{"/proc/net/" + name, "/proc/net/" + name + "6"})
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = reader.readLine();
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length > 7 && Integer.parseInt(fields[1].substring(fields[1].indexOf(':') + 1), 16) == packet.sport)
                        return Integer.parseInt(fields[7]);
                }
            } catch (IOException | RuntimeException ignored) {
            }
        return -1;
    }

    /**
     * Decides one packet and logs the decision. The order: a rule that can't be loaded, IPv6
     * with the setting off, the app's rule on the current network, then the filter lists for the
     * queried name (DNS) or the destination and the name it was resolved from.
     */
    private void handle(Packet packet, FileOutputStream out) {
        Database database = Database.get(this);
        packet.uid = getUid(packet);

        AppRule appRule = null;
        if (packet.uid >= 0)
            try {
                appRule = Database.getAppRule(this, packet.uid);
            } catch (Throwable ignored) {
            }

        byte[] query = packet.dport == DNS_PORT ? packet.getUdpPayload() : null;
        String queryName = query == null ? null : Dns.getQuestion(query);
        boolean dns = queryName != null;
        String domain = dns ? queryName : database.getDNS(this, packet.daddr);
        int networkType = getNetworkType();

        String listId = null;
        AppLog.BlockedReason reason = AppLog.BlockedReason.None;
        if (appRule == null)
            reason = AppLog.BlockedReason.errorLoadingAppRule;
        else if (packet.version == 6 && !Settings.isIPv6(this))
            reason = AppLog.BlockedReason.ipv6NotAllowed;
        else if (networkType == NETWORK_ROAMING && !appRule.roaming)
            reason = AppLog.BlockedReason.noRoamingRule;
        else if (networkType == NETWORK_MOBILE && !appRule.mobile)
            reason = AppLog.BlockedReason.noMobileRule;
        else if (networkType == NETWORK_WIFI && !appRule.wifi)
            reason = AppLog.BlockedReason.noWifiRule;
        else {
            listId = database.getFilterListId(this, domain, dns ? null : packet.daddr, true);
            // A whitelisted domain is on a list but allowed.
            if (FilterList.ID_WHITELIST.equals(listId))
                listId = null;
            if (listId != null)
                reason = AppLog.BlockedReason.onFilterList.setFilterListId(listId);
        }
        packet.allowed = reason == AppLog.BlockedReason.None;

        // Blocked packets are dropped; a query for a listed name is answered as not existing.
        if (dns) {
            if (reason == AppLog.BlockedReason.onFilterList)
                write(out, packet.createUdpReply(Dns.getBlockedAnswer(query)));
            else if (packet.allowed)
                forwardDns(packet, query, queryName, out);
        } else if (packet.allowed)
            TrafficForwarder.forward(this, packet);

        // A connection is logged once, at its first packet (TCP SYN); an allowed query is not, the
        // connection that follows it is.
        boolean log = dns ? !packet.allowed : packet.protocol != Packet.PROTOCOL_TCP || packet.syn;
        if (log)
            database.insertLog(this, packet, domain, reason, networkType,
                    appRule == null || appRule.log, appRule != null && appRule.notify,
                    reason == AppLog.BlockedReason.onFilterList, listId);
    }

    /**
     * Sends the query from a protected socket (outside the VPN) to the DNS server, stores the A /
     * AAAA records of the answer and writes the answer back into the interface.
     */
    private void forwardDns(final Packet packet, final byte[] query, final String queryName, final FileOutputStream out) {
        final List<InetAddress> servers = new ArrayList<>(privateDnsServers);
        dnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (servers.isEmpty())
                        servers.add(InetAddress.getByName(packet.daddr));
                } catch (IOException exception) {
                    return;
                }

                for (InetAddress server : servers)
                    try (DatagramSocket socket = new DatagramSocket()) {
                        protect(socket);
                        socket.setSoTimeout(DNS_TIMEOUT);
                        socket.send(new DatagramPacket(query, query.length, server, DNS_PORT));
                        byte[] buffer = new byte[4096];
                        DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                        socket.receive(response);
                        byte[] answer = Arrays.copyOf(buffer, response.getLength());

                        for (ResourceRecord record : Dns.getRecords(queryName, answer))
                            Database.get(BlackHoleService.this).insertDNS(BlackHoleService.this, record);
                        write(out, packet.createUdpReply(answer));
                        return;
                    } catch (IOException exception) {
                        Log.w(TAG, "DNS " + server + ": " + exception);
                    }
            }
        });
    }

    private static void write(FileOutputStream out, byte[] packet) {
        synchronized (out) {
            try {
                out.write(packet);
            } catch (IOException exception) {
                Log.w(TAG, "write: " + exception);
            }
        }
    }

    /**
     * Reads packets from the interface until it is closed or the thread is interrupted.
     */
    private class PacketLoop implements Runnable {
        private final ParcelFileDescriptor descriptor;

        private PacketLoop(ParcelFileDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public void run() {
            FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
            FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor());
            byte[] buffer = new byte[32767];
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    int length = in.read(buffer);
                    if (length < 0) break;
                    Packet packet = Packet.parse(buffer, length);
                    if (packet != null)
                        try {
                            handle(packet, out);
                        } catch (Throwable throwable) {
                            Log.e(TAG, "packet " + packet, throwable);
                        }
                }
            } catch (IOException exception) {
                if (!Thread.currentThread().isInterrupted())
                    Log.w(TAG, "read: " + exception);
            }
        }
    }

    /**
     * The parts of a DNS message (RFC 1035) the service reads and writes.
     */
    private static class Dns {
        private static final int TYPE_A = 1;
        private static final int TYPE_AAAA = 28;

        /**
         * The name asked for by a standard query, or null when the data is no such query.
         */
        private static String getQuestion(byte[] message) {
            if (message.length < 12 || (message[2] & 0x80) != 0 || getShort(message, 4) < 1) return null;
            StringBuilder name = new StringBuilder();
            return readName(message, 12, name) < 0 || name.length() == 0 ? null : name.toString().toLowerCase();
        }

        /**
         * The query turned into an answer with no records and RCODE 3 (the name does not exist).
         */
        private static byte[] getBlockedAnswer(byte[] query) {
            int end = readName(query, 12, new StringBuilder()) + 4;
            byte[] answer = Arrays.copyOf(query, Math.min(end, query.length));
            answer[2] = (byte) (0x80 | (query[2] & 0x79)); // response, same opcode and RD
            answer[3] = (byte) 0x83; // recursion available, NXDOMAIN
            answer[4] = 0;
            answer[5] = 1;
            Arrays.fill(answer, 6, 12, (byte) 0);
            return answer;
        }

        /**
         * The A and AAAA records of an answer, each stored under the name that was asked for.
         */
        private static List<ResourceRecord> getRecords(String queryName, byte[] message) {
            List<ResourceRecord> records = new ArrayList<>();
            if (message.length < 12) return records;
            int questions = getShort(message, 4);
            int answers = getShort(message, 6);
            int offset = 12;
            for (int i = 0; i < questions && offset >= 0; i++) {
                offset = readName(message, offset, new StringBuilder());
                if (offset >= 0) offset += 4;
            }
            long now = System.currentTimeMillis();
            for (int i = 0; i < answers && offset >= 0; i++) {
                offset = readName(message, offset, new StringBuilder());
                if (offset < 0 || offset + 10 > message.length) break;
                int type = getShort(message, offset);
                int ttl = (getShort(message, offset + 4) << 16) | getShort(message, offset + 6);
                int length = getShort(message, offset + 8);
                offset += 10;
                if (offset + length > message.length) break;
                if ((type == TYPE_A && length == 4) || (type == TYPE_AAAA && length == 16))
                    try {
                        String address = InetAddress.getByAddress(Arrays.copyOfRange(message, offset, offset + length)).getHostAddress();
                        records.add(new ResourceRecord(queryName, address, now, ttl));
                    } catch (IOException ignored) {
                    }
                offset += length;
            }
            return records;
        }

        /**
         * Appends the (possibly compressed) name at offset and returns the offset after it, or -1
         * for a broken name.
         */
        private static int readName(byte[] message, int offset, StringBuilder name) {
            int end = -1;
            for (int jumps = 0; offset < message.length && jumps < 64; ) {
                int length = message[offset] & 0xff;
                if (length == 0) return end < 0 ? offset + 1 : end;
                if ((length & 0xc0) == 0xc0) {
                    if (offset + 1 >= message.length) return -1;
                    if (end < 0) end = offset + 2;
                    offset = ((length & 0x3f) << 8) | (message[offset + 1] & 0xff);
                    jumps++;
                } else {
                    if (offset + 1 + length > message.length) return -1;
                    if (name.length() > 0) name.append('.');
                    name.append(new String(message, offset + 1, length, java.nio.charset.StandardCharsets.US_ASCII));
                    offset += 1 + length;
                }
            }
            return -1;
        }

        private static int getShort(byte[] buffer, int offset) {
            return ((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff);
        }
    }

    /**
     * Receives what the manifest delivers: boot, the notification actions and the auto-protection
     * alarm.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // Protection comes back after a boot when it was on and the boot setting allows it.
                if (Settings.isBoot(context) && Settings.isVPNRunning(context))
                    JobBoot.schedule(context);
            } else if (ACTION_AUTO_PROTECTION.equals(action)) {
                start("Auto Protection", context);
            } else if (ACTION_DISABLE_FILTER.equals(action)) {
                // Turns the list notifications off.
                new TinyDB(context).putBoolean(Settings.SAVE_KEY_SHOW_LIST_NOT, false);
                NotificationManagerCompat.from(context).cancel(NOTIFICATION_FILTER_LIST);
            } else if (ACTION_DISABLE_WARN_MODE.equals(action)) {
                // Turns the app's access notifications (its notify flag) off.
                int uid = intent.getIntExtra(Extra.EXTRA_UID.toString(), -1);
                AppRule appRule = Database.getAppRule(context, uid);
                appRule.notify = false;
                Database.updateAppRule(context, appRule);
                NotificationManagerCompat.from(context).cancel(intent.getIntExtra(Extra.EXTRA_NOTIFICATION.toString(), uid + 10000));
            }
        }
    }
}
