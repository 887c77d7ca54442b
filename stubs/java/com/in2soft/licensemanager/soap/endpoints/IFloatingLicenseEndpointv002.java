/*
 * STAND-IN for the maker's licence-server client library (com.in2soft.licensemanager.soap.endpoints), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.soap.endpoints;

import com.in2soft.licensemanager.dto.FloatingLicenseDTO;
import com.in2soft.licensemanager.dto.FloatingLicenseReleaseDTO;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The floating-licence server's SOAP endpoint, version 2 (floatinglicense/v002): adds release.
 */
@WebService(targetNamespace = ILicenseServerEndpointv001.NAMESPACE)
public interface IFloatingLicenseEndpointv002 extends IFloatingLicenseEndpoint {

	FloatingLicenseDTO releaseAllFloatingLicenses(@WebParam(name = "request") FloatingLicenseReleaseDTO request);
}
