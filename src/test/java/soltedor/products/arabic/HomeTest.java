/*
 * Checks the home dashboard: each button starts its own screen, and the keyboard reminder dialog
 * shows at launch until its checkbox is ticked, then stays away on the next launch. launcherIntent
 * builds the start intent from the manifest, so other tests open screens the same way the launcher
 * does.
 */
package soltedor.products.arabic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** The app's start: the given activity, picked by name from the manifest's launcher entries. */
	static Intent launcherIntent(Class<?> activity) {
		// setPackage limits the query to this app's launcher entries.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("soltedor.products.arabic");
		// Matches the class among the entries, so a class with no launcher entry fails with a
		// clear message instead of being started anyway.
		for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0))
			if (entry.activityInfo.name.equals(activity.getName()))
				return main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
		throw new AssertionError(activity.getName() + " has no launcher entry");
	}

	@Test
	public void dashboardButtonsOpenTheirScreens() {
		Activity home = Robolectric.buildActivity(MainActivity.class, launcherIntent(MainActivity.class)).setup().get();
		int[] buttons = { R.id.home_all_smss, R.id.home_free_text, R.id.home_rss, R.id.home_twitter, R.id.home_facebook };
		Class<?>[] screens = { SMSReaderActivity.class, FreeTextReader.class, RSSHomeActivity.class,
				TwitterActivity.class, FacebookActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes each intent off the queue, so each pass of the loop
			// sees only the intent from its own button.
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void keyboardReminderShowsUntilTicked() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launcherIntent(MainActivity.class)).setup();
		// The reminder is shown during setup, so the latest dialog is that reminder.
		Dialog reminder = ShadowDialog.getLatestDialog();
		assertTrue(reminder.isShowing());
		((CheckBox) reminder.findViewById(R.id.enable_keyboard_notify_checkbox)).setChecked(true);
		reminder.dismiss();
		// The first launch is closed with the box ticked before the second launch starts.
		first.pause().stop().destroy();

		// reset drops the dialog from the first launch, so null afterwards means the second launch
		// showed no dialog.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class, launcherIntent(MainActivity.class)).setup();
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
