/*
 * Clicks each of the five MainActivity buttons and checks that the intent it started names the
 * expected class and resolves through the package manager.
 */
package com.example.remotett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void eachButtonOpensItsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] buttons = { R.id.bt_remote, R.id.bt_list, R.id.bt_auth, R.id.bt_key, R.id.bt_smart };
		Class<?>[] screens = { RemoteControl.class, ListActivity.class, myauth.class, mykey.class, mysmart.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass of the loop sees
			// only the one its own click started.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// declared in the manifest, so the phone can open it
			assertNotNull(main.getPackageManager().resolveActivity(started, 0));
		}
	}
}
