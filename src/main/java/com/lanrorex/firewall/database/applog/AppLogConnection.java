/*
 * Stores one connection attempt under an AppLog through appLogId, copying the destination address,
 * port, protocol, IP version and time from a Packet. getSocket formats the address and port, and
 * toString uses that socket string plus the time as a Date.
 */
package com.lanrorex.firewall.database.applog;

import androidx.annotation.NonNull;

import com.lanrorex.firewall.Packet;

import java.util.Date;

@SuppressWarnings("unused")
public class AppLogConnection {
    public long id;

    public long appLogId;
    public String ip;
    public long time;
    public int port;
    public int protocol;
    public int version;

    public AppLogConnection() {}

    public AppLogConnection(long appLogId, Packet pkt) {
        this.appLogId = appLogId;
        ip = pkt.daddr;
        time = pkt.time;
        port = pkt.dport;
        protocol = pkt.protocol;
        version = pkt.version;
    }

    public String getSocket() {
        if (this.version == 4) {
            return String.format("%s:%s", ip, port);
        } else {
            // IPv6 addresses are bracketed so the port stays distinguishable
            return String.format("[%s]:%s", ip, port);
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "ip=" + getSocket() +
                ", time=" + new Date(time);
    }
}
