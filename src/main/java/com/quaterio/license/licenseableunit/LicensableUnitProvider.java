package com.quaterio.license.licenseableunit;

import com.quaterio.license.Service;
import com.quaterio.license.exception.PlatformSetupException;

import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * An implementation of this interface is responsible
 * to compose a set of all jars/bundles/classes where the license manager
 * is included in and extract id & version into licensable unit objects.
 */
public interface LicensableUnitProvider extends Service {
	
	/**
	 * Get the list of jars/bundles/classes for the current app scope
	 * 
	 * @return a set of licensable units
	 * @throws PlatformSetupException 
	 */
	Set<ILicensableUnit> getLicensableUnits() throws PlatformSetupException;

	/**
	 * Get the list of jars/bundles/classes where given bundle is included in
	 * @param bundle the bundle to look for
	 * @return a set of licensable units
	 * @throws PlatformSetupException
	 */
	Set<ILicensableUnit> getLicensableUnits(Bundle bundle) throws PlatformSetupException;
	
}
