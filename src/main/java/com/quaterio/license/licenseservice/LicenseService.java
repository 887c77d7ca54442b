package com.quaterio.license.licenseservice;

import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.quaterio.license.Service;
import com.quaterio.license.Validity;
import com.quaterio.license.exception.ExpirationException;
import com.quaterio.license.exception.HardwareIdException;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.NoMatchingFeatureException;
import com.quaterio.license.exception.PlatformSetupException;
import com.quaterio.license.exception.VersionMismatchException;
import com.quaterio.license.licenseableunit.ILicensableUnit;

import java.io.IOException;
import java.security.SignatureException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.osgi.framework.Bundle;

public interface LicenseService extends Service {

	public static final String SERVICE_NAME = LicenseService.class.getName();

	/**
	 * @return An arbitrary blob of data. It is expected to be a well known image format.
	 */
	public abstract byte[] getLogo(Bundle bndl) throws InvalidLoginException;

	/**
	 * Returns the logo for the bundle based on the given licenses.
	 *
	 * @return An arbitrary blob of data. It is expected to be a well known image
	 *         format.
	 */

	public abstract byte[] getLogo(Bundle bndl, Collection<License> licenseEnough);

	/**
	 * Provides a list of license entries for the requested bundle
	 *
	 * @param bndl
	 *            requested bundle
	 * @throws PlatformSetupException
	 * @throws ExpirationException
	 * @throws HardwareIdException
	 * @throws NoMatchingFeatureException
	 * @throws VersionMismatchException
	 * @throws InvalidLoginException
	 */
	public abstract Set<License> findLicenses(Bundle bndl) throws VersionMismatchException, NoMatchingFeatureException, PlatformSetupException,
	HardwareIdException, ExpirationException, InvalidLoginException;

	/**
	 * Locates all licenses that are relevant for the bundle
	 *
	 * @param bndl
	 * @param list
	 * @throws PlatformSetupException
	 * @throws ExpirationException
	 * @throws HardwareIdException
	 * @throws NoMatchingFeatureException
	 * @throws VersionMismatchException
	 */
	public abstract Set<License> findLicenses(Bundle bndl, Collection<License> list) throws VersionMismatchException, NoMatchingFeatureException, PlatformSetupException,
	HardwareIdException, ExpirationException;

	/**
	 * Locates all licenses that are related to the licensable unit.
	 *
	 * @param unit
	 * @param list
	 * @throws PlatformSetupException
	 * @throws ExpirationException
	 * @throws HardwareIdException
	 * @throws NoMatchingFeatureException
	 * @throws VersionMismatchException
	 */
	public abstract Set<License> findLicenses(ILicensableUnit unit, Collection<License> list) throws VersionMismatchException, NoMatchingFeatureException, PlatformSetupException,
	HardwareIdException, ExpirationException;

	/**
	 * Provides a list of license entries for the requested feature
	 *
	 * @param enabledID
	 *            requested feature
	 * @param version
	 *            requested version
	 * @throws ExpirationException
	 * @throws HardwareIdException
	 * @throws NoMatchingFeatureException
	 * @throws VersionMismatchException
	 * @throws InvalidLoginException
	 */
	public abstract List<License> getLicense(final String enabledID, final String version) throws NoMatchingFeatureException, VersionMismatchException, HardwareIdException, ExpirationException, InvalidLoginException;

	/**
	 * @param bndl
	 * @throws PlatformSetupException
	 * @throws InvalidLoginException
	 */
	public abstract boolean isBundleLicensed(final Bundle bndl) throws PlatformSetupException, InvalidLoginException;

	/**
	 * Returns the authorization level for the bundle
	 *
	 * @param bndl
	 * @throws PlatformSetupException
	 * @throws InvalidLoginException
	 *             License data could not be loaded
	 */
	public abstract int getAuthorisationLevel(final Bundle bndl) throws PlatformSetupException, InvalidLoginException;

	public abstract int getAuthorisationLevel(final Bundle bndl, final Collection<License> list) throws PlatformSetupException;

	public abstract String getAuthorisationLevelName(final Bundle bndl) throws PlatformSetupException, InvalidLoginException;

	/**
	 * Returns the user that is logged in.
	 */
	public String getUserName() throws InvalidLoginException;

	public String getUsername() throws InvalidLoginException;

	public String getAddress() throws InvalidLoginException;

	public String getCompanyName() throws InvalidLoginException;

	public String getPassword() throws InvalidLoginException;

	public Locale getLocale() throws InvalidLoginException;

	public abstract GrantedLicenses getInstalledLicenses() throws SignatureException, IOException, InvalidLoginException;

	public abstract Date getExpirationDate(final Bundle bndl) throws PlatformSetupException, InvalidLoginException;

	public Date getExpirationDate(Bundle bndl, Collection<License> list) throws PlatformSetupException;

	public abstract Validity getValidity(final Bundle bndl) throws PlatformSetupException, InvalidLoginException;

	public Validity getValidity(Bundle bndl, Collection<License> list) throws PlatformSetupException;

	public Validity getValidity(Set<ILicensableUnit> units, EList<License> list);

	public abstract GrantedLicenses authenticate(String user, String password);

	/**
	 * Registers new license information.
	 *
	 * @param license
	 */
	public abstract void registerLicense(String license);

	/**
	 * Updates the existing GrantedLicenses for a user
	 *
	 * @param user
	 */
	public abstract void registerLicense(GrantedLicenses user);

	/**
	 * Returns the authorization level for the given units
	 */
	public abstract int getAuthorisationLevel(Set<ILicensableUnit> units) throws PlatformSetupException, InvalidLoginException;

	public abstract int getAuthorisationLevel(ILicensableUnit unit) throws PlatformSetupException, InvalidLoginException;
}
