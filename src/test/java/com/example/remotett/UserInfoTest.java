/*
 * Robolectric tests of how the UserInfo screen saves its user list to userinfo.txt and loads it
 * back. Each test types a list into one activity and clicks save, then builds a second activity
 * whose setup reads the file into its text field. The second test uses a list long enough that the
 * screen must read the file more than once.
 */
package com.example.remotett;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

	@Test
	public void savesTheUsersAndShowsThemAgain() throws Exception {
		UserInfo first = Robolectric.buildActivity(UserInfo.class).setup().get();
		((EditText) first.findViewById(R.id.userinfo_editText)).setText("ab#Tom,cd#Ann");
		first.findViewById(R.id.saveButton).performClick();
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());

		byte[] file = Files.readAllBytes(first.getFileStreamPath("userinfo.txt").toPath());
		// the length, high byte first, then the text
		assertArrayEquals(new byte[] { 0, 13 }, Arrays.copyOf(file, 2));
		// The text follows the two length bytes as US-ASCII, and its 13 characters match the
		// length bytes 0 and 13.
		assertEquals("ab#Tom,cd#Ann", new String(file, 2, file.length - 2, StandardCharsets.US_ASCII));

		// A fresh activity reads userinfo.txt during setup, so its field starts with the list the
		// first one saved.
		UserInfo again = Robolectric.buildActivity(UserInfo.class).setup().get();
		EditText text = (EditText) again.findViewById(R.id.userinfo_editText);
		assertEquals("ab#Tom,cd#Ann", text.getText().toString());
		again.findViewById(R.id.initButton).performClick();
		assertEquals("", text.getText().toString());
	}

	@Test
	public void showsUsersLongerThanOneRead() {
		StringBuilder users = new StringBuilder();
		// 1715 appends of the seven-character piece give 12005 characters, so both length bytes
		// are used (46 × 256 + 229).
		while (users.length() < 12000) {
			users.append("ab#Tom,");
		}
		UserInfo first = Robolectric.buildActivity(UserInfo.class).setup().get();
		((EditText) first.findViewById(R.id.userinfo_editText)).setText(users);
		first.findViewById(R.id.saveButton).performClick();

		UserInfo again = Robolectric.buildActivity(UserInfo.class).setup().get();
		assertEquals(users.toString(), ((EditText) again.findViewById(R.id.userinfo_editText)).getText().toString());
	}
}
