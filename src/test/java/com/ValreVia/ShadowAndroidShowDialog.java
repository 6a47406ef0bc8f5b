/*
 * Registered for Activity, this shadow routes every showDialog(id, args) call through a reflector
 * bound to the real activity. Dialogs are then created and prepared in the device's order.
 */
package com.ValreVia;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test-side fix of the host, not app code: Robolectric's activity shadow calls onPrepareDialog
 * before the dialog has its views, and only when the dialog is first made, while Android creates
 * the dialog first and prepares it on every show. This shadow lets Android's own showDialog run.
 */
@Implements(Activity.class)
public class ShadowAndroidShowDialog extends ShadowActivity {
	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// The @Direct method reaches Activity's real code and skips this shadow, so the call does
		// not come back into this method.
		return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
	}
}
