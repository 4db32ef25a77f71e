/*
 * Runs BlackHoleService against StubVpnInterface, writing hand-built IPv4 and IPv6 packets into
 * the tunnel and reading the replies it writes back. Each packet's source port is registered with
 * ShadowConnectionOwner as owned by UID, so the service can find the app rule. Decisions are
 * checked through AppLog rows, polled by logged because logging is asynchronous, and through
 * TrafficForwarder's record of forwarded packets. setUp installs the app, clears that record and
 * makes an unroamed Wi-Fi network active. Each test sets rules and settings before start, and
 * tearDown destroys the service.
 */
package com.lanrorex.firewall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TestSupport;
import com.lanrorex.firewall.TinyDB;
import com.lanrorex.firewall.activity.ActivityServers;
import com.lanrorex.firewall.activity.settings.Settings;
import com.lanrorex.firewall.database.Database;
import com.lanrorex.firewall.database.DatabaseChooser;
import com.lanrorex.firewall.database.applog.AppLog;
import com.lanrorex.firewall.database.apprule.AppRule;
import com.lanrorex.firewall.database.filterlist.FilterList;
import com.lanrorex.firewall.stubs.LocalDnsServer;
import com.lanrorex.firewall.stubs.ShadowConnectionOwner;
import com.lanrorex.firewall.stubs.ShadowProtectingVpnService;
import com.lanrorex.firewall.stubs.ShadowVpnServiceBuilder;
import com.lanrorex.firewall.stubs.StubVpnInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** IP packets written into the VPN interface stand-in: decided, answered (DNS), logged. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowProtectingVpnService.class, ShadowConnectionOwner.class})
public class PacketLoopTest {
    // The uid every built packet is attributed to.
    private static final int UID = 10100;
    // The app's source address inside the tunnel.
    private static final String APP = "10.1.10.1";
    // IP protocol number of TCP.
    private static final int TCP = 6;

