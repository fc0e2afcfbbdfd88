/*
 * Reorders mixed-direction text by bidirectional runs and reverses numbers embedded in
 * right-to-left text. It passes the joined runs through ArabicHandler.shabbek and returns the
 * result in a Text whose gravity is right when the base direction is right-to-left.
 */
package soltedor.products.util;

import android.view.Gravity;

import com.bigbluebrains.android.ArabicHandler;

import java.text.Bidi;
import java.util.regex.Pattern;

public class StringUtil {
	private static final Pattern NUMBER_PATTERN = Pattern
			.compile("[-+]?[0-9]*\\.?[0-9]+");
	private static final Pattern HINDI_NUMBERS = Pattern
			.compile("[-+]?[\u0660-\u0669]*\\.?[\u0660-\u0669]+");

	public static String reverseString(String str) {
		StringBuilder reverse = new StringBuilder();
		for (int i = str.length() - 1; i >= 0; i--) {
			reverse.append(str.charAt(i));
		}
		return reverse.toString();
	}

	public static Text adjustArabicText(String s) {
		StringBuilder reverse = new StringBuilder();
		// A null string is treated as empty, which gives empty text with left gravity.
		if (s == null)
			s = "";
		Bidi bidi = new Bidi(s, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		int basicLevel = bidi.getBaseLevel();

		int runsCount = bidi.getRunCount();
		String[] strings = new String[runsCount];

		for (int n = 0; n < runsCount; n++) {
			int startIndex = bidi.getRunStart(n);
			int endIndex = bidi.getRunLimit(n);
			int levelIndex = bidi.getRunLevel(n);
			String str1 = s.substring(startIndex, endIndex);
			// Even levels 2 and 4 are left-to-right runs nested in right-to-left text. For
			// example, the run "12.5" becomes the mark followed by "5.21", while Arabic-Indic
			// digits are reversed without the mark.
			if (levelIndex == 2 || levelIndex == 4) {
				if (NUMBER_PATTERN.matcher(str1).matches()) {
					// prefix with a right-to-left mark
					strings[n] = "\u200f" + reverseString(str1);
				} else if(HINDI_NUMBERS.matcher(str1).matches()) {
					strings[n] = reverseString(str1);
				} else {
					strings[n] = str1;
				}
			} else {
				strings[n] = str1;
			}
		}

		for (int n = 0; n < runsCount; n++) {
			reverse.append(strings[n]);
		}
		Text adjustText = new Text();
		adjustText.text = ArabicHandler.shabbek(reverse.toString());
		// The default direction was given, so the base level is 0 or 1; 1 equals
		// DIRECTION_RIGHT_TO_LEFT.
		if (basicLevel == Bidi.DIRECTION_RIGHT_TO_LEFT) {
			adjustText.gravity = Gravity.RIGHT;
		}
		return adjustText;
	}
}
