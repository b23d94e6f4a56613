/*
 * Test helpers that advance Robolectric's paused main looper by hand. The dialog helpers read or
 * click whichever AlertDialog was shown last, and result builds on until and dialogMessage.
 */
package com.example.remotett;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the main looper, where the screens' threads post their results, until a condition holds. */
final class Wait {

	static void until(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 25 ms, about 10 seconds. Each round runs the tasks posted to the
		// main looper before the condition is checked again.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checking once more catches a condition that became true during the last idle.
		assertTrue("timed out", done.getAsBoolean());
	}

	static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The message of the dialog that followed the confirm dialog. */
	static String result() throws InterruptedException {
		until(() -> !dialogMessage().startsWith("请确认"));
		return dialogMessage();
	}

	static void confirm() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper, so its effects are visible when confirm
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
