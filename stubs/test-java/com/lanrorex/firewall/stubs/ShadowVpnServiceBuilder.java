package com.lanrorex.firewall.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN (stubs/, test class path only): a Robolectric shadow of VpnService.Builder. The real
 * builder hands its configuration to the system, which creates a TUN device; neither exists here
 * (its string methods also need Android's InetAddress.parseNumericAddress). This one records the
 * configuration (addresses, routes, DNS servers, apps left out), checks what the real one checks
 * (a known package, no loopback DNS server, consent given) and returns a StubVpnInterface.
 * Register it with @Config(shadows = ShadowVpnServiceBuilder.class).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static ShadowVpnServiceBuilder lastEstablished;
    private static StubVpnInterface lastInterface;

    @RealObject
    private VpnService.Builder realBuilder;

    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> disallowedApplications = new ArrayList<>();

    @Resetter
    public static void reset() {
        lastEstablished = null;
        lastInterface = null;
    }

    /**
     * The configuration of the last interface handed out, or null.
     */
    public static ShadowVpnServiceBuilder getLastEstablished() {
        return lastEstablished;
    }

    /**
     * The last interface handed out, or null.
     */
    public static StubVpnInterface getLastInterface() {
        return lastInterface;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        InetAddress server = InetAddress.getByName(address);
        if (server.isLoopbackAddress() || server.isAnyLocalAddress())
            throw new IllegalArgumentException("Bad address");
        dnsServers.add(server.getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    /**
     * Null without VPN consent (VpnService.prepare gives an intent), as on a device.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        lastInterface = new StubVpnInterface();
        lastEstablished = this;
        return lastInterface;
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public List<String> getRoutes() {
        return routes;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }

    public List<String> getDisallowedApplications() {
        return disallowedApplications;
    }
}
