/*
 * Keyboard view that turns a long press on the mode-change key into a KEYCODE_OPTIONS event for
 * the listener; other long presses get the default handling.
 */
package soltedor.products.arabic.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class ArabicKeyboardView extends KeyboardView {
	static final int KEYCODE_OPTIONS = -100;
		
	public ArabicKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArabicKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean onLongPress(Keyboard.Key key) {
		// Only the key's first code is checked, and null is passed as the list of key codes.
		if (key.codes[0] == Keyboard.KEYCODE_MODE_CHANGE) {
			getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
			return true;
		} else {
			return super.onLongPress(key);
		}
	}
	
}
