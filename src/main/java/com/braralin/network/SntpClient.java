/*
 * Gets the current time from an NTP server over UDP. requestTime sends one 48-byte client packet
 * stamped with the local clock and reads the reply into the same buffer. It then combines the
 * server's timestamps with the local send and receive times into a corrected time, kept in a field
 * for getNtpTime. The private helpers convert between Java milliseconds since 1970 and NTP's
 * 64-bit big-endian timestamps, which hold 32 bits of seconds since 1900 and 32 bits of binary
 * fraction.
 */
package com.braralin.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server (UDP port 123) for the time, in the simple form of RFC 4330: one client
 * request, the server's transmit time corrected by half the round trip.
 */
public class SntpClient {
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    /** Seconds from 1 January 1900 (NTP's epoch) to 1 January 1970. */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * Set only when a request succeeds, so it stays 0 before the first success and keeps the last
     * good value after a failed call.
     */
    private long ntpTime;

    /** Returns true when the server answered within the timeout; the time is then in getNtpTime(). */
    public boolean requestTime(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // The first byte is 0x1B: mode 3 in the low three bits, version 3 shifted into bits 3
            // to 5, and leap indicator 0.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
            long requestTime = System.currentTimeMillis();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            // The reply overwrites the request buffer, and the server copies the request's
            // transmit stamp into the originate field.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();

            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // Example: originate 1000, receive 1600, transmit 1610 and local response 1210 give
            // ((600) + (400)) / 2 = 500, so ntpTime = 1710.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            ntpTime = responseTime + clockOffset;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (socket != null) socket.close();
        }
    }

    /** The time the server gave, in milliseconds since 1970. */
    public long getNtpTime() {
        return ntpTime;
    }

    /**
     * Masking each byte with 0xFFL stops negative bytes from sign-extending, so the result is
     * unsigned, 0 to 2^32-1.
     */
    private static long read32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        // Example: 1500 ms gives seconds 1 and fraction 500·2^32/1000 = 0x80000000, and
        // readTimeStamp turns that fraction back into 500 ms.
        long fraction = milliseconds * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) (seconds & 0xFF);
            seconds >>= 8;
        }
        for (int i = 7; i >= 4; i--) {
            buffer[offset + i] = (byte) (fraction & 0xFF);
            fraction >>= 8;
        }
    }
}
