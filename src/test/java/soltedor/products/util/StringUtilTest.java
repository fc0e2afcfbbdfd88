/*
 * Checks StringUtil.adjustArabicText, which returns a Text with shaped text in visual order and
 * the gravity to show it with. Lines whose first letter is Arabic are right-aligned, and
 * Latin-first lines are left-aligned. Each line is ordered by its own first letter.
 */
package soltedor.products.util;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

	private static void assertAdjusted(String input, String text, int gravity) {
		Text adjusted = StringUtil.adjustArabicText(input);
		assertEquals(text, adjusted.text);
		assertEquals(gravity, adjusted.gravity);
	}

	@Test
	public void arabicIsJoinedWithLamAlefAndReversed() {
		assertAdjusted("سلام", "\ufee1\ufefc\ufeb3", Gravity.RIGHT);
	}

	@Test
	public void latinComesBackUnchanged() {
		assertAdjusted("Hello, world 42", "Hello, world 42", Gravity.LEFT);
	}

	@Test
	public void digitsInArabicKeepTheirOrderLeftOfTheWord() {
		// The digits end up ahead of the U+200F mark and the reversed word, keeping their own
		// order.
		assertAdjusted("مرحبا 123", "123\u200f \ufe8e\ufe92\ufea3\ufeae\ufee3", Gravity.RIGHT);
	}

	@Test
	public void eachLineIsOrderedByItsOwnFirstLetter() {
		assertAdjusted("Hello مرحبا\nمرحبا Hello",
				"Hello \ufe8e\ufe92\ufea3\ufeae\ufee3\nHello \ufe8e\ufe92\ufea3\ufeae\ufee3", Gravity.LEFT);
	}

	@Test
	public void arabicInsideLatinLineKeepsTrailingSpaceInPlace() {
		assertAdjusted("I said مرحبا to you", "I said \ufe8e\ufe92\ufea3\ufeae\ufee3 to you", Gravity.LEFT);
	}

	@Test
	public void emptyAndNullGiveEmptyLeftText() {
		assertAdjusted("", "", Gravity.LEFT);
		// Null gives an empty string, not null.
		assertAdjusted(null, "", Gravity.LEFT);
	}
}
