/*
 * Drives the SoftKeyboard input method under Robolectric. One test hands the service an EditText's
 * input connection, taps keys by code, and checks both the field's text and which keyboard page is
 * shown. The other reports this package's input method as enabled and checks that setting up
 * MainActivity shows no dialog. press looks the key up on the page shown now, so a code missing
 * from that page fails the test rather than being sent anyway.
 */
package soltedor.products.arabic.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

import soltedor.products.arabic.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {

	/** The host's picker: records that the keyboard asked for it (registered in robolectric.properties). */
	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager {
		/**
		 * Static, so it is reset to false before the long press that should set it.
		 */
		static boolean pickerShown;

		@Implementation
		protected void showInputMethodPicker() {
			pickerShown = true;
		}
	}

	private SoftKeyboard service;
	private ArabicKeyboardView view;

	/** A tap on the shown keyboard's key with this code. */
	private void press(int code) {
		Keyboard.Key key = key(view, code);
		if (key == null)
			throw new AssertionError("no key " + code + " on this keyboard");
		// Passes the key's own codes array, as a real tap would, so onKey sees the same codes as
		// on a device.
		service.onKey(code, key.codes);
	}

	private static Keyboard.Key key(ArabicKeyboardView view, int code) {
		for (Keyboard.Key key : view.getKeyboard().getKeys())
			if (key.codes[0] == code)
				return key;
		return null;
	}

	@Test
	public void typesArabicDeletesSwitchesPagesAndAsksForPicker() {
		Context context = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(SoftKeyboard.class).create().get();
		// The field's input connection goes to the service through its InputMethodImpl, so
		// committed letters, spaces and deletes land in this EditText's text.
		EditText field = new EditText(context);
		((InputMethodService.InputMethodImpl) service.onCreateInputMethodInterface())
				.startInput(field.onCreateInputConnection(new EditorInfo()), new EditorInfo());
		view = (ArabicKeyboardView) service.onCreateInputView();

		// Each character is used as a key code, so this only works while every letter key's first
		// code is that letter's char value.
		for (char c : "مرحبا".toCharArray())
			press(c);
		assertEquals("مرحبا", field.getText().toString());
		press(Keyboard.KEYCODE_DELETE);
		assertEquals("مرحب", field.getText().toString());
		press(' ');
		assertEquals("مرحب ", field.getText().toString());

		// The page objects are kept so that the assertSame checks below prove the very same
		// instances come back, not just equal-looking pages.
		Keyboard arabic = view.getKeyboard();
		press(Keyboard.KEYCODE_MODE_CHANGE);
		// The Arabic letter key is gone after the mode change, which shows the symbols page is up.
		assertNull(key(view, 'م'));
		press('1');
		press('2');
		assertEquals("مرحب 12", field.getText().toString());

		Keyboard symbols = view.getKeyboard();
		// Shift on the symbols page shows a page that has a euro key, and a second shift brings
		// back the same symbols instance.
		press(Keyboard.KEYCODE_SHIFT);
		assertTrue(key(view, '€') != null);
		press(Keyboard.KEYCODE_SHIFT);
		assertSame(symbols, view.getKeyboard());
		press(Keyboard.KEYCODE_MODE_CHANGE);
		assertSame(arabic, view.getKeyboard());

		PickerShadow.pickerShown = false;
		// onLongPress must report the long press as handled and must ask the InputMethodManager
		// for its picker, which PickerShadow records.
		assertTrue(view.onLongPress(key(view, Keyboard.KEYCODE_MODE_CHANGE)));
		assertTrue(PickerShadow.pickerShown);
	}

	@Test
	public void enabledKeyboardKeepsTheReminderAway() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Resolves this package's own input-method service and marks it enabled, so a null latest
		// dialog shows that setup put up no dialog at all.
		Intent ime = new Intent("android.view.InputMethod").setPackage(context.getPackageName());
		ResolveInfo service = context.getPackageManager().queryIntentServices(ime, PackageManager.GET_META_DATA).get(0);
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(context, service)));

		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
