/*
 * Checks that mywifi shows its defaults when nothing is saved, saves the three fields with a
 * toast, and refuses a non-numeric port.
 */
package com.example.remotett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyWifiTest {

	static String text(mywifi screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void savesTheServerAndBoardAddresses() {
		mywifi first = Robolectric.buildActivity(mywifi.class).setup().get();
		// These are the defaults used when the "IP" preferences hold no such keys; the test relies
		// on starting with empty preferences.
		assertEquals("203.0.113.10", text(first, R.id.ed_server_addr));
		assertEquals("8181", text(first, R.id.ed_port));
		assertEquals("255.255.255.255", text(first, R.id.ed_ap_ip));
		((EditText) first.findViewById(R.id.ed_server_addr)).setText("127.0.0.1");
		((EditText) first.findViewById(R.id.ed_port)).setText("9000");
		((EditText) first.findViewById(R.id.ed_ap_ip)).setText("127.0.0.2");
		first.findViewById(R.id.bt_wifi_set).performClick();
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());

		// A second instance reads the values back from the "IP" preferences, which shows the save
		// was committed.
		mywifi again = Robolectric.buildActivity(mywifi.class).setup().get();
		assertEquals("127.0.0.1", text(again, R.id.ed_server_addr));
		assertEquals("9000", text(again, R.id.ed_port));
		assertEquals("127.0.0.2", text(again, R.id.ed_ap_ip));
	}

	@Test
	public void refusesAPortThatIsNotANumber() {
		mywifi screen = Robolectric.buildActivity(mywifi.class).setup().get();
		((EditText) screen.findViewById(R.id.ed_server_addr)).setText("127.0.0.1");
		((EditText) screen.findViewById(R.id.ed_port)).setText("81a");
		// The port "81a" fails parsing, so the alert shows.
		screen.findViewById(R.id.bt_wifi_set).performClick();
		assertEquals("数据格式不对!", Wait.dialogMessage());
		SharedPreferences ip = screen.getSharedPreferences("IP", Context.MODE_PRIVATE);
		// Nothing is written even though the address was valid, because the check runs before any
		// key is saved.
		assertFalse(ip.contains("SERVERADDR"));
		assertFalse(ip.contains("PORT"));
	}
}
