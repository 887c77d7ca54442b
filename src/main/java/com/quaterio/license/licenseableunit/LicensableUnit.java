package com.quaterio.license.licenseableunit;

import java.util.Objects;

/**
 * A licensable unit given by its id and version. Two units with the same id and version are equal.
 */
public class LicensableUnit implements ILicensableUnit {

	private final String id;
	private final String version;

	public LicensableUnit(String id, String version) {
		this.id = id;
		this.version = version;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LicensableUnit)) {
			return false;
		}
		LicensableUnit other = (LicensableUnit) obj;
		return Objects.equals(id, other.id) && Objects.equals(version, other.version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, version);
	}

	@Override
	public String toString() {
		return id + " " + version;
	}
}
