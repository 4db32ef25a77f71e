package com.lanrorex.firewall.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN (stubs/, test class path only): a small working DNS server on this machine, so that no
 * run or test asks a DNS server on the internet. A test stores a custom private DNS server with
 * this server's address through the app's own setting (Servers screen / "user_dns_new"), and the
 * service forwards queries here. It answers A and AAAA queries for the names given to add with one
 * record each (TTL 300), NXDOMAIN for other names, and remembers the names asked for.
 *
 * DNS has no port in the app's setting: the server listens on port 53 of the given address, which
 * needs root or CAP_NET_BIND_SERVICE (as on these machines and in .ci/run); 127.0.0.53 is taken
 * by systemd-resolved on some machines, so pick another loopback address such as 127.0.0.2.
 */
public class LocalDnsServer implements AutoCloseable {
    private final DatagramSocket socket;
    private final Map<String, List<InetAddress>> records = new HashMap<>();
    private final List<String> queries = new ArrayList<>();
    private final Thread thread;

    public LocalDnsServer(String address) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 53));
        thread = new Thread(this::serve, "LocalDnsServer");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized LocalDnsServer add(String name, String address) throws IOException {
        records.computeIfAbsent(name.toLowerCase(), key -> new ArrayList<>()).add(InetAddress.getByName(address));
        return this;
    }

    /**
     * The names asked for so far, in order.
     */
    public synchronized List<String> getQueries() {
        return new ArrayList<>(queries);
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed())
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                byte[] answer = answer(Arrays.copyOf(buffer, request.getLength()));
                if (answer != null)
                    socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException ignored) {
            }
    }

    /**
     * The question copied back with one answer per known address of the asked type (pointing to
     * the name at offset 12), or NXDOMAIN for an unknown name.
     */
    private synchronized byte[] answer(byte[] query) {
        if (query.length < 12) return null;
        StringBuilder name = new StringBuilder();
        int offset = 12;
        while (offset < query.length && query[offset] != 0) {
            int length = query[offset] & 0xff;
            if (offset + 1 + length > query.length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, offset + 1, length));
            offset += 1 + length;
        }
        int end = offset + 5;
        if (end > query.length) return null;
        int type = ((query[offset + 1] & 0xff) << 8) | (query[offset + 2] & 0xff);
        queries.add(name.toString().toLowerCase());

        List<InetAddress> known = records.get(name.toString().toLowerCase());
        List<byte[]> rdata = new ArrayList<>();
        if (known != null)
            for (InetAddress address : known)
                if ((type == 1 && address.getAddress().length == 4) || (type == 28 && address.getAddress().length == 16))
                    rdata.add(address.getAddress());

        int size = end;
        for (byte[] data : rdata) size += 12 + data.length;
        byte[] answer = Arrays.copyOf(query, size);
        answer[2] = (byte) (0x80 | (query[2] & 0x79));
        answer[3] = (byte) (known == null ? 0x83 : 0x80);
        answer[4] = 0;
        answer[5] = 1;
        answer[6] = (byte) (rdata.size() >> 8);
        answer[7] = (byte) rdata.size();
        Arrays.fill(answer, 8, 12, (byte) 0);
        int position = end;
        for (byte[] data : rdata) {
            byte[] record = {(byte) 0xc0, 12, 0, (byte) type, 0, 1, 0, 0, 1, 44, 0, (byte) data.length};
            System.arraycopy(record, 0, answer, position, 12);
            System.arraycopy(data, 0, answer, position + 12, data.length);
            position += 12 + data.length;
        }
        return answer;
    }
}
