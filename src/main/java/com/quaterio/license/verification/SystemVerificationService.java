/*
 * Adds two boolean checks, verifyNoVM and verifyBundleCerts, to the DynamicLicenseService
 * contract.
 */
package com.quaterio.license.verification;

import com.quaterio.license.DynamicLicenseService;

public interface SystemVerificationService extends DynamicLicenseService {
	public boolean verifyNoVM();
	public boolean verifyBundleCerts();
}
