package com.quaterio.license.versioning;

import com.quaterio.license.Service;

import org.eclipse.equinox.p2.metadata.Version;

/**
 * This service is responsible for parsing versions
 * <pre>
 * VERSION	::= MAJOR [MINOR [MICRO]] [SUFFIX]
 * MAJOR	::= [0-9]+
 * MINOR	::= [0-9]+
 * MICRO	::= [0-9]+
 * SUFFIX	::= [!-~]+
 * </pre>
 *
 */
public interface VersioningService extends Service {
	/**
	 * Creates a {@link Version} instance from the given String
	 * @param version
	 * @return the parsed version or null for a null or empty string
	 */
	public Version parse(String version);
}
