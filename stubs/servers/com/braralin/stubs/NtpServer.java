/*
 * Stand-in for the NTP time source at PlayerActivity.ntpURL: answers SNTP requests on 127.0.0.1,
 * UDP port 123, with this machine's clock, moved by an offset that a test may set.
 */
package com.braralin.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NtpServer {
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private final DatagramSocket socket;
    private volatile long offsetMillis;

    public NtpServer(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** How far the served time is from this machine's clock. */
    public void setOffsetMillis(long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[48];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                        socket.receive(request);
                        long now = System.currentTimeMillis() + offsetMillis;
                        byte[] reply = new byte[48];
                        reply[0] = (byte) ((buffer[0] & 0x38) | 4); // the client's version, mode 4: server
                        // The reply claims stratum 1 but leaves the reference ID, reference
                        // timestamp, root delay and root dispersion at zero, and it answers any
                        // datagram whatever its mode. An SNTP server as the standard describes
                        // fills these fields and answers according to the request's mode.
                        reply[1] = 1; // stratum 1
                        System.arraycopy(buffer, 40, reply, 24, 8); // originate = the client's transmit time
                        writeTimeStamp(reply, 32, now);
                        writeTimeStamp(reply, 40, now);
                        socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    } catch (IOException e) {
                        if (!socket.isClosed()) e.printStackTrace();
                    }
                }
            }
        }, "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        socket.close();
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        long fraction = (time % 1000L) * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            seconds >>= 8;
        }
        for (int i = 7; i >= 4; i--) {
            buffer[offset + i] = (byte) fraction;
            fraction >>= 8;
        }
    }
}
