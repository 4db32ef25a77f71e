package com.lanrorex.firewall.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;

/**
 * STAND-IN (stubs/, test class path only): the VPN interface (the TUN device) that
 * VpnService.Builder.establish() hands the service. No such device exists on these machines or
 * under Robolectric, so ShadowVpnServiceBuilder returns one of these instead.
 *
 * It is a pair of UDP sockets on the loopback address, connected to each other on ports the
 * system picks: the service reads and writes the file descriptor of one end, the test the other.
 * A connected UDP socket hands over one datagram per read and write, just as a TUN device hands
 * over one IP packet, so the service's packet loop runs unchanged. write puts an IP packet into
 * the interface (as if an app had sent it), read takes the next packet the service wrote back.
 *
 * Java gives no public way to a socket's FileDescriptor; it is read from the channel's private
 * "fd" field through sun.misc.Unsafe (module jdk.unsupported), which needs no JVM flag.
 */
public class StubVpnInterface extends ParcelFileDescriptor {
    private final DatagramChannel device;
    private final DatagramChannel peer;
    private final Selector selector;
    private final FileDescriptor descriptor;
    private volatile boolean closed = false;

    public StubVpnInterface() throws IOException {
        super((ParcelFileDescriptor) null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        device = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        peer = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        device.connect(peer.getLocalAddress());
        peer.connect(device.getLocalAddress());
        peer.configureBlocking(false);
        selector = Selector.open();
        peer.register(selector, SelectionKey.OP_READ);
        descriptor = (FileDescriptor) readField(device, "fd");
    }

    @Override
    public FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    @Override
    public int getFd() {
        return (Integer) readField(descriptor, "fd");
    }

    /**
     * Closes both ends. A blocked read on the service's end does not return when the socket is
     * closed, so a one-byte datagram (no IP packet) wakes it first.
     */
    @Override
    public synchronized void close() throws IOException {
        if (closed) return;
        closed = true;
        peer.write(ByteBuffer.wrap(new byte[1]));
        device.close();
        selector.close();
        peer.close();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Puts one IP packet into the interface, as if an app had sent it.
     */
    public void write(byte[] packet) throws IOException {
        peer.write(ByteBuffer.wrap(packet));
    }

    /**
     * The next packet the service wrote into the interface, or null when none came within the
     * time.
     */
    public byte[] read(long timeoutMillis) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!closed) {
                if (peer.read(buffer) > 0)
                    return Arrays.copyOf(buffer.array(), buffer.position());
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                selector.select(left);
                selector.selectedKeys().clear();
            }
        } catch (ClosedChannelException | ClosedSelectorException closedMeanwhile) {
            // closed while waiting
        }
        return null;
    }

    private static Object readField(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class).invoke(unsafe, field);
            String getter = field.getType() == int.class ? "getInt" : "getObject";
            return unsafe.getClass().getMethod(getter, Object.class, long.class).invoke(unsafe, object, offset);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("no " + name + " in " + object.getClass(), exception);
        }
    }
}
