/*
 * Reports one fixed licensable unit, whose id and version come from an OSGi bundle's symbolic name
 * and version or are passed in directly.
 */
package com.quaterio.license.licenseableunit;

import com.quaterio.license.exception.PlatformSetupException;

import java.util.Collections;
import java.util.Set;

import org.osgi.framework.Bundle;

public class StaticLicenseProvider implements LicensableUnitProvider {

	private String id;
	private String version;

	/**
	 * Keeps the bundle's version only in its string form.
	 */
	public StaticLicenseProvider(Bundle b) {
		this.id = b.getSymbolicName();
		this.version = b.getVersion().toString();
	}

	public StaticLicenseProvider(String id, String version) {
		this.id = id;
		this.version = version;
	}

	@Override
	public Set<ILicensableUnit> getLicensableUnits(Bundle b) throws PlatformSetupException {
		// Ignores the given bundle; each call wraps a new unit built from the current fields, so
		// setter changes appear in later calls.
		return Collections.singleton(new LicensableUnit(id, version));
	}

	@Override
	public Set<ILicensableUnit> getLicensableUnits() throws PlatformSetupException {
		return Collections.singleton(new LicensableUnit(id, version));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
