/*
 * STAND-IN for the maker's licence-server client library (com.in2soft.licensemanager.dto), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A request for floating licences, and the server's answer listing the available profiles.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FloatingLicenseRequestDTO {

	private String username;
	private String password;
	private String hardwareID;
	private String requestedProfilesSerialized;
	private String requestedIndividualLicensesSerialized;
	private String availableProfilesSerialized;

	public FloatingLicenseRequestDTO() {
	}

	public FloatingLicenseRequestDTO(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public void setHardwareID(String hardwareID) {
		this.hardwareID = hardwareID;
	}

	public void setRequestedProfilesSerialized(String requestedProfilesSerialized) {
		this.requestedProfilesSerialized = requestedProfilesSerialized;
	}

	public void setRequestedIndividualLicensesSerialized(String requestedIndividualLicensesSerialized) {
		this.requestedIndividualLicensesSerialized = requestedIndividualLicensesSerialized;
	}

	public String getAvailableProfilesSerialized() {
		return availableProfilesSerialized;
	}
}
