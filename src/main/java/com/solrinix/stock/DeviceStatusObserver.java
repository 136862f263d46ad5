/*
 * Callback that receives an error message and the object reporting it.
 */
package com.solrinix.stock;

public interface DeviceStatusObserver {
	void emitError(Object source, String msg);
}
