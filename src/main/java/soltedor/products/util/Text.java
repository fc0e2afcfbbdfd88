/*
 * Holds text and its gravity, left unless changed.
 */
package soltedor.products.util;

import android.view.Gravity;

public class Text {
	public String text;
	public int gravity = Gravity.LEFT;
}
