/*
 * STAND-IN for the maker's licence-server client library (com.in2soft.licensemanager.soap.endpoints), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.soap.endpoints;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserAlreadyExistsException;
import com.in2soft.licensemanager.soap.exceptions.AbstractUserDeactivatedException;
import com.in2soft.licensemanager.soap.exceptions.IncorrectPasswordException;
import com.in2soft.licensemanager.soap.exceptions.InvalidPasswordException;
import com.in2soft.licensemanager.soap.exceptions.RegistrationRequestNotProcessedException;
import com.in2soft.licensemanager.soap.exceptions.RegistrationRequestRejectedException;
import com.in2soft.licensemanager.soap.exceptions.UnknownUserException;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The licence server's SOAP endpoint (licenseservices/v001).
 */
@WebService(targetNamespace = ILicenseServerEndpointv001.NAMESPACE)
public interface ILicenseServerEndpointv001 {

	String NAMESPACE = "http://endpoints.soap.licensemanager.in2soft.com/";

	String getLicense(@WebParam(name = "username") String username, @WebParam(name = "password") String password)
			throws AbstractUserDeactivatedException, RegistrationRequestNotProcessedException,
			RegistrationRequestRejectedException, IncorrectPasswordException;

	String getUpdatedLicense(@WebParam(name = "username") String username, @WebParam(name = "password") String password)
			throws UnknownUserException;

	String prolongLicense(@WebParam(name = "username") String username, @WebParam(name = "password") String password);

	String forgotPassword(@WebParam(name = "username") String username) throws UnknownUserException;

	byte[] changePassword(@WebParam(name = "username") String username, @WebParam(name = "oldPassword") String oldPassword,
			@WebParam(name = "newPassword") String newPassword) throws InvalidPasswordException, UnknownUserException;

	String addRegistrationRequest(@WebParam(name = "registrationRequest") String registrationRequest)
			throws AbstractUserAlreadyExistsException;
}
