/*
 * Drives ListActivity through its real inputs: open saves a user list on the UserInfo screen
 * before starting the list, announce sends the board's UDP message to loopback port 5555, and
 * shown reads each row's name back through the adapter. close must free port 5555 so the next
 * test's screen can bind it.
 */
package com.example.remotett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

	ActivityController<ListActivity> controller;
	ListActivity list;

	void open(String users) {
		UserInfo info = Robolectric.buildActivity(UserInfo.class).setup().get();
		((EditText) info.findViewById(R.id.userinfo_editText)).setText(users);
		info.findViewById(R.id.saveButton).performClick();
		controller = Robolectric.buildActivity(ListActivity.class).setup();
		list = controller.get();
	}

	List<String> shown() {
		ListView view = (ListView) list.findViewById(R.id.listView1);
		ListAdapter adapter = view.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row view is built through getView, so the check sees the text as displayed.
			rows.add(((TextView) adapter.getView(i, null, view).findViewById(R.id.Textviewname)).getText().toString());
		}
		return rows;
	}

	static void send(String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 5555));
		}
	}

	/** Announces the ids as the board does, again and again, until the list shows the given rows. */
	void announce(String ids, String... rows) throws Exception {
		// The message is resent on every check, since the listener may not be bound when the first
		// one goes out. Each expected row is a regular expression, so a row's clock time is
		// matched by pattern.
		Wait.until(() -> {
			try {
				send("wifi" + ids + "#");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			List<String> now = shown();
			if (now.size() != rows.length) {
				return false;
			}
			for (int i = 0; i < rows.length; i++) {
				if (!now.get(i).matches(rows[i])) {
					return false;
				}
			}
			return true;
		});
	}

	@After
	public void close() throws Exception {
		if (!controller.get().isDestroyed()) {
			controller.destroy();
		}
		// waits until the listener has let go of the port
		for (int i = 0; i < 100; i++) {
			// A successful bind proves the port is free, and try-with-resources closes it at once.
			// Otherwise one datagram goes to the port and the loop waits 20 ms, for at most 100
			// tries, after which close returns without failing.
			try (DatagramSocket free = new DatagramSocket(5555)) {
				return;
			} catch (Exception busy) {
				send("bye");
				Thread.sleep(20);
			}
		}
	}

	@Test
	public void listsWhoIsAtHomeAndWhoIsNot() throws Exception {
		open("ab#Tom,cd#Ann,ef#Bob");
		// Names show lower-cased, followed by a space and an HH:MM:SS time; tx_time holds that
		// same pattern.
		String time = " \\d\\d:\\d\\d:\\d\\d";
		announce("ab,ef", "tom" + time, "bob" + time);
		assertTrue(((TextView) list.findViewById(R.id.tx_time)).getText().toString().matches(time));

		CheckBox offline = (CheckBox) list.findViewById(R.id.cb_offline);
		// Checked, the list shows all three users at once; after the next announcement it shows
		// only ann, the one id not announced.
		offline.setChecked(true);
		assertEquals(List.of("tom", "ann", "bob"), shown());
		announce("ab,ef", "ann");

		// The button lists all users while the box is checked; with the box unchecked it empties
		// both the list and tx_time.
		list.findViewById(R.id.Button).performClick();
		assertEquals(List.of("tom", "ann", "bob"), shown());
		offline.setChecked(false);
		list.findViewById(R.id.Button).performClick();
		assertEquals(List.of(), shown());
		assertEquals("", ((TextView) list.findViewById(R.id.tx_time)).getText().toString());
	}

	@Test
	public void letsGoOfItsPortWhenClosed() throws Exception {
		open("ab#Tom");
		announce("ab", "tom \\d\\d:\\d\\d:\\d\\d");
		Thread.sleep(100); // the listener binds the port again for the next announcement
		controller.destroy();
		Wait.until(() -> {
			try (DatagramSocket free = new DatagramSocket(5555)) {
				return true;
			} catch (Exception busy) {
				return false;
			}
		});
	}

	@Test
	public void readsFullWidthCommasAndLongUserLists() throws Exception {
		// Full-width commas separate the entries, and the text is cut to exactly 150 characters;
		// ann must still be found by id cd.
		StringBuilder users = new StringBuilder("ab#Tom，cd#Ann");
		while (users.length() < 150) {
			users.append("，xx#Someone");
		}
		users.setLength(150);
		open(users.toString());
		announce("cd", "ann \\d\\d:\\d\\d:\\d\\d");
	}

	@Test
	public void menuOpensItsScreens() {
		open("ab#Tom");
		int[] items = { R.id.menu_para_set, R.id.menu_ewm, R.id.menu_userinfo };
		Class<?>[] screens = { mywifi.class, MainActivity.class, UserInfo.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(list).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
