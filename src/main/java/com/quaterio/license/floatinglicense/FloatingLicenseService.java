/*
 * Talks to a SOAP license server on behalf of the user logged in on the calling thread, to list,
 * occupy, prolong and release floating licenses. Each server call first resolves an endpoint
 * through getSoapPort, which tries the v002 WSDL under the configured server URL and falls back to
 * v001. Credentials come from the Subject of the current access-control context. Responses that
 * carry licenses go through processAndRegisterLicensesFromResponse, which decrypts them, rebuilds
 * the shared usedFloatingLicenses list from those with a float expiration and registers them with
 * the local license service. getFloatingLicenseForProfile chains listing and occupying by profile
 * name, and one FloatingLicenseMonitor is kept in a field so that startAutomaticProlongation
 * creates at most one.
 */
package com.quaterio.license.floatinglicense;

import com.in2soft.licensemanager.converter.EmfXmlConverter;
import com.in2soft.licensemanager.dto.FloatingLicenseDTO;
import com.in2soft.licensemanager.dto.FloatingLicenseReleaseDTO;
import com.in2soft.licensemanager.dto.FloatingLicenseRequestDTO;
import com.in2soft.licensemanager.dto.IStates;
import com.in2soft.licensemanager.soap.endpoints.IFloatingLicenseEndpoint;
import com.in2soft.licensemanager.soap.endpoints.IFloatingLicenseEndpointv002;
import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.Profile;
import com.in2soft.licensemanager.v002.ProfileDefinition;
import com.in2soft.licensemanager.v002.User;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseManagerProperties;
import com.quaterio.license.decryption.DecryptionService;
import com.quaterio.license.exception.FloatingLicenseRequestException;
import com.quaterio.license.exception.FloatingLicenseRequestException.FloatingExceptionCause;
import com.quaterio.license.hardwareid.HardwareIdService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public class FloatingLicenseService implements IFloatingLicenseService {
  
  private static final Logger LOGGER = Logger.getLogger(FloatingLicenseService.class.getName());
  public static final String ID = FloatingLicenseService.class.getName();

  /**
   * Store instance of the monitor, if one is active.
   */
  private FloatingLicenseMonitor floatingLicenseMonitor = null;

  /**
   * Store loaded floating licenses.
   */
  private List<License> usedFloatingLicenses = new LinkedList<License>();

  /**
   * Get the (configuration) SOAP Enpoint, trying version 2 first and falling back to version 1
   * 
   * @param address
   * @return new instance to be configured, or null if no endpoint is accessible
   */
  private IFloatingLicenseEndpoint getSoapPort(URL address) {
    // Stays null only when both versions fail, and callers then get null back.
    IFloatingLicenseEndpoint soapPort = null;

    // Any exception from the v002 attempt, not only MalformedURLException, triggers the v001
    // attempt; a v002 port is a subtype of IFloatingLicenseEndpoint, so callers needing v002
    // operations test with instanceof, as releaseAllFloatingLicenses does.
    try {
      soapPort = getSoapPortv002(address);
    } catch (Exception e) {
      try {
        soapPort = getSoapPortv001(address);
      } catch (MalformedURLException e1) {
        LOGGER.warning("Exception while getting soap port " + e1);
        return null;
      }
    }

    return soapPort;
  }

  /**
   * Get the (configuration) SOAP Enpoint version 2 @param address @return new
   * instance to be configured
   * 
   * @throws MalformedURLException
   */
  private IFloatingLicenseEndpointv002 getSoapPortv002(URL address) throws MalformedURLException {
    LOGGER.finest("Configuring SOAP connection with URL: " + address.toString());
    // append "/" if not present in address
    String serviceAddress = address.toString();
    // Ensures exactly one separator, e.g. a base ending in "lm" becomes
    // "lm/floatinglicense/v002?wsdl", and a base ending in "lm/" gives the same result rather than
    // a double slash.
    if (!serviceAddress.endsWith("/")) {
      serviceAddress = serviceAddress + "/";
    }

    serviceAddress = serviceAddress + "floatinglicense/v002?wsdl";
    // The namespace and local name must match the service declared in the WSDL, or the port cannot
    // be created.
    QName qname = new QName("http://endpoints.soap.licensemanager.in2soft.com/", "FloatingLicenseEndpointv002Service");

    // create service accordingly
    Service service;
    try {
      // Service.create reads the WSDL from this URL, so an unreachable server or wrong path
      // surfaces here as WebServiceException.
      service = Service.create(new URL(serviceAddress), qname);
      IFloatingLicenseEndpointv002 port = service.getPort(IFloatingLicenseEndpointv002.class);
      LOGGER.finest("Configuration for URL " + address.toString() + " successfully finished");
      return port;
    }
    catch (WebServiceException e) {
      // error accessing URL
      LOGGER.log(Level.WARNING, "URL '" + address + " is not accessible", e);
      // Both failure kinds are rethrown as MalformedURLException, the one checked type getSoapPort
      // catches to decide on fallback or null.
      throw new MalformedURLException("URL '" + address + " is not accessible");
    }
    catch (NullPointerException e) {
      // error accessing URL
      LOGGER.log(Level.WARNING, "URL '" + address + " is not accessible", e);
      throw new MalformedURLException("URL '" + address + " is not accessible");
    }
  }

  /**
   * Get the (configuration) SOAP Enpoint version 1 @param address @return new instance to
   * be configured
   * 
   * @throws MalformedURLException
   */
  private IFloatingLicenseEndpoint getSoapPortv001(URL address) throws MalformedURLException {
    LOGGER.finest("Configuring SOAP connection with URL: " + address.toString());
    // append "/" if not present in address
    String serviceAddress = address.toString();
    if (!serviceAddress.endsWith("/")) {
      serviceAddress = serviceAddress + "/";
    }

    // Differs from the v002 lookup only in path segment and service name.
    serviceAddress = serviceAddress + "floatinglicense/v001?wsdl";
    QName qname = new QName("http://endpoints.soap.licensemanager.in2soft.com/", "FloatingLicenseEndpointService");

    // create service accordingly
    Service service;
    try {
      service = Service.create(new URL(serviceAddress), qname);
      IFloatingLicenseEndpoint port = service.getPort(IFloatingLicenseEndpoint.class);
      LOGGER.finest("Configuration for URL " + address.toString() + " successfully finished");
      return port;
    }
    catch (WebServiceException e) {
      // error accessing URL
      LOGGER.log(Level.WARNING, "URL '" + address + " is not accessible", e);
      // From this method the exception makes getSoapPort return null, since no further version is
      // tried.
      throw new MalformedURLException("URL '" + address + " is not accessible");
    }
    catch (NullPointerException e) {
      // error accessing URL
      LOGGER.log(Level.WARNING, "URL '" + address + " is not accessible", e);
      throw new MalformedURLException("URL '" + address + " is not accessible");
    }
  }

  /**
   * Return the UserState is available and OK @param userState @return true if all is
   * fine else false
   */
  private boolean checkUserstateForOK(IStates.UserState userState) {
    // Only OK counts; any other state, including null, yields false, which makes
    // processAndRegisterLicensesFromResponse return null.
    if (userState == IStates.UserState.OK) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Get the logged in user in the calling thread
   * @return logged in user or null
   */
  private User getLoggedInUser() {
      // The user is taken from the principals of the Subject associated with the current
      // access-control context, so the caller must run with that Subject attached.
      Subject subject = Subject.getSubject( AccessController.getContext() );
      Set<User> userSet = subject.getPrincipals(User.class);
      if (userSet.isEmpty()) {
        LOGGER.log(Level.FINE, "No logged in user");
      	return null;
      }
      /* we assume there's always only one logged in subject in one thread */
      return (userSet.toArray(new User[0]))[0];
  }

  @Override
  public EList<?> getAllAvailableNetworkLicenses() throws IOException, AbstractUserStateException {
    // The server URL is read on every call, so a changed URL takes effect on the next request.
    LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
    IFloatingLicenseEndpoint soapPort = getSoapPort(properties.serverUrl);
    EList<EObject> returnList = new BasicEList<EObject>();
    String serializedProfileDefinitions = null;

    User loggedInUser = getLoggedInUser();
    // Username and current password travel in the request DTO on every call; no session is kept
    // between calls.
    FloatingLicenseRequestDTO requestDTO = new FloatingLicenseRequestDTO(loggedInUser
        .getUsername(), loggedInUser.getCurrentPassword().getPassword());
    FloatingLicenseRequestDTO responseDTO = soapPort.getAvailableFloatingLicenses(requestDTO);
    serializedProfileDefinitions = responseDTO.getAvailableProfilesSerialized();

    // A response without serialized profiles yields an empty list rather than null.
    if (serializedProfileDefinitions != null) {
      // The XML is turned into EMF objects and only ProfileDefinition instances are kept; any
      // other object type in the payload is dropped.
      EList<EObject> profileDefinitionList = EmfXmlConverter.convertToEList(
          serializedProfileDefinitions, true);
      for (EObject object : profileDefinitionList) {
        if (object instanceof ProfileDefinition) {
          returnList.add(object);
        }
      }

      return returnList;
    }

    return returnList;
  }

  @Override
  public GrantedLicenses occupyFloatingLicense(List<ProfileDefinition> profileDefinitions, List<License> individualLicenses)
      throws IOException, AbstractUserStateException {

    LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
    IFloatingLicenseEndpoint soapPort = getSoapPort(properties.serverUrl);

    User loggedInUser = getLoggedInUser();
    FloatingLicenseRequestDTO requestDTO = new FloatingLicenseRequestDTO(loggedInUser
        .getUsername(), loggedInUser.getCurrentPassword().getPassword());

    // set serialized requested individual licenses if requested
    if (individualLicenses != null) {
      // Wrapped in a BasicEList because EmfXmlConverter.convertToXml takes an EList.
      EList<License> individualLicensesEList = new BasicEList<License>(individualLicenses);
      String serializedIndividualLicenseRequest = EmfXmlConverter.convertToXml(
          individualLicensesEList, true);
      requestDTO.setRequestedIndividualLicensesSerialized(serializedIndividualLicenseRequest);
    }
    
    // set serialized requested profile definitions if requested
    if (profileDefinitions != null) {
      EList<ProfileDefinition> profileDefinitionEList = new BasicEList<ProfileDefinition>(
          profileDefinitions);
      String serializedProfileDefinitionRequest = EmfXmlConverter.convertToXml(
          profileDefinitionEList, true);
      requestDTO.setRequestedProfilesSerialized(serializedProfileDefinitionRequest);
    }

    HardwareIdService hardwareIDService = LicenseManager.INSTANCE.getService(HardwareIdService.class);
    // The numeric hardware id is sent as decimal text, e.g. 12345 becomes "12345".
    requestDTO.setHardwareID("" + hardwareIDService.getHardwareId());

    FloatingLicenseDTO licenseDTO = soapPort.occupyFloatingLicense(requestDTO);

    // Shares the decrypt, refresh and register path with prolong and release.
    return processAndRegisterLicensesFromResponse(licenseDTO);
  }

  @Override
  public GrantedLicenses prolongAllFloatingLicense() throws IOException, AbstractUserStateException {

    LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
    IFloatingLicenseEndpoint soapPort = getSoapPort(properties.serverUrl);
    HardwareIdService hardwareIdService = LicenseManager.INSTANCE.getService(HardwareIdService.class);
    // String.valueOf gives the same text as the concatenation in occupyFloatingLicense and
    // Integer.toString in releaseAllFloatingLicenses, so all three send identical hardware ids.
    String hardwareId = String.valueOf(hardwareIdService.getHardwareId());

    User loggedInUser = getLoggedInUser();
    FloatingLicenseDTO prolongDTO = new FloatingLicenseDTO(loggedInUser.getUsername(),
      loggedInUser.getCurrentPassword().getPassword(), hardwareId);
    FloatingLicenseDTO prolongedLicensesDTO = soapPort.prolongAllFloatingLicense(prolongDTO);

    // A null response returns before processing, so usedFloatingLicenses keeps its previous
    // content.
    if (prolongedLicensesDTO == null) { //check if valid
      LOGGER.log(Level.FINER, "Received NULL ");
      return null;
    }

    return processAndRegisterLicensesFromResponse(prolongedLicensesDTO);
  }

  @Override
  public List<License> getInstalledFloatingLicenses() {
    // Returns the field itself, which processAndRegisterLicensesFromResponse clears and refills on
    // each successful response, so callers see those later changes.
    return usedFloatingLicenses;
  }

  @Override
  public void startAutomaticProlongation() {
    // check if there is already a monitor
    if (floatingLicenseMonitor == null) {
      floatingLicenseMonitor = new FloatingLicenseMonitor();
      floatingLicenseMonitor.start();
      LOGGER.log(Level.FINER, "Started floating license monitor");
    } else {
      LOGGER.log(Level.FINER, "Floating license monitor is already running");
    }
  }

  @Override
  public void stopAutomaticProlongation() {
    // Does nothing when no monitor was ever started.
    if (floatingLicenseMonitor != null) {
      floatingLicenseMonitor.stop();
      LOGGER.log(Level.FINER, "Stopped floating license monitor");
    }
  }

  @Override
  public GrantedLicenses getFloatingLicenseForProfile(String profileName)
     throws FloatingLicenseRequestException {
    LOGGER.info("Get float license for profile " + profileName);
    
    List<ProfileDefinition> selectedProfileDefinitions = new ArrayList<ProfileDefinition>();

    // read all profile definitions available
    try {
        EList<?> availableFloatingLicenses = getAllAvailableNetworkLicenses();
        LOGGER.info("Number of floating license profiles: " + availableFloatingLicenses.size());
        // An empty list gives NO_FLOATING_PROFILES_DEFINED, kept apart from NO_AVILABLE_LICENSES,
        // which means profiles exist but none has the requested name.
        if (availableFloatingLicenses.size()==0) {
          throw new FloatingLicenseRequestException(FloatingExceptionCause.NO_FLOATING_PROFILES_DEFINED, null);
        }

        // scan profile definitions for matching name
        for (int i = 0; i < availableFloatingLicenses.size(); i++) {
          if (availableFloatingLicenses.get(i) instanceof ProfileDefinition) {
            ProfileDefinition profileDefinition = (ProfileDefinition) availableFloatingLicenses.get(i);
            if ((profileDefinition.getName()!=null)&&(profileDefinition.getName().equals(profileName))) {
              selectedProfileDefinitions.add(profileDefinition);
            }
          }
        }
    } catch (IOException e) {
      // Both checked failures of the listing step map to SERVER_ERROR with the original exception
      // kept as cause.
      LOGGER.warning("Exception while getting floating profiles " + e);
      throw new FloatingLicenseRequestException(FloatingExceptionCause.SERVER_ERROR, e);
    } catch (AbstractUserStateException e) {
      LOGGER.warning("Exception while getting floating profiles " + e);
      throw new FloatingLicenseRequestException(FloatingExceptionCause.SERVER_ERROR, e);
    }  

    // Example: the server offers "A" and "B" and profileName is "C", so nothing matches and this
    // exception is thrown before any occupy request.
    if (selectedProfileDefinitions.isEmpty()) {
      throw new FloatingLicenseRequestException(FloatingExceptionCause.NO_AVILABLE_LICENSES, null);
    }
        
    GrantedLicenses grantedLicenses = null;
    try {
      LOGGER.info("Occupy floating license for selected profile");
      // Passing null for individual licenses sends only the profile definitions; the result is
      // null when the server state is not OK or decryption fails.
      grantedLicenses = this.occupyFloatingLicense(selectedProfileDefinitions, null);    
    } catch (IOException e) {
      LOGGER.warning("Exception while occupying floating license " + e);
      throw new FloatingLicenseRequestException(FloatingExceptionCause.SERVER_ERROR, e);
    } catch (AbstractUserStateException e) {
      LOGGER.warning("Exception while occupying floating license " + e);
      throw new FloatingLicenseRequestException(FloatingExceptionCause.SERVER_ERROR, e);
    }
    
    return grantedLicenses;
  }

  @Override
  public GrantedLicenses releaseAllFloatingLicenses() {

    User loggedInUser = getLoggedInUser();
    LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
    IFloatingLicenseEndpoint soapPort = getSoapPort(properties.serverUrl);
    
    // Returns null when no endpoint is reachable, and also when only v001 answers, because release
    // exists only on the v002 interface.
    if (soapPort==null) {
      return null;
    }
    
    if (!(soapPort instanceof IFloatingLicenseEndpointv002)){
       return null;
    }
        
    HardwareIdService hardwareIDService = LicenseManager.INSTANCE.getService(HardwareIdService.class);
        
    //collect all floating profiles of loggedInUser
    List<String> profilesToRelease = new ArrayList<String>();
    // Each profile holding at least one license with a float expiration contributes its name once;
    // the break stops after the first match, so a profile with three floating licenses is listed
    // once and one with none is not sent.
    for (Profile profile: loggedInUser.getProfiles()){
        for (License license: profile.getContainedLicenses()) {
            if (license.getExpirationFloat()!=null){
                profilesToRelease.add(profile.getProfileDefinition().getName());
                break;
            }
        }
    }
        
    FloatingLicenseReleaseDTO releaseLicenseDTO = new FloatingLicenseReleaseDTO(loggedInUser.getUsername(), loggedInUser
      .getCurrentPassword().getPassword(), Integer.toString(hardwareIDService.getHardwareId()));
    releaseLicenseDTO.setProfileNamesToRelease(profilesToRelease);
        
    FloatingLicenseDTO response = ((IFloatingLicenseEndpointv002)soapPort).releaseAllFloatingLicenses(releaseLicenseDTO);
    // The post-release response runs through the same registration, so usedFloatingLicenses is
    // rebuilt from whatever floating licenses the server still grants.
    return processAndRegisterLicensesFromResponse(response);
  }


  private GrantedLicenses processAndRegisterLicensesFromResponse(FloatingLicenseDTO response) {
    // A non-OK user state returns null without touching the list or the local registration.
    if(checkUserstateForOK(response.getUserState())){
      String encryptedLicense = response.getLicense();
      DecryptionService decryptionService = LicenseManager.INSTANCE.getService(DecryptionService.class);
      try {
        // The server sends licenses encrypted; the decryption service yields the GrantedLicenses,
        // or throws SignatureException or IOException.
        GrantedLicenses grantedLicenses = decryptionService.decryptLicensesFromSecureXML(encryptedLicense);
        
        // update floating licenses
        usedFloatingLicenses.clear();
        for (License license : grantedLicenses.getUser().getAllLicenses()) {
          if (license.getExpirationFloat() != null) {
            usedFloatingLicenses.add(license);
          }
        }

        // Registration follows the list update, so local licensing sees the same set just
        // recorded.
        LicenseManager.INSTANCE.getLocalLicenseService().registerLicense(grantedLicenses);

        return grantedLicenses;
        
      } catch (SignatureException e) {
        // Signature and IO failures during decryption fall through to return null, as a non-OK
        // state does.
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }      
    }
    return null;
  }
 

}
