package com.lanrorex.firewall;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * One IP packet read from the VPN interface. parse fills the header fields; the service then sets
 * uid (the app that owns the connection) and allowed (its decision). The logs (AppLog,
 * AppLogConnection) read uid, version, protocol, daddr, dport, time and allowed.
 */
@SuppressWarnings("unused")
public class Packet {
    public static final int PROTOCOL_TCP = 6;
    public static final int PROTOCOL_UDP = 17;

    public long time;
    public int version;
    public int protocol;
    public String saddr;
    public int sport;
    public String daddr;
    public int dport;
    /**
     * -1 until the owner is known, and when it can't be found.
     */
    public int uid = -1;
    public boolean allowed;
    /**
     * A TCP SYN without ACK: the first packet of a new connection.
     */
    public boolean syn;
    /**
     * The packet as read, and where the transport header starts in it (-1 for a later fragment,
     * which carries no ports).
     */
    public byte[] data;
    public int transportOffset = -1;

    /**
     * Reads the IPv4 or IPv6 header and, for TCP and UDP, the ports. Returns null for anything
     * that is not a complete IP header.
     */
    public static Packet parse(byte[] buffer, int length) {
        if (length < 20) return null;
        Packet packet = new Packet();
        packet.time = System.currentTimeMillis();
        packet.version = (buffer[0] >> 4) & 0x0f;
        packet.data = Arrays.copyOf(buffer, length);

        int offset;
        if (packet.version == 4) {
            packet.protocol = buffer[9] & 0xff;
            packet.saddr = address(buffer, 12, 4);
            packet.daddr = address(buffer, 16, 4);
            // Only the first fragment holds the transport header.
            offset = (getShort(buffer, 6) & 0x1fff) == 0 ? (buffer[0] & 0x0f) * 4 : -1;
        } else if (packet.version == 6 && length >= 40) {
            packet.saddr = address(buffer, 8, 16);
            packet.daddr = address(buffer, 24, 16);
            int next = buffer[6] & 0xff;
            offset = 40;
            // Hop-by-hop, routing, fragment and destination options headers sit before TCP / UDP.
            while ((next == 0 || next == 43 || next == 44 || next == 60) && offset >= 0 && offset + 8 <= length) {
                int following = buffer[offset] & 0xff;
                if (next == 44)
                    offset = (getShort(buffer, offset + 2) & 0xfff8) == 0 ? offset + 8 : -1;
                else
                    offset += ((buffer[offset + 1] & 0xff) + 1) * 8;
                next = following;
            }
            packet.protocol = next;
        } else
            return null;

        if ((packet.protocol == PROTOCOL_TCP || packet.protocol == PROTOCOL_UDP) && offset >= 0 && offset + 8 <= length) {
            packet.transportOffset = offset;
            packet.sport = getShort(buffer, offset);
            packet.dport = getShort(buffer, offset + 2);
            if (packet.protocol == PROTOCOL_TCP && offset + 14 <= length)
                packet.syn = (buffer[offset + 13] & 0x12) == 0x02;
        }
        return packet;
    }

    /**
     * The data a UDP packet carries (for example a DNS query), or null for anything else.
     */
    public byte[] getUdpPayload() {
        if (protocol != PROTOCOL_UDP || transportOffset < 0) return null;
        int end = Math.min(transportOffset + getShort(data, transportOffset + 4), data.length);
        if (end < transportOffset + 8) return null;
        return Arrays.copyOfRange(data, transportOffset + 8, end);
    }

    /**
     * A UDP packet from this packet's destination back to its source, carrying payload: the
     * answer to a DNS query, written back into the VPN interface.
     */
    public byte[] createUdpReply(byte[] payload) {
        int headerLength = version == 4 ? 20 : 40;
        int udpLength = 8 + payload.length;
        byte[] reply = new byte[headerLength + udpLength];
        int addressLength;
        if (version == 4) {
            reply[0] = 0x45;
            putShort(reply, 2, reply.length);
            putShort(reply, 6, 0x4000); // don't fragment
            reply[8] = 64;
            reply[9] = PROTOCOL_UDP;
            System.arraycopy(data, 16, reply, 12, 4);
            System.arraycopy(data, 12, reply, 16, 4);
            putShort(reply, 10, ~sum(reply, 0, 20, 0) & 0xffff);
            addressLength = 4;
        } else {
            reply[0] = 0x60;
            putShort(reply, 4, udpLength);
            reply[6] = PROTOCOL_UDP;
            reply[7] = 64;
            System.arraycopy(data, 24, reply, 8, 16);
            System.arraycopy(data, 8, reply, 24, 16);
            addressLength = 16;
        }
        putShort(reply, headerLength, dport);
        putShort(reply, headerLength + 2, sport);
        putShort(reply, headerLength + 4, udpLength);
        System.arraycopy(payload, 0, reply, headerLength + 8, payload.length);

        // The UDP checksum covers a pseudo header of both addresses, the protocol and the length.
        int pseudo = sum(reply, headerLength - 2 * addressLength, 2 * addressLength, PROTOCOL_UDP + udpLength);
        int checksum = ~sum(reply, headerLength, udpLength, pseudo) & 0xffff;
        putShort(reply, headerLength + 6, checksum == 0 ? 0xffff : checksum);
        return reply;
    }

    private static String address(byte[] buffer, int offset, int length) {
        try {
            return InetAddress.getByAddress(Arrays.copyOfRange(buffer, offset, offset + length)).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    private static int getShort(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff);
    }

    private static void putShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }

    /**
     * Ones' complement sum of 16-bit words, folded to 16 bits.
     */
    private static int sum(byte[] buffer, int offset, int length, int initial) {
        long sum = initial;
        for (int i = 0; i < length; i += 2)
            sum += ((buffer[offset + i] & 0xff) << 8) | (i + 1 < length ? buffer[offset + i + 1] & 0xff : 0);
        while ((sum >> 16) != 0)
            sum = (sum & 0xffff) + (sum >> 16);
        return (int) sum;
    }

    @Override
    @NonNull
    public String toString() {
        return "uid=" + uid +
                ", v" + version +
                ", protocol=" + protocol +
                ", " + saddr + ":" + sport +
                " -> " + daddr + ":" + dport +
                ", allowed=" + allowed;
    }
}
