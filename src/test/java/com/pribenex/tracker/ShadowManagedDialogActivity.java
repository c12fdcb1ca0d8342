package com.pribenex.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android prepares a managed dialog (onPrepareDialog) each time showDialog shows it; Robolectric's
 * ShadowActivity only when it creates it. The app's dialog wizards send their requests from
 * prepare, so this shadow prepares a dialog that already exists too, as Android does.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		}
		return super.showDialog(id, args);
	}
}
