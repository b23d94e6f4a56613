/*
 * Sends one fixed UDP query datagram to a single host on its own thread and never reads a reply.
 * The target is set at construction; run resolves it, sends the packet from an ephemeral local
 * port and closes the socket on each exit path.
 */
package com.example.remotett;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPThread extends Thread {
    public static final short NBUDPP = 137;
    private String target_ip = "";
    // NetBIOS name service query for the wildcard name "*"
    public static final byte[] NBREQ = {-126, 40, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 32, 67, 75, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 0, 0, 33, 0, 1};

    public UDPThread(String ip) {
        this.target_ip = ip;
    }

    @Override
    public synchronized void run() {
        // A null or empty target skips all network work, so the thread ends at once.
        if (this.target_ip != null && !this.target_ip.equals("")) {
            InetAddress mInetAddress = null;
            DatagramSocket mSock = null;
            try {
                try {
                    // A host name causes a DNS lookup here; if it fails, the UnknownHostException
                    // branch runs.
                    mInetAddress = InetAddress.getByName(this.target_ip);
                    DatagramPacket mQuery = new DatagramPacket(NBREQ, NBREQ.length, mInetAddress, NBUDPP);
                    mSock = new DatagramSocket();
                    mSock.setSoTimeout(200);
                    mSock.send(mQuery);
                    mSock.close();
                } catch (SocketException e) {
                    // Resolution and send errors are swallowed after closing the socket, so
                    // callers see no failure.
                    if (mSock != null) {
                        mSock.close();
                    }
                } catch (UnknownHostException e) {
                    if (mSock != null) {
                        mSock.close();
                    }
                } catch (IOException e) {
                    if (mSock != null) {
                        mSock.close();
                    }
                }
            } catch (Throwable th) {
                if (mSock != null) {
                    mSock.close();
                }
                // Other throwables, such as runtime exceptions, still propagate, but only after
                // the socket is closed.
                throw th;
            }
        }
    }
}
