/*
 * STAND-IN for the maker's licence-server client library (com.in2soft.licensemanager.soap.endpoints), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.soap.endpoints;

import com.in2soft.licensemanager.dto.FloatingLicenseDTO;
import com.in2soft.licensemanager.dto.FloatingLicenseRequestDTO;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The floating-licence server's SOAP endpoint (floatinglicense/v001).
 */
@WebService(targetNamespace = ILicenseServerEndpointv001.NAMESPACE)
public interface IFloatingLicenseEndpoint {

	FloatingLicenseRequestDTO getAvailableFloatingLicenses(@WebParam(name = "request") FloatingLicenseRequestDTO request);

	FloatingLicenseDTO occupyFloatingLicense(@WebParam(name = "request") FloatingLicenseRequestDTO request);

	FloatingLicenseDTO prolongAllFloatingLicense(@WebParam(name = "request") FloatingLicenseDTO request);
}
