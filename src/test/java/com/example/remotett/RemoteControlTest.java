/*
 * Plays the message server on a loopback ServerSocket whose port is written into the "IP"
 * preferences before each test, so RemoteControl connects to it. Each exchange is one JSON object
 * per line. checkIn accepts the connection, reads the checkin built from LOCALID and LOCALPWD,
 * answers checkinok, then expects an isOL query for "D" plus REMOTEID. A test must call open or
 * checkIn before it uses in or out.
 */
package com.example.remotett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The test plays the message server, and the board behind it, on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	ServerSocket server;
	Socket client;
	BufferedReader in;
	Writer out;
	ActivityController<RemoteControl> controller;
	RemoteControl remote;

	@Before
	public void serve() throws Exception {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		RuntimeEnvironment.getApplication().getSharedPreferences("IP", Context.MODE_PRIVATE).edit()
				.putString("SERVERADDR", "127.0.0.1").putString("PORT", "" + server.getLocalPort())
				.putString("LOCALID", "7169").putString("LOCALPWD", "secret").putString("REMOTEID", "7168")
				.commit();
	}

	@After
	public void close() throws Exception {
		// Some tests destroy the screen themselves, so only a live one is destroyed here.
		if (!controller.get().isDestroyed()) {
			controller.destroy();
		}
		server.close();
	}

	/** Opens the screen, takes its connection and answers its checkin. */
	void open() throws Exception {
		controller = Robolectric.buildActivity(RemoteControl.class).setup();
		remote = controller.get();
		checkIn();
	}

	void checkIn() throws Exception {
		client = server.accept();
		client.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
		assertEquals("{\"M\":\"checkin\",\"ID\":\"7169\",\"K\":\"secret\"}", in.readLine());
		answer("{\"M\":\"checkinok\",\"ID\":\"7169\"}");
		assertEquals("{\"M\":\"isOL\",\"ID\":\"D7168\"}", in.readLine());
		Wait.until(() -> text(R.id.tx_state).equals("已连接"));
	}

	void answer(String line) throws Exception {
		// Each line ends with CRLF and is flushed at once, since OutputStreamWriter holds written
		// text in its buffer.
		out.write(line + "\r\n");
		out.flush();
	}

	String text(int id) {
		return ((TextView) remote.findViewById(id)).getText().toString();
	}

	/**
	 * n = 0 selects the cl box; 1 to 24 look up cb_relay1 to cb_relay24 by resource name.
	 */
	CompoundButton relay(int n) {
		return (CompoundButton) remote.findViewById(n == 0 ? R.id.cb_cl
				: remote.getResources().getIdentifier("cb_relay" + n, "id", remote.getPackageName()));
	}

	@Test
	public void switchesTheBoardsRelays() throws Exception {
		open();
		assertEquals(View.INVISIBLE, remote.findViewById(R.id.bt_send3).getVisibility());
		// An isOL result of "1" for the board makes the screen send an aa02 say and show the
		// online label.
		answer("{\"M\":\"isOL\",\"R\":{\"D7168\":\"1\"}}");
		assertEquals("{\"M\":\"say\",\"ID\":\"D7168\",\"C\":\"aa02\"}", in.readLine());
		Wait.until(() -> text(R.id.tx_online).equals("设备在线"));

		// a say too short to hold the state is passed over
		answer("{\"M\":\"say\",\"ID\":\"D7168\",\"C\":\"aa02\"}");
		// relays 1-8, 9-16, 17-24, then cl
		answer("{\"M\":\"say\",\"ID\":\"D7168\",\"C\":\"aa0281422401\"}");
		// After aa02, the state bytes 81, 42 and 24 cover relays 1-8, 9-16 and 17-24, lowest bit
		// first, and 01 sets cl. So 0x81 turns on relays 1 and 8, 0x42 relays 10 and 15, and 0x24
		// relays 19 and 22.
		Wait.until(() -> relay(0).isChecked());
		int[] state = { 0x81, 0x42, 0x24 };
		for (int n = 1; n <= 24; n++) {
			boolean on = (state[(n - 1) / 8] >> ((n - 1) % 8) & 1) != 0;
			assertEquals("relay " + n, on, relay(n).isChecked());
		}

		// Relay 24 is bit 7 of 0x24, so clicking it sends the whole state with aa01 and that byte
		// as A4. Clicking cl then sends the same state with its byte as 00.
		relay(24).performClick();
		assertEquals("{\"M\":\"say\",\"ID\":\"D7168\",\"C\":\"aa018142A401\"}", in.readLine());
		relay(0).performClick();
		assertEquals("{\"M\":\"say\",\"ID\":\"D7168\",\"C\":\"aa018142A400\"}", in.readLine());

		// Advancing the main looper by 20 s is enough for a beat line to go out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals("{\"M\":\"beat\"}", in.readLine());
	}

	@Test
	public void connectsOnceTheServerComesUp() throws Exception {
		// The port is released first so that the screen's first connection fails; the same port is
		// bound again later, and the screen must still check in.
		int port = server.getLocalPort();
		server.close();
		controller = Robolectric.buildActivity(RemoteControl.class).setup();
		remote = controller.get();
		Thread.sleep(500); // longer than the screen's reader waits before it looks for the connection
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		checkIn();
	}

	@Test
	public void connectsAgainWhenTheServerDropsTheConnection() throws Exception {
		open();
		// Closing the test's end plays the dropped connection; checkIn then accepts the screen's
		// new one.
		client.close();
		// the first heartbeat still goes out; the server's reset makes the second one fail
		for (int i = 0; i < 2; i++) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		}
		checkIn();
	}

	@Test
	public void stopsWhenTheScreenCloses() throws Exception {
		open();
		controller.destroy();
		// readLine returning null shows that the screen closed its end. The 20 s idle lets any
		// pending timers run before the 1 s accept must time out.
		assertNull(in.readLine());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		server.setSoTimeout(1000);
		try {
			server.accept();
			throw new AssertionError("the closed screen connected again");
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void neverShowsABoardThatIsNotOnline() throws Exception {
		open();
		// With "0", the screen must send no say within 1 s and must not show the online label.
		answer("{\"M\":\"isOL\",\"R\":{\"D7168\":\"0\"}}");
		client.setSoTimeout(1000);
		try {
			String line = in.readLine();
			throw new AssertionError("asked an offline board: " + line);
		} catch (SocketTimeoutException expected) {
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals("设备在线", text(R.id.tx_online));
	}

	@Test
	public void sendsTheRawBoxToTheBoard() throws Exception {
		// DEV "3" makes the raw box, its send button and ed_reccontent visible; by default
		// bt_send3 is invisible.
		RuntimeEnvironment.getApplication().getSharedPreferences("IP", Context.MODE_PRIVATE).edit()
				.putString("DEV", "3").commit();
		open();
		assertEquals(View.VISIBLE, remote.findViewById(R.id.ed_reccontent).getVisibility());
		EditText box = (EditText) remote.findViewById(R.id.ed_input3);
		assertEquals(View.VISIBLE, box.getVisibility());

		remote.findViewById(R.id.bt_send3).performClick();
		assertEquals("请先输入要发送的内容", ShadowToast.getTextOfLatestToast());
		box.setText("aa03ff");
		remote.findViewById(R.id.bt_send3).performClick();
		// the empty box sent nothing: the next line is the text
		assertEquals("{\"M\":\"say\",\"ID\":\"D7168\",\"C\":\"aa03ff\"}", in.readLine());
		assertTrue(client.isConnected());
	}
}
