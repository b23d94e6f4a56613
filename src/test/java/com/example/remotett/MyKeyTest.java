/*
 * Checks that relay names typed on the mykey screen survive a reopening and appear on
 * RemoteControl's relay labels. The set button saves the names, and a fresh mykey reads them back,
 * showing a default name for any field left untouched.
 */
package com.example.remotett;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyKeyTest {

	@Test
	public void namesTheRelays() throws Exception {
		mykey keys = Robolectric.buildActivity(mykey.class).setup().get();
		((EditText) keys.findViewById(R.id.ed_key1)).setText("客厅灯");
		((EditText) keys.findViewById(R.id.ed_key24)).setText("水泵");
		keys.findViewById(R.id.bt_Set).performClick();
		Wait.confirm();

		mykey again = Robolectric.buildActivity(mykey.class).setup().get();
		assertEquals("客厅灯", ((EditText) again.findViewById(R.id.ed_key1)).getText().toString());
		// ed_key2 was never edited, so it keeps its default name.
		assertEquals("继电器2", ((EditText) again.findViewById(R.id.ed_key2)).getText().toString());
		assertEquals("水泵", ((EditText) again.findViewById(R.id.ed_key24)).getText().toString());

		// RemoteControl, with no server to reach, shows the names and can be left
		int closedPort;
		// Binding port 0 picks a free port, and closing it again leaves nothing listening there.
		// RemoteControl's connection is therefore refused, and the labels are checked without a
		// server.
		try (ServerSocket probe = new ServerSocket(0)) {
			closedPort = probe.getLocalPort();
		}
		RuntimeEnvironment.getApplication().getSharedPreferences("IP", Context.MODE_PRIVATE).edit()
				.putString("SERVERADDR", "127.0.0.1").putString("PORT", "" + closedPort).commit();
		ActivityController<RemoteControl> remote = Robolectric.buildActivity(RemoteControl.class).setup();
		assertEquals("客厅灯", ((TextView) remote.get().findViewById(R.id.tx_relay1)).getText().toString());
		assertEquals("继电器2", ((TextView) remote.get().findViewById(R.id.tx_relay2)).getText().toString());
		assertEquals("水泵", ((TextView) remote.get().findViewById(R.id.tx_relay24)).getText().toString());
		remote.destroy();
	}
}
