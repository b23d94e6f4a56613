package com.example.remotett;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test plays the board's configuration port, 127.0.0.1:83. */
@RunWith(RobolectricTestRunner.class)
public class MyAuthTest {

	DatagramSocket board;

	@Before
	public void listen() throws Exception {
		board = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 83));
		board.setSoTimeout(30000);
		RuntimeEnvironment.getApplication().getSharedPreferences("IP", Context.MODE_PRIVATE).edit()
				.putString("APIP", "127.0.0.1").commit();
	}

	@After
	public void close() {
		board.close();
	}

	DatagramPacket receive() throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[200], 200);
		board.receive(packet);
		return packet;
	}

	static byte[] data(DatagramPacket packet) {
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	static String text(myauth screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the screen while a thread of the test plays a board with id 1C0001: the screen waits only 1 s for
	 * the answer to its query, and opening a screen can take longer than that.
	 */
	myauth openAnswered() throws Exception {
		CompletableFuture<byte[]> query = CompletableFuture.supplyAsync(() -> {
			try {
				DatagramPacket packet = receive();
				byte[] answer = new byte[41];
				answer[0] = 0x1C;
				answer[2] = 0x01;
				System.arraycopy("7168".getBytes(), 0, answer, 4, 4);
				System.arraycopy("123456789".getBytes(), 0, answer, 12, 9);
				System.arraycopy("7169".getBytes(), 0, answer, 24, 4);
				System.arraycopy("987654321".getBytes(), 0, answer, 32, 9);
				board.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				return data(packet);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		});
		myauth auth = Robolectric.buildActivity(myauth.class).setup().get();
		assertArrayEquals(new byte[] { (byte) 0xF3 }, query.get());
		Wait.until(() -> text(auth, R.id.tx_state).equals("设备ID:1C0001 未授权"));
		return auth;
	}

	@Test
	public void queriesAndConfiguresTheBoard() throws Exception {
		myauth auth = openAnswered();
		assertEquals("7168", text(auth, R.id.ed_auth_remoteid));
		assertEquals("123456789", text(auth, R.id.ed_auth_remotepwd));
		assertEquals("7169", text(auth, R.id.ed_auth_localid));
		assertEquals("987654321", text(auth, R.id.ed_auth_localpwd));

		((EditText) auth.findViewById(R.id.ed_auth_pwd)).setText("A1B2C3");
		((CheckBox) auth.findViewById(R.id.cb_dhcp_enable)).setChecked(true);
		((Spinner) auth.findViewById(R.id.sp_dev)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		auth.findViewById(R.id.bt_auth_set).performClick();
		Wait.confirm();

		DatagramPacket set = receive();
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(new byte[] { (byte) 0xF2, 3, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, 4 });
		expected.write("7168\t123456789\u00047169\t987654321".getBytes());
		expected.write(new byte[] { 1, 3, (byte) 0x90 });
		assertArrayEquals(expected.toByteArray(), data(set));
		board.send(new DatagramPacket(new byte[] { 1 }, 1, set.getSocketAddress()));
		assertEquals("设置成功!", Wait.result());

		SharedPreferences ip = auth.getSharedPreferences("IP", Context.MODE_PRIVATE);
		assertEquals("A1B2C3", ip.getString("AUTHPWD", null));
		assertEquals("7168", ip.getString("REMOTEID", null));
		assertEquals("987654321", ip.getString("LOCALPWD", null));
		assertEquals("1", ip.getString("DHCP", null));
		assertEquals("0", ip.getString("PASS", null));
		assertEquals("3", ip.getString("DEV", null));

		// reopened with no board answering: the saved values
		myauth again = Robolectric.buildActivity(myauth.class).setup().get();
		Wait.until(() -> text(again, R.id.tx_state).equals("未连接"));
		assertEquals("A1B2C3", text(again, R.id.ed_auth_pwd));
		assertEquals("7169", text(again, R.id.ed_auth_localid));
		assertTrue(((CheckBox) again.findViewById(R.id.cb_dhcp_enable)).isChecked());
		assertEquals(3, ((Spinner) again.findViewById(R.id.sp_dev)).getSelectedItemPosition());
	}

	@Test
	public void refusesAnAuthCodeOfOddLength() throws Exception {
		myauth auth = openAnswered();
		EditText code = (EditText) auth.findViewById(R.id.ed_auth_pwd);
		code.setText("A1B2C");
		auth.findViewById(R.id.bt_auth_set).performClick();
		Wait.confirm();
		assertEquals("数据格式不对!", Wait.result());
		// nothing went out, and the next try can open its port
		code.setText("A1B2C3");
		auth.findViewById(R.id.bt_auth_set).performClick();
		Wait.confirm();
		assertArrayEquals(new byte[] { (byte) 0xF2, 3, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3 },
				Arrays.copyOf(data(receive()), 5));
	}

	@Test
	public void reportsFailureWhenTheBoardDoesNotAnswerTheSetting() throws Exception {
		myauth auth = openAnswered();
		((EditText) auth.findViewById(R.id.ed_auth_pwd)).setText("");
		auth.findViewById(R.id.bt_auth_set).performClick();
		Wait.confirm();
		byte[] set = data(receive());
		// an empty field goes as length 1, value 0
		assertArrayEquals(new byte[] { (byte) 0xF2, 1, 0, 4 }, Arrays.copyOf(set, 4));
		assertEquals("设置失败!", Wait.result());
	}
}
