package com.quaterio.license.hardwareid;

import com.quaterio.license.DynamicLicenseService;

public interface HardwareIdService extends DynamicLicenseService {

	/**
	 * Get the hardware code of the current system.
	 * 
	 * @return the hardware ID.
	 */
	public abstract int getHardwareId();

	/**
	 * Listeners hear only about changes after they are added; the current value is not replayed to
	 * them.
	 */
	public abstract void addHardwareIdChangedListener(
			HardwareIdChangedListener hardwareIdChangedListener);

}
