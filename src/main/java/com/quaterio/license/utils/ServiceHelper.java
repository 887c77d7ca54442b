/*
 * Static shortcuts that fetch each licensing service from LicenseManager.INSTANCE by its interface
 * type. Only the license service lookup passes a caller-supplied id, and the others pass null.
 * Each method returns whatever the manager returns.
 */
package com.quaterio.license.utils;

import com.quaterio.license.LicenseManager;
import com.quaterio.license.decryption.DecryptionService;
import com.quaterio.license.floatinglicense.FloatingLicenseService;
import com.quaterio.license.hardwareid.HardwareIdService;
import com.quaterio.license.licenseableunit.LicensableUnitProvider;
import com.quaterio.license.licenseservice.LicenseService;
import com.quaterio.license.storage.LicenseStorageService;
import com.quaterio.license.timing.TimeTrackerService;
import com.quaterio.license.verification.SystemVerificationService;
import com.quaterio.license.versioning.VersioningService;

/**
 * ServiceHelper is a helper for providing services.
 * It retrieves the services from the license manager.
 */
public class ServiceHelper {
	
	/**
	 * The id selects one of possibly several LicenseService registrations, and it is passed
	 * unchanged to the manager.
	 */
	public static LicenseService getLicenseService(String id) {
		return LicenseManager.INSTANCE.getService(LicenseService.class, id);
	}
	
	public static LicensableUnitProvider getLicensableUnitProvider()
	{
		return LicenseManager.INSTANCE.getService(LicensableUnitProvider.class, null);
	}
	
	public static HardwareIdService getHardwareIdProvider()
	{
		return LicenseManager.INSTANCE.getService(HardwareIdService.class, null);
	}
	
	public static VersioningService getVersionFormatService()
	{
		return LicenseManager.INSTANCE.getService(VersioningService.class, null);
	}
	
	/**
	 * Returns the time tracker as registered. Callers still have to start it before the periodic
	 * backward-time checks run.
	 */
	public static TimeTrackerService getTimeTrackerService()
	{
		return LicenseManager.INSTANCE.getService(TimeTrackerService.class, null);
	}

	public static LicenseStorageService getLicenseStorageService() {
		return LicenseManager.INSTANCE.getService(LicenseStorageService.class, null);
	}

	public static DecryptionService getDecryptionService() {
		return LicenseManager.INSTANCE.getService(DecryptionService.class, null);
	}

	public static FloatingLicenseService getFloatingLicenseService() {
		return LicenseManager.INSTANCE.getService(FloatingLicenseService.class, null);
	}

	public static SystemVerificationService getSystemVerificationService() {
		return LicenseManager.INSTANCE.getService(SystemVerificationService.class, null);
	}

}
