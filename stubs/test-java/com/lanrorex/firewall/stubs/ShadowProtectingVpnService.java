package com.lanrorex.firewall.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * STAND-IN (stubs/, test class path only): Robolectric's VpnService shadow plus protect for UDP
 * sockets and raw descriptors. The real ones ask the system to keep a socket out of the VPN
 * (through Android-only libcore calls missing on the JVM); here there is no VPN routing, so every
 * socket already goes straight out and protect only says yes. prepare and
 * ShadowVpnService.setPrepareResult work as in Robolectric's shadow.
 * Register it with @Config(shadows = ShadowProtectingVpnService.class).
 */
@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {

    @Implementation
    protected static Intent prepare(Context context) {
        return ShadowVpnService.prepare(context);
    }

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }

    @Implementation
    protected boolean protect(Socket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
