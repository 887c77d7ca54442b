/*
 * STAND-IN for the maker's licence-server client library (com.in2soft.licensemanager.dto), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.dto;

public interface IStates {

	enum UserState {
		OK, UNKNOWN_USER
	}
}
