/*
 * STAND-IN for the maker's licence-server client library (com.in2soft.licensemanager.dto), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A request to prolong floating licences, and the server's answer with the user's state and licence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FloatingLicenseDTO {

	private String username;
	private String password;
	private String hardwareID;
	private IStates.UserState userState;
	private String license;

	public FloatingLicenseDTO() {
	}

	public FloatingLicenseDTO(String username, String password, String hardwareID) {
		this.username = username;
		this.password = password;
		this.hardwareID = hardwareID;
	}

	public IStates.UserState getUserState() {
		return userState;
	}

	public void setUserState(IStates.UserState userState) {
		this.userState = userState;
	}

	public String getLicense() {
		return license;
	}
}
