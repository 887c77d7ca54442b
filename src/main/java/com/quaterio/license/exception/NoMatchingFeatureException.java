/*
 * Holds the unmatched feature id in a public field; getMessage() returns null.
 */
package com.quaterio.license.exception;

public class NoMatchingFeatureException extends Exception {

	public String featureId;

	public NoMatchingFeatureException(String featureId) {
		this.featureId = featureId;
	}
}
