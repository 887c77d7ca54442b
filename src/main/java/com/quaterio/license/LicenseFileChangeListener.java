/*
 * Callback invoked without arguments after LicenseManagerImpl re-evaluates bundle licenses.
 */
package com.quaterio.license;

public interface LicenseFileChangeListener {

	void licenseFileChanged();
}
