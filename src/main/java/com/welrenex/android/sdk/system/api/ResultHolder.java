/*
 * Mutable boolean box, false until set, that LockscreenCheckTask fills after finishing.
 */
package com.welrenex.android.sdk.system.api;

public class ResultHolder {
	private boolean value = false;

	public void setValue(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}
}
