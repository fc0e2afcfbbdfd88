/*
 * Opens the free-text reader from the home dashboard and checks that the show button rewrites the
 * input box in place. Arabic text comes back changed and right-aligned, Latin letters and digits
 * come back unchanged and left-aligned, and an empty box stays empty.
 */
package soltedor.products.arabic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreeTextTest {

	@Test
	public void showTurnsTypedArabicIntoJoinedVisualText() {
		Activity home = Robolectric.buildActivity(MainActivity.class, HomeTest.launcherIntent(MainActivity.class)).setup().get();
		home.findViewById(R.id.home_free_text).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		Activity freeText = Robolectric.buildActivity(FreeTextReader.class, intent).setup().get();

		EditText input = (EditText) freeText.findViewById(R.id.inputText);
		input.setText("مرحبا بكم");
		freeText.findViewById(R.id.showBtn).performClick();
		// Compared exactly, so any change to how the app converts Arabic text shows up here.
		assertEquals("\ufee2\ufedc\ufe91 \ufe8e\ufe92\ufea3\ufeae\ufee3", input.getText().toString());
		// Only the horizontal bits are compared, so any vertical gravity from the layout does not
		// affect the check.
		assertEquals(Gravity.RIGHT, input.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		input.setText("Hello 2");
		freeText.findViewById(R.id.showBtn).performClick();
		assertEquals("Hello 2", input.getText().toString());
		assertEquals(Gravity.LEFT, input.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		input.setText("");
		freeText.findViewById(R.id.showBtn).performClick();
		// Empty input: show leaves the box empty and the screen keeps running.
		assertEquals("", input.getText().toString());
	}
}
