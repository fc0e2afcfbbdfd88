package soltedor.products.arabic;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test stand-in for the host's managed dialogs, registered in robolectric.properties. As Android
 * does, a new dialog is created (its content view installed) before onPrepareDialog, and
 * onPrepareDialog runs before every show; Robolectric's own shadow does neither.
 */
@Implements(Activity.class)
public class DialogHost extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
					ClassParameter.from(int.class, id));
			if (dialog == null)
				return false;
			ReflectionHelpers.callInstanceMethod(Dialog.class, dialog, "dispatchOnCreate",
					ClassParameter.from(Bundle.class, null));
			dialogs.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
		dialog.show();
		return true;
	}
}
