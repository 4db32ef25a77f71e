package com.lanrorex.firewall.service;

import android.content.Context;

import com.lanrorex.firewall.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN (stubs/, main build): where a userspace TCP/IP stack would relay the allowed traffic
 * other than DNS out of the VPN to the real network and the answers back. No served package gives
 * such a stack, and it would outgrow everything that calls it, so this stand-in only records the
 * packets that would have been relayed (tests read them) and opens no connection. Blocked packets
 * never get here. BlackHoleService answers DNS itself; that part is real.
 */
public final class TrafficForwarder {
    private static final int KEPT = 100;
    private static final List<Packet> forwarded = new ArrayList<>();

    private TrafficForwarder() {
    }

    public static synchronized void forward(Context context, Packet packet) {
        forwarded.add(packet);
        if (forwarded.size() > KEPT)
            forwarded.remove(0);
    }

    /**
     * The latest packets handed over, oldest first.
     */
    public static synchronized List<Packet> getForwarded() {
        return new ArrayList<>(forwarded);
    }

    public static synchronized void clear() {
        forwarded.clear();
    }
}
