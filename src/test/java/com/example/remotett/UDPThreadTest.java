package com.example.remotett;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The test plays the host's NetBIOS name service, 127.0.0.1:137. */
public class UDPThreadTest {

	@Test
	public void sendsTheNetbiosWildcardQuery() throws Exception {
		try (DatagramSocket host = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 137))) {
			host.setSoTimeout(5000);
			new UDPThread("127.0.0.1").start();
			DatagramPacket query = new DatagramPacket(new byte[100], 100);
			host.receive(query);
			byte[] data = query.getData();
			// The 50 bytes are a 12-byte header, a length byte, the 32-byte name and its end byte,
			// a 2-byte type and a 2-byte class: 12+1+32+1+2+2 = 50.
			assertEquals(50, query.getLength());
			assertEquals(1, data[5]);   // one question
			assertEquals(32, data[12]); // "*" encoded: "CK" then 30 "A"
			assertEquals("CK" + "A".repeat(30), new String(data, 13, 32, StandardCharsets.US_ASCII));
			assertEquals(0x21, data[47]); // NBSTAT
			assertEquals(1, data[49]);    // class IN
		}
	}

	@Test
	public void sendsNothingWithoutAnAddress() throws Exception {
		try (DatagramSocket host = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 137))) {
			host.setSoTimeout(300);
			for (String ip : new String[] { null, "" }) {
				UDPThread thread = new UDPThread(ip);
				thread.start();
				// join waits for each thread to finish, so the 300 ms receive afterwards covers
				// everything they could have sent.
				thread.join();
			}
			try {
				host.receive(new DatagramPacket(new byte[100], 100));
				throw new AssertionError("sent a query");
			} catch (SocketTimeoutException expected) {
			}
		}
	}
}
