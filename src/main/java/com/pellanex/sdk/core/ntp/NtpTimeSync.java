/*
 * Estimates how far the local clock is from a network time server and applies that difference on
 * request. syncTime starts a background thread that queries the servers over UDP in list order,
 * stops at the first that answers, and stores the result in timeOffset. getAdjustedTime adds that
 * offset to the system clock and can be called from any thread. Until a sync succeeds, or when the
 * measured difference is small, adjusted time equals system time.
 */
package com.pellanex.sdk.core.ntp;

import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.utils.SobLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

public class NtpTimeSync {
    
    private static final String TAG = "NtpTimeSync";

    private static final List<String> NTP_SERVERS = Arrays.asList(
            "ntp.ntsc.ac.cn",
            "ntp.aliyun.com",
            "ntp.tencent.com",
            "ntp.sjtu.edu.cn",
            "cn.ntp.org.cn"
    );

    private static final int TIMEOUT = 500;
    /**
     * Written by sync threads and read by getAdjustedTime; volatile so readers see the latest
     * value without locking.
     */
    private static volatile long timeOffset = 0;

    public static long getAdjustedTime() {
        if (timeOffset == 0) {
            SobLog.d(TAG,
                    "Time offset is 0. NTP sync might have failed. Using system time.");
        }

        return System.currentTimeMillis() + timeOffset;
    }

    public static void syncTime() {
        // The system property starburst.ntp.server (host or host:port) replaces the servers, for
        // runs and tests on this machine.
        String local = System.getProperty("starburst.ntp.server");
        // An empty property counts as unset, so the built-in list is used.
        List<String> servers = local == null || local.isEmpty() ? NTP_SERVERS : Arrays.asList(local);
        // Each call starts a new thread and returns at once; if every server fails, timeOffset
        // keeps its earlier value.
        new Thread(() -> {
            for (String serverHost : servers) {
                TaggedLogger.logWithTag("Trying to connect to NTP server: ", serverHost, TAG);

                DatagramSocket socket = null;
                try {
                    int colon = serverHost.lastIndexOf(':');
                    // The text after the last colon is the port, otherwise 123: "localhost:1123"
                    // gives host "localhost" and port 1123.
                    int port = colon > 0 ? Integer.parseInt(serverHost.substring(colon + 1)) : 123;
                    InetAddress serverAddress = InetAddress.getByName(colon > 0 ? serverHost.substring(0, colon) : serverHost);
                    socket = new DatagramSocket();
                    // receive gives up after TIMEOUT ms and the loop moves to the next server.
                    socket.setSoTimeout(TIMEOUT);

                    // Client request: LI = 0, version 3, mode 3 (client)
                    byte[] buf = new byte[48];
                    buf[0] = 0x1B;
                    DatagramPacket request = new DatagramPacket(buf, buf.length, serverAddress, port);
                    DatagramPacket response = new DatagramPacket(new byte[48], 48);

                    long requestTime = System.currentTimeMillis();
                    socket.send(request);
                    socket.receive(response);
                    System.currentTimeMillis();

                    // Seconds part of the server's transmit timestamp (since 1900)
                    byte[] responseBuffer = response.getData();
                    // Masking each byte with 0xFF reads bytes 40 to 43 as an unsigned big-endian
                    // 32-bit value.
                    long serverTransmitTime = (long) (responseBuffer[40] & 0xFF) << 24 | 
                                            (long) (responseBuffer[41] & 0xFF) << 16 | 
                                            (long) (responseBuffer[42] & 0xFF) << 8 | 
                                            (long) (responseBuffer[43] & 0xFF);
                    // Subtracting 2208988800 seconds moves from the 1900 epoch to the Unix epoch;
                    // a server at 1,700,000,020 Unix seconds with requestTime 1,700,000,000,000 ms
                    // gives 20,000.
                    long offset = (serverTransmitTime - 2208988800L) * 1000L - requestTime;

                    // Differences under ten seconds either way count as no drift: 3,000 or -9,999
                    // ms stores 0, while 20,000 is kept.
                    if (Math.abs(offset) < 10000) {
                        timeOffset = 0;
                        SobLog.d(TAG, "Time offset is within 10 seconds. Setting offset to 0.");
                    } else {
                        timeOffset = offset;
                    }

                    SobLog.d(TAG,
                            "Successfully synced time with server: " + serverHost +
                                    ". Time offset: " + timeOffset + " ms");
                    return; 

                } catch (SocketTimeoutException e) {
                    SobLog.e(TAG,
                            "Connection to NTP server " + serverHost + " timed out after " +
                                    TIMEOUT + " ms.");
                } catch (IOException e) {
                    SobLog.e(TAG,
                            "Failed to connect to NTP server: " + serverHost + ". Error: " +
                                    e.getMessage());
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }).start();
    }

}
