/*
 * Carries the granted and requested p2 Versions and the FeatureAuthorization of a version mismatch
 * as public fields.
 */
package com.quaterio.license.exception;

import com.in2soft.licensemanager.v002.FeatureAuthorization;

import org.eclipse.equinox.p2.metadata.Version;

public class VersionMismatchException extends Exception {

	public Version grantedVersion;
	public Version requestedVersion;
	public FeatureAuthorization featureAuthorization;

	/**
	 * Sets no message, so getMessage() returns null.
	 */
	public VersionMismatchException(Version grantedVersion, Version requestedVersion, FeatureAuthorization featureAuthorization) {
		this.grantedVersion = grantedVersion;
		this.requestedVersion = requestedVersion;
		this.featureAuthorization = featureAuthorization;
	}
}
