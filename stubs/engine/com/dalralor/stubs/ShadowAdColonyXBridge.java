package com.dalralor.stubs;

import com.dalralor.AdColonyXBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for AdColonyXBridge's native callback (see {@link Engine}). */
@Implements(AdColonyXBridge.class)
public class ShadowAdColonyXBridge {
	@Implementation
	protected static boolean adColonyVideoAdResult(boolean shown) {
		return Engine.answerBoolean("adColonyVideoAdResult", shown);
	}
}
