package com.lanrorex.firewall.stubs;

import android.net.ConnectivityManager;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN (stubs/, test class path only): Robolectric's ConnectivityManager shadow plus
 * getConnectionOwnerUid. On a device the kernel's socket table tells the VPN app which app owns
 * a connection; here the packets are written by the test, so the test says which app (uid) owns
 * each source port with setOwner. Unknown ports give Process.INVALID_UID, as on a device.
 * Register it with @Config(shadows = ShadowConnectionOwner.class).
 */
@Implements(ConnectivityManager.class)
public class ShadowConnectionOwner extends ShadowConnectivityManager {
    private static final Map<String, Integer> owners = new HashMap<>();

    /**
     * Connections of this protocol (6 TCP, 17 UDP) from this local (source) port belong to uid.
     */
    public static synchronized void setOwner(int protocol, int localPort, int uid) {
        owners.put(protocol + ":" + localPort, uid);
    }

    @Resetter
    public static synchronized void resetOwners() {
        owners.clear();
    }

    @Implementation(minSdk = 29)
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        synchronized (ShadowConnectionOwner.class) {
            Integer uid = owners.get(protocol + ":" + local.getPort());
            return uid == null ? Process.INVALID_UID : uid;
        }
    }
}
