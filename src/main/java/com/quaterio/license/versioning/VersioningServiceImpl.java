/*
 * Parses version strings with a p2 version format that the constructor compiles once. parse
 * returns null for null or empty input and otherwise hands the string to that format.
 */
package com.quaterio.license.versioning;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.p2.metadata.IVersionFormat;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionFormatException;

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
public class VersioningServiceImpl implements VersioningService {

	protected static final Logger LOGGER = Logger.getLogger(VersioningServiceImpl.class.getName());
	private IVersionFormat versionFormatter;

	public VersioningServiceImpl(){
		try {
			// The pattern needs a leading number and allows a minor and a micro number, each
			// defaulting to 0, then an optional dot-led suffix, so "1.2" is read as 1.2.0.
			this.versionFormatter = Version.compile("n[.n=0;[.n=0;]][.S=!;]");
		} catch (final VersionFormatException e) {
			VersioningServiceImpl.LOGGER.log(Level.SEVERE, "Version formatter error", e);
		}
	}

	@Override
	public Version parse(final String version) {
		// Null and empty strings both return null before the formatter is touched.
		if (version != null) {
			if (!version.isEmpty()) {
				return this.versionFormatter.parse(version);
			}
		}
		return null;
	}
}
