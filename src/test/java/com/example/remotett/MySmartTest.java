/*
 * Plays the board on loopback port 83, with APIP pointed there, and opens a fresh mysmart before
 * each test. set clicks the button, calls Wait.confirm and returns the first datagram received,
 * whose bytes the tests compare exactly.
 */
package com.example.remotett;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test plays the board's configuration port, 127.0.0.1:83. */
@RunWith(RobolectricTestRunner.class)
public class MySmartTest {

	DatagramSocket board;
	mysmart smart;

	@Before
	public void open() throws Exception {
		board = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 83));
		// A test waits 5 s for a packet; the refusal test cuts this to 300 ms because it expects
		// none.
		board.setSoTimeout(5000);
		RuntimeEnvironment.getApplication().getSharedPreferences("IP", Context.MODE_PRIVATE).edit()
				.putString("APIP", "127.0.0.1").commit();
		smart = Robolectric.buildActivity(mysmart.class).setup().get();
	}

	@After
	public void close() {
		board.close();
	}

	void temperatures(String up, String down) {
		((EditText) smart.findViewById(R.id.ed_up_temp)).setText(up);
		((EditText) smart.findViewById(R.id.ed_down_temp)).setText(down);
	}

	DatagramPacket set() throws Exception {
		smart.findViewById(R.id.bt_smart_set).performClick();
		Wait.confirm();
		DatagramPacket packet = new DatagramPacket(new byte[200], 200);
		board.receive(packet);
		return packet;
	}

	@Test
	public void setsTheTemperatureRule() throws Exception {
		temperatures("30", "18");
		TimePicker start = (TimePicker) smart.findViewById(R.id.tm_start);
		start.setHour(21);
		start.setMinute(30);
		TimePicker end = (TimePicker) smart.findViewById(R.id.tm_end);
		end.setHour(6);
		end.setMinute(15);
		((CheckBox) smart.findViewById(R.id.cb_smart_enable)).setChecked(true);

		DatagramPacket packet = set();
		// Each temperature's two digits become one byte's two hex digits, so "30" is 0x30 and "18"
		// is 0x18; hour and minute go as plain numbers, so 21:30 is 21, 30. The last byte is the
		// low byte of the sum of the ten before it: 244+1+48+1+24+21+30+6+15+1 = 391, and 391 −
		// 256 = 135 = 0x87.
		byte[] expected = { (byte) 0xF4, 1, 0x30, 1, 0x18, 21, 30, 6, 15, 1, (byte) 0x87 };
		assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
		// Answering the single byte 1 to the sender's address makes the screen report success.
		board.send(new DatagramPacket(new byte[] { 1 }, 1, packet.getSocketAddress()));
		assertEquals("设置成功!", Wait.result());

		mysmart again = Robolectric.buildActivity(mysmart.class).setup().get();
		assertEquals("30", ((EditText) again.findViewById(R.id.ed_up_temp)).getText().toString());
		assertEquals("18", ((EditText) again.findViewById(R.id.ed_down_temp)).getText().toString());
		TimePicker startAgain = (TimePicker) again.findViewById(R.id.tm_start);
		assertEquals(21, startAgain.getHour());
		assertEquals(30, startAgain.getMinute());
		assertEquals(6, ((TimePicker) again.findViewById(R.id.tm_end)).getHour());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_smart_enable)).isChecked());
	}

	@Test
	public void sendsTheCodesExampleAndReportsNoAnswer() throws Exception {
		((CheckBox) smart.findViewById(R.id.cb_smart_enable)).setChecked(true);
		DatagramPacket packet = set();
		// With only the enable box checked, the screen sends its starting values: 28 and 25 as
		// 0x28 and 0x25, 20:00 as 0x14, 0x00, and 02:00 as 0x02, 0x00. The last byte is again the
		// low byte of the sum, 346 − 256 = 90 = 0x5A.
		byte[] example = { (byte) 0xF4, 0x01, 0x28, 0x01, 0x25, 0x14, 0x00, 0x02, 0x00, 0x01, 0x5A };
		assertArrayEquals(example, Arrays.copyOf(packet.getData(), packet.getLength()));
		assertEquals("设置失败!", Wait.result());
	}

	@Test
	public void refusesATemperatureThatIsNotTwoDigits() throws Exception {
		board.setSoTimeout(300);
		// A one-digit value and a value with a letter are each refused with the format alert, and
		// nothing may arrive within 300 ms.
		String[][] wrong = { { "5", "25" }, { "28", "2a" } };
		for (String[] temperatures : wrong) {
			temperatures(temperatures[0], temperatures[1]);
			smart.findViewById(R.id.bt_smart_set).performClick();
			Wait.confirm();
			assertEquals("数据格式不对!", Wait.result());
			try {
				board.receive(new DatagramPacket(new byte[200], 200));
				throw new AssertionError("sent " + Arrays.toString(temperatures));
			} catch (SocketTimeoutException expected) {
			}
		}
		// Refused settings also leave the SMART preferences empty.
		assertTrue(smart.getSharedPreferences("SMART", Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
