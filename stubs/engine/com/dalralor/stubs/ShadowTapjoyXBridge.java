/*
 * All three methods only record their arguments.
 */
package com.dalralor.stubs;

import com.dalralor.TapjoyXBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for TapjoyXBridge's native methods (see {@link Engine}). */
@Implements(TapjoyXBridge.class)
public class ShadowTapjoyXBridge {
	@Implementation
	protected static void getTapjoyPointNative() {
		Engine.record("getTapjoyPointNative");
	}

	@Implementation
	protected static void acg(String currencyName, int pointTotal) {
		Engine.record("acg", currencyName, pointTotal);
	}

	@Implementation
	protected static void setTapjoyPointRunningNative(boolean running) {
		Engine.record("setTapjoyPointRunningNative", running);
	}
}
