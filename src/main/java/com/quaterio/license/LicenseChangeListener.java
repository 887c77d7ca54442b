package com.quaterio.license;

import com.quaterio.license.licenseableunit.ILicensableUnit;

public interface LicenseChangeListener {

	public enum LicenseManagerState {
		/** Used on startup of license manager */
		LM_STARTING,
		/** Used as default or if the license manager detects a time progress */
		LM_RUNNING, 
		/** This state should not exist for a longer period, only for a short moment of the license manager stops */
		LM_STOPPING,
		/** Detected an inconsistent state, tried to recover */
		LM_INCONSISTENT,
		/** System clock drifted into the future, continue validity check */
		LM_NEGATIVE_TIME_PROGRESS
	}

	void licenseStateChanged(ILicensableUnit licensableUnit, int state, LicenseManagerState managerState);
}
