/*
 * Both methods only record their call with Engine.
 */
package com.dalralor.stubs;

import com.dalralor.br.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Engine stand-in for MainActivity's native methods (see {@link Engine}). */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
	@Implementation
	protected void setActivityHandle() {
		Engine.record("setActivityHandle");
	}

	@Implementation
	protected void onInputDialogResult(boolean confirmed, String input) {
		Engine.record("onInputDialogResult", confirmed, input);
	}
}
