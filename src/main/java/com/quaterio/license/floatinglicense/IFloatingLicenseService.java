package com.quaterio.license.floatinglicense;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.ProfileDefinition;
import com.quaterio.license.Service;
import com.quaterio.license.exception.FloatingLicenseRequestException;

import java.io.IOException;
import java.util.List;

import org.eclipse.emf.common.util.EList;

/**
 * Every call acts for the user attached to the calling thread's security context, so it must run
 * inside a Subject carrying a User principal. Only getFloatingLicenseForProfile folds server and
 * user-state failures into a FloatingLicenseRequestException. The other requests pass IOException
 * and AbstractUserStateException through, and release signals failure only by returning null.
 */
public interface IFloatingLicenseService extends Service {

  /**
   * Get a list of all available floating licenses for the calling user.
   * 
   * @return a list of all available floating licenses
   * @throws IOException
   *           if there was an error communication with the license server
   */
  EList<?> getAllAvailableNetworkLicenses() throws IOException, AbstractUserStateException;

  /**
   * Request a list of (floating) licenses from the server for the calling user.
   * 
   * @param profileDefinitions
   * @param individualLicenses 
   * @return a dto with returned licenses
   * @throws IOException
   *           if there was an error communication with the license server
   */
  GrantedLicenses occupyFloatingLicense(List<ProfileDefinition> profileDefinitions, List<License> individualLicenses) throws IOException,
      AbstractUserStateException;

  /**
   * Request a floating license for a specified Profile name 
   * 
   * @param profileName
   * @return a dto with returned licenses
   * @throws FloatingLicenseRequestException
   */
  GrantedLicenses getFloatingLicenseForProfile(String profileName) throws FloatingLicenseRequestException;
  
  /**
   * Try to prolong all floating licences of the calling user
   * 
   * @return an user containing all granted (floating) licenses
   * @throws IOException
   *           if there was an error communication with the license server
   * @throws AbstractUserStateException
   */
  GrantedLicenses prolongAllFloatingLicense() throws IOException, AbstractUserStateException;

  /**
   * Get all currently used (floating) licenses.
   * 
   * @return list of all loaded floating licenses
   */
  List<License> getInstalledFloatingLicenses();

  /**
   * Start monitor that renews affected licenses whenever the renewal time is reached.
   */
  void startAutomaticProlongation();

  /**
   * Stop monitor for automatic prolongation.
   */
  void stopAutomaticProlongation();
  
  /**
   * Call server to release floating licenses of the calling user.
   * @return the licenses granted after the release, or null
   */
  GrantedLicenses releaseAllFloatingLicenses();  
}