    private Application app;
    private TinyDB tinyDB;
    private ServiceController<BlackHoleService> service;
    private StubVpnInterface tun;
    // Incremented for each packet built, so every packet has its own source port, which is also
    // the key the owner lookup uses.
    private int port = 40000;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = ApplicationProvider.getApplicationContext();
        tinyDB = new TinyDB(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowVpnService.setPrepareResult(null);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = UID;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(UID, info.packageName);
        // Emptied so that getForwarded().get(0) is the first packet this test forwarded.
        TrafficForwarder.clear();
        network(ConnectivityManager.TYPE_WIFI, false);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null)
            service.destroy();
    }

    private void start() {
        tinyDB.putBoolean(Settings.SAVE_KEY_VPN, true);
        service = Robolectric.buildService(BlackHoleService.class).create().startCommand(0, 1);
        // The stub interface the service opened; tests write packets into it and read replies from
        // it.
        tun = ShadowVpnServiceBuilder.getLastInterface();
    }

    private void network(int type, boolean roaming) {
        // Each test's network switches take effect on the next packet without restarting the
        // service.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    // Reads the UID's stored rule, changes its three flags and writes it back.
    private void rule(boolean wifi, boolean mobile, boolean notify) {
        AppRule rule = Database.getAppRule(app, UID);
        rule.wifi = wifi;
        rule.mobile = mobile;
        rule.notify = notify;
        Database.updateAppRule(app, rule);
    }

    private AppLog logged(String destination, int uid) throws InterruptedException {
        AppLog[] log = new AppLog[1];
        assertTrue("logged " + destination, TestSupport.idleUntil(() ->
                (log[0] = DatabaseChooser.getDatabase(app).appLogDao().getAppLog(destination, uid)) != null, 10000));
        return log[0];
    }

    /** An IPv4 or IPv6 packet from src to dst; the app (UID) owns its source port. */
    private byte[] ip(String src, String dst, int protocol, ByteBuffer transport) throws IOException {
        byte[] s = InetAddress.getByName(src).getAddress(), d = InetAddress.getByName(dst).getAddress();
        byte[] data = transport.array();
        ShadowConnectionOwner.setOwner(protocol, transport.getShort(0) & 0xffff, UID);
        ByteBuffer packet = ByteBuffer.allocate((s.length == 4 ? 20 : 40) + data.length);
        // IPv4 header of 20 bytes: 0x45 is version 4 with a five-word header, then total length, a
        // zero id and flags word, TTL 64, the protocol and a zero checksum.
        if (s.length == 4)
            packet.put((byte) 0x45).put((byte) 0).putShort((short) packet.capacity()).putInt(0)
                    .put((byte) 64).put((byte) protocol).putShort((short) 0);
        else
            packet.putInt(0x60000000).putShort((short) data.length).put((byte) protocol).put((byte) 64);
        return packet.put(s).put(d).put(data).array();
    }

    private byte[] tcpSyn(String src, String dst) throws IOException {
        // 20-byte TCP header: source port, destination port 443, sequence 1, acknowledgement 0,
        // 0x50 for a five-word header, flags 0x02 (SYN only), window 65535.
        ByteBuffer tcp = ByteBuffer.allocate(20).putShort((short) port++).putShort((short) 443)
                .putInt(1).putInt(0).put((byte) 0x50).put((byte) 0x02).putShort((short) 65535);
        return ip(src, dst, TCP, tcp);
    }

    private byte[] dnsQuery(String name) throws IOException {
        // UDP header 8, DNS header 12, the encoded name, then 4 for type and class. Encoding adds
        // one length byte per label and a final zero, so a name takes its length plus 2;
        // "tracker.example.com" (19) takes 21.
        ByteBuffer dns = ByteBuffer.allocate(8 + 12 + name.length() + 2 + 4);
        dns.putShort((short) port++).putShort((short) 53).putShort((short) dns.capacity()).putShort((short) 0);
        // Id 0x1234, flags 0x0100 (recursion desired), one question; the long zeroes the three
        // remaining counts, and its last 2 bytes are overwritten because the name starts at
        // position 20.
        dns.putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1).putLong(0).position(20);
        for (String label : name.split("\\."))
            dns.put((byte) label.length()).put(label.getBytes());
        // Type 1 (A) and class 1 (IN); the IP protocol below is 17, UDP.
        dns.put((byte) 0).putShort((short) 1).putShort((short) 1);
        // Sent to an unused address of this machine: the service answers in its place.
        return ip(APP, "127.0.45.250", 17, dns);
    }

    @Test
    public void appRuleOfTheCurrentNetworkBlocksAndLogs() throws Exception {
        // Blocks the app on both Wi-Fi and mobile, so each network yields its own reason.
        rule(false, false, false);
        start();

        // setUp made Wi-Fi active, so the reason is noWifiRule.
        tun.write(tcpSyn(APP, "203.0.113.1"));
        AppLog log = logged("203.0.113.1", UID);
        assertEquals(AppLog.BlockedReason.noWifiRule, log.blockedReason);
        assertFalse(log.enabled);

        network(ConnectivityManager.TYPE_MOBILE, false);
        tun.write(tcpSyn(APP, "203.0.113.2"));
        assertEquals(AppLog.BlockedReason.noMobileRule, logged("203.0.113.2", UID).blockedReason);
        assertEquals(1, logged("203.0.113.2", UID).networkType);

        // A roaming mobile network gets its own reason.
        network(ConnectivityManager.TYPE_MOBILE, true);
        tun.write(tcpSyn(APP, "203.0.113.3"));
        assertEquals(AppLog.BlockedReason.noRoamingRule, logged("203.0.113.3", UID).blockedReason);

        // A connection whose owner can't be found has no rule to decide it.
        byte[] unowned = tcpSyn(APP, "203.0.113.4");
        // Owners are cleared after building, so this packet has no owner; it is logged under uid
        // -1.
        ShadowConnectionOwner.resetOwners();
        tun.write(unowned);
        assertEquals(AppLog.BlockedReason.errorLoadingAppRule, logged("203.0.113.4", -1).blockedReason);

        assertTrue("blocked packets are dropped", TrafficForwarder.getForwarded().isEmpty());
    }

    @Test
    public void ipv6EntersTheVpnAndIsDecidedByTheSettingWithoutReload() throws Exception {
        // IPv6 switched off before start.
        tinyDB.putBoolean(Settings.SAVE_KEY_ENABLE_IPV6, false);
        start();
        // The ::/0 route is set regardless, so IPv6 still enters the tunnel and is decided inside
        // the loop.
        assertTrue(ShadowVpnServiceBuilder.getLastEstablished().getRoutes().contains("::/0"));
        tun.write(tcpSyn("fd00:1:fd00:1:fd00:1:fd00:1", "2001:db8::5"));
        // The destination is stored in expanded form, with zero groups written out.
        AppLog log = logged("2001:db8:0:0:0:0:0:5", UID);
        assertEquals(AppLog.BlockedReason.ipv6NotAllowed, log.blockedReason);
        assertTrue(TrafficForwarder.getForwarded().isEmpty());

        // Settings' switch only stores the value; the running loop reads it for the next packet.
        Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.mIPv6).performClick();
        tun.write(tcpSyn("fd00:1:fd00:1:fd00:1:fd00:1", "2001:db8::6"));
        log = logged("2001:db8:0:0:0:0:0:6", UID);
        assertEquals(AppLog.BlockedReason.None, log.blockedReason);
        assertEquals("2001:db8:0:0:0:0:0:6", TrafficForwarder.getForwarded().get(0).daddr);
        // The same interface object is still in use, so the VPN was not rebuilt.
        assertEquals("no reload", tun, ShadowVpnServiceBuilder.getLastInterface());
    }

    @Test
    public void queryForANameOnAnEnabledListIsAnsweredBlocked() throws Exception {
        TestSupport.setPaid(app);
        tinyDB.putBoolean(Settings.SAVE_KEY_SECURITY_LIST, true);
        DatabaseChooser.getDatabase(app).filterDao().insertList(new FilterList("2", "{\"en\":\"Malware\"}", "", 0, true, false));
        tinyDB.putHashSetString("2", new HashSet<>(Collections.singletonList("tracker.example.com")));
        start();
        // The filter domains load asynchronously; the query is only sent once the domain is
        // present.
        assertTrue(TestSupport.idleUntil(() -> Database.get(app).getFilterDomains().containsKey("tracker.example.com"), 10000));

        tun.write(dnsQuery("tracker.example.com"));
        byte[] reply = tun.read(10000);
        assertNotNull(reply);
        // The reply is IPv4, so 20 + 8 header bytes put the DNS id at offset 28 and it must echo
        // the query's 0x1234.
        assertEquals(0x1234, ByteBuffer.wrap(reply).getShort(28));
        // Byte 31 is the low flags byte, whose low four bits are the response code; 3 is NXDOMAIN.
        assertEquals("NXDOMAIN", 3, reply[31] & 0x0f);

        AppLog log = logged("tracker.example.com", UID);
        assertEquals(AppLog.BlockedReason.onFilterList, log.blockedReason);
        assertFalse(log.enabled);
    }

    private String dnsAddress;

    /** The local DNS server on a free loopback address of this machine, port 53. */
    private LocalDnsServer localDns() throws IOException {
        for (int host = 1; ; host++)
            try {
                dnsAddress = "127.0.45." + host;
                return new LocalDnsServer(dnsAddress);
            } catch (IOException taken) {
                if (host == 20) throw taken;
            }
    }

    @Test
    public void otherNamesAreAnsweredByTheDnsServerAndTheirConnectionsLoggedByName() throws Exception {
        try (LocalDnsServer dns = localDns()) {
            dns.add("shop.example.com", "198.51.100.7");
            // Makes the local server the user's chosen DNS, so unblocked queries go there.
            tinyDB.putObject(Settings.SAVE_KEY_USER_DNS, new ActivityServers.DNSItem(1, ActivityServers.DNSItem.Service.Custom,
                    "Local", "", new ActivityServers.DNSItem.Features[0], dnsAddress, ""));
            start();

            tun.write(dnsQuery("shop.example.com"));
            byte[] reply = tun.read(10000);
            assertNotNull(reply);
            // The query was passed on to the local server exactly once.
            assertEquals(Collections.singletonList("shop.example.com"), dns.getQueries());
            // Offset 28 + 6 is the answer count of the DNS header.
            assertEquals("one answer", 1, ByteBuffer.wrap(reply).getShort(34));
            // The reply's last 4 bytes are the A record's address.
            assertEquals("198.51.100.7", InetAddress.getByAddress(Arrays.copyOfRange(reply, reply.length - 4, reply.length)).getHostAddress());

            tun.write(tcpSyn(APP, "198.51.100.7"));
            // The connection to the answered address is logged under the queried name, not the
            // bare address.
            AppLog log = logged("shop.example.com", UID);
            assertEquals(AppLog.BlockedReason.None, log.blockedReason);
            assertTrue(log.enabled);
            assertEquals("198.51.100.7", TrafficForwarder.getForwarded().get(0).daddr);
        }
    }

    @Test
    public void appWithNotifyOnRaisesItsAccessNotification() throws Exception {
        // Wi-Fi blocked, mobile allowed, notify on; with Wi-Fi active the connection is blocked
        // and notified.
        rule(false, true, true);
        start();
        tun.write(tcpSyn(APP, "203.0.113.9"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The access notification id is the uid plus 10000, here 10100 + 10000 = 20100.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(manager).getNotification(UID + 10000) != null, 10000));
        Notification notification = shadowOf(manager).getNotification(UID + 10000);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("203.0.113.9"));

        // Its action turns the app's notifications off (the service's Receiver).
        notification.actions[0].actionIntent.send();
        // The action is delivered to the service's Receiver on the main looper, which must be
        // idled before the rule and the notification change.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Database.getAppRule(app, UID).notify);
        assertNull(shadowOf(manager).getNotification(UID + 10000));
    }
}
