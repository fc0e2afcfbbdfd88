/*
 * An input method that builds its three layouts up front and shows the Arabic one. onKey commits
 * each ordinary key's code as one character to the current input connection and handles delete and
 * Enter. It also swaps layouts: mode change toggles between Arabic and the first symbols page,
 * shift flips only between the two symbols pages, and the options key opens the system's input
 * method picker. onText commits whole strings from keys that carry text.
 */
package soltedor.products.arabic.keyboard;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import soltedor.products.arabic.R;

/**
 * The bundled Arabic input method: the Arabic letters, with two pages of digits and symbols.
 */
public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
	private ArabicKeyboardView inputView;
	private Keyboard arabicKeyboard;
	private Keyboard symbolsKeyboard;
	private Keyboard symbolsShiftedKeyboard;

	@Override
	public void onInitializeInterface() {
		// The framework calls onInitializeInterface before onCreateInputView, so the layouts are
		// ready when the view is inflated and given arabicKeyboard.
		arabicKeyboard = new Keyboard(this, R.xml.arabic_qwerty);
		symbolsKeyboard = new Keyboard(this, R.xml.symbols);
		symbolsShiftedKeyboard = new Keyboard(this, R.xml.symbols_shift);
	}

	@Override
	public View onCreateInputView() {
		inputView = (ArabicKeyboardView) getLayoutInflater().inflate(R.layout.input, null);
		inputView.setOnKeyboardActionListener(this);
		inputView.setKeyboard(arabicKeyboard);
		return inputView;
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		InputConnection ic = getCurrentInputConnection();
		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			if (ic != null)
				ic.deleteSurroundingText(1, 0);
		} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
			// From either symbols page the mode key goes back to Arabic, because only the Arabic
			// layout maps to symbolsKeyboard here.
			inputView.setKeyboard(inputView.getKeyboard() == arabicKeyboard ? symbolsKeyboard : arabicKeyboard);
		} else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
			Keyboard current = inputView.getKeyboard();
			// Shift on the Arabic layout does nothing, since no shifted Arabic page exists.
			if (current == symbolsKeyboard)
				inputView.setKeyboard(symbolsShiftedKeyboard);
			else if (current == symbolsShiftedKeyboard)
				inputView.setKeyboard(symbolsKeyboard);
		} else if (primaryCode == ArabicKeyboardView.KEYCODE_OPTIONS) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
		} else if (primaryCode == '\n') {
			// sendKeyChar turns '\n' into an Enter key event, so the editor can act on it as a key
			// press rather than get a bare newline.
			sendKeyChar('\n');
		} else if (ic != null) {
			// Every other code is committed as the one character it names, with the cursor after
			// it; with no input connection the key is dropped.
			ic.commitText(String.valueOf((char) primaryCode), 1);
		}
	}

	@Override
	public void onText(CharSequence text) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
			ic.commitText(text, 1);
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}
}
