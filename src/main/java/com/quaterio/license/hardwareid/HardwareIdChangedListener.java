/*
 * Callback that receives the new hardware id after the service's stored id changes.
 */
package com.quaterio.license.hardwareid;

public interface HardwareIdChangedListener {
	public void hardwareIdChanged(int newHardwareId);
}
