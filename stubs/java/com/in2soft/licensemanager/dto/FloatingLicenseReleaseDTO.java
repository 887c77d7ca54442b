/*
 * STAND-IN for the maker's licence-server client library (com.in2soft.licensemanager.dto), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A request to release the floating licences of the named profiles.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FloatingLicenseReleaseDTO {

	private String username;
	private String password;
	private String hardwareID;
	private List<String> profileNamesToRelease;

	public FloatingLicenseReleaseDTO() {
	}

	public FloatingLicenseReleaseDTO(String username, String password, String hardwareID) {
		this.username = username;
		this.password = password;
		this.hardwareID = hardwareID;
	}

	public void setProfileNamesToRelease(List<String> profileNamesToRelease) {
		this.profileNamesToRelease = profileNamesToRelease;
	}
}
