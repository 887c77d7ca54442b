/*
 * Finds which granted licenses cover the licensable units, and derives authorisation levels,
 * validity, expiration dates and logos from them. Most public methods come in pairs: one loads the
 * installed licenses through getInstalledLicenses and takes the enabled user's license list, and
 * the other does the work on an explicit license collection. The protected getLicense is the core
 * filter, matching each license by feature id, granted version, expiration and hardware id, and
 * throwing the most telling failure when nothing matches. Feature authorizations set through the
 * setter override the per-unit levels. registerLicense decrypts or accepts new licenses, puts them
 * on the current JAAS subject and notifies the license file listeners.
 */
package com.quaterio.license.licenseservice;

import com.in2soft.licensemanager.v002.AbstractUser;
import com.in2soft.licensemanager.v002.AuthorizationLevel;
import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.Password;
import com.in2soft.licensemanager.v002.User;
import com.quaterio.license.Activator;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseManagerImpl;
import com.quaterio.license.Validity;
import com.quaterio.license.exception.ExpirationException;
import com.quaterio.license.exception.HardwareIdException;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.NoMatchingFeatureException;
import com.quaterio.license.exception.PlatformSetupException;
import com.quaterio.license.exception.VersionMismatchException;
import com.quaterio.license.licenseableunit.ILicensableUnit;
import com.quaterio.license.timing.TimeTrackerService;
import com.quaterio.license.utils.ServiceHelper;

import java.io.IOException;
import java.security.AccessController;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import org.eclipse.emf.common.util.EList;
import org.eclipse.equinox.p2.metadata.Version;
import org.osgi.framework.Bundle;

/**
 * Each loading overload calls getInstalledLicenses again on every request, so nothing here caches
 * a license file between calls.
 */
public abstract class AbstractLicenseService implements LicenseService {
	/**
	 * Logger to be used by the {@link AbstractLicenseService}
	 */
	private static final Logger	LOGGER						= Logger.getLogger(AbstractLicenseService.class.getName());

	/** Allowed time offset in milliseconds (12 hours) added to a fixed expiration date.
	 * Zero if the expiration offset is disabled in the properties (read at each check). */
	private static final long ALLOWED_TIME_OFFSET = 1000 * 60 * 60 * 12;

	/**
	 * Optional authorizations that take precedence over license lookup in
	 * getAuthorisationLevel(Set, Collection); null or empty means no override.
	 */
	private EList<FeatureAuthorization> additionalFeatureAuthorizations;

	/**
	 * Returns null when there is no license file, no user or no licenses, or when loading fails
	 * with a signature or IO error. Unlike the other loaders it does not check user.isEnabled().
	 */
	@Override
	public byte[] getLogo(final Bundle bundle) throws InvalidLoginException {
		try {
			final GrantedLicenses licenses = getInstalledLicenses();
			if (licenses == null) {
				return null;
			}
			final AbstractUser user = licenses.getUser();
			if (user == null) {
				return null;
			}
			final EList<License> licenseList = user.getAllLicenses();
			if ((licenseList == null) || licenseList.isEmpty()) {
				return null;
			}
			return getLogo(bundle, licenseList);
		} catch (final SignatureException e) {
			LOGGER.log(Level.FINE, "Logo retrieval failed due to:", e);
		} catch (final IOException e) {
			LOGGER.log(Level.FINE, "Logo retrieval failed due to:", e);
		}
		return null;
	}

	@Override
	public byte[] getLogo(final Bundle bundle, final Collection<License> grantedLicenses) {
		// Units whose lookup fails are logged at FINE and skipped. The first unit in the set's
		// iteration order whose first matching license carries a logo supplies the result.
		final Set<ILicensableUnit> licensableUnits = ServiceHelper.getLicensableUnitProvider().getLicensableUnits();

		if ((licensableUnits == null) || licensableUnits.isEmpty()) {
			return null;
		}

		for (final ILicensableUnit featureInfo : licensableUnits) {
			try {
				final List<License> licenseArray = getLicense(featureInfo.getId(), featureInfo.getVersion(),
						grantedLicenses);
				if (licenseArray.isEmpty()) {
					continue;
				}
				// Only the first matching license of each unit is asked for a logo. Later licenses
				// of the same unit are not checked.
				final byte[] logo = licenseArray.get(0).getLogo();
				if (logo == null) {
					continue;
				}
				return logo;
			} catch (final VersionMismatchException e) {
				LOGGER.log(Level.FINE, "Logo retrieval failed due to:", e);
			} catch (final NoMatchingFeatureException e) {
				LOGGER.log(Level.FINE, "Logo retrieval failed due to:", e);
			} catch (final HardwareIdException e) {
				LOGGER.log(Level.FINE, "Logo retrieval failed due to:", e);
			} catch (final ExpirationException e) {
				LOGGER.log(Level.FINE, "Logo retrieval failed due to:", e);
			}
		}
		return null;
	}

	/**
	 * An empty set stands for a missing file, a missing or disabled user, an empty license list or
	 * a signature or IO failure. Match failures from the delegate propagate.
	 */
	@Override
	public Set<License> findLicenses(final Bundle bundle) throws VersionMismatchException,
	NoMatchingFeatureException,
	PlatformSetupException,
	HardwareIdException,
	ExpirationException,
	InvalidLoginException {

		try {
			final GrantedLicenses licenses = getInstalledLicenses();
			if (licenses == null) {
				return Collections.emptySet();
			}
			final AbstractUser user = licenses.getUser();
			if ((user == null) || !user.isEnabled()) {
				return Collections.emptySet();
			}
			final EList<License> allLicenses = user.getAllLicenses();
			if ((allLicenses == null) || allLicenses.isEmpty()) {
				return Collections.emptySet();
			}
			return findLicenses(bundle, allLicenses);

		} catch (final SignatureException e) {
			LOGGER.log(Level.FINE, "License retrieval failed due to:", e);
		} catch (final IOException e) {
			LOGGER.log(Level.FINE, "License retrieval failed due to:", e);
		}

		return Collections.emptySet();

	}

	@Override
	public Set<License> findLicenses(final Bundle bundle, final Collection<License> grantedLicenses) throws VersionMismatchException,
	NoMatchingFeatureException,
	PlatformSetupException,
	HardwareIdException,
	ExpirationException {
		final Set<License> findLicenses = new HashSet<License>();
		final Set<ILicensableUnit> licensableUnits = ServiceHelper.getLicensableUnitProvider().getLicensableUnits();
		// The last exception of each kind is kept so that an empty result can be explained. None
		// of them is thrown once any unit has produced a license.
		VersionMismatchException versionException = null;
		NoMatchingFeatureException matchingFeatureException = null;
		ExpirationException expiredLicenseException = null;
		HardwareIdException hardwareidException = null;
		if (licensableUnits != null) {
			for (final ILicensableUnit lu : licensableUnits) {
				try {
					final List<License> licenses = getLicense(lu.getId(), lu.getVersion().toString(), grantedLicenses);
					if (licenses != null) {
						findLicenses.addAll(licenses);
					}
				} catch (final VersionMismatchException e) {
					versionException = e;
				} catch (final NoMatchingFeatureException e) {
					matchingFeatureException = e;
				} catch(final HardwareIdException e) {
					hardwareidException = e;
				} catch(final ExpirationException e) {
					expiredLicenseException = e;
				}
			}
		}

		// Priority when nothing matched: hardware id, then expiration, then version, then no
		// matching feature. If there were no units at all, or every lookup returned null, an empty
		// set is returned.
		if (findLicenses.isEmpty()) {
			if(hardwareidException != null) {
				throw hardwareidException;
			} else if (expiredLicenseException != null) {
				throw expiredLicenseException;
			} else if (versionException != null) {
				throw versionException;
			} else if (matchingFeatureException != null) {
				throw matchingFeatureException;
			}
		}
		return findLicenses;
	}

	/**
	 * getLicense throws instead of returning an empty list, so any set returned here holds at
	 * least one license.
	 */
	@Override
	public Set<License> findLicenses(final ILicensableUnit lu, final Collection<License> licences) throws VersionMismatchException,
			NoMatchingFeatureException,
			PlatformSetupException,
			HardwareIdException,
			ExpirationException {
		final Set<License> findLicenses = new HashSet<License>();
		findLicenses.addAll(getLicense(lu.getId(), lu.getVersion().toString(), licences));
		return findLicenses;
	}

	/**
	 * Empty lists mean that no usable license data was available. Signature and IO failures are
	 * logged, not rethrown.
	 */
	@Override
	public List<License> getLicense(final String identifier, final String version) throws VersionMismatchException,
	NoMatchingFeatureException,
	HardwareIdException,
	ExpirationException,
	InvalidLoginException {

		try {
			final GrantedLicenses licenses = getInstalledLicenses();
			if (licenses == null) {
				return Collections.emptyList();
			}
			final AbstractUser user = licenses.getUser();

			if ((user == null) || !user.isEnabled()) {
				return Collections.emptyList();
			}

			final EList<License> allLicenses = user.getAllLicenses();

			if ((allLicenses == null) || allLicenses.isEmpty()) {
				return Collections.emptyList();
			}
			return getLicense(identifier, version, allLicenses);

		} catch (final SignatureException e) {
			LOGGER.log(Level.FINE, "License retrieval failed due to:", e);
		} catch (final IOException e) {
			LOGGER.log(Level.FINE, "License retrieval failed due to:", e);
		}

		return Collections.emptyList();
	}

	/**
	 * Keeps the licenses whose feature matches the identifier and which pass the version,
	 * expiration and hardware checks, in that order. A license that fails a check is skipped, and
	 * only its exception is remembered. If the result is empty, the remembered exception with the
	 * highest priority is thrown.
	 */
	protected List<License> getLicense(final String identifier, final String version, final Collection<License> licenseList)
			throws VersionMismatchException,
			NoMatchingFeatureException,
			HardwareIdException,
			ExpirationException {
		final List<License> retLicense = new ArrayList<License>();
		VersionMismatchException versionException = null;
		ExpirationException expiredLicenseException = null;
		HardwareIdException hardwareidException = null;

		// If any argument is null, no license is examined and the method ends by throwing
		// NoMatchingFeatureException for the identifier.
		if ((identifier != null) && (version != null) && (licenseList != null)) {
			// The hardware id is read once and compared as its decimal string with each license's
			// hardware id.
			final int hwkey = ServiceHelper.getHardwareIdProvider().getHardwareId();

			for (final License license : licenseList) {
				final FeatureAuthorization featureAuth = license.getFeatureAuthorization();
				if (featureAuth != null) {
					// First try for exact matching ...
					if (identifier.equalsIgnoreCase(featureAuth.getFeature().getId())
							// ... try for feature group ...
							|| identifier.equalsIgnoreCase(featureAuth.getFeature().getId() + ".feature.group")
							// ... or product
							|| identifier.equalsIgnoreCase(featureAuth.getFeature().getId() + ".product")) {
						// Matching ignores case. A feature id "a.b" is matched by the identifiers
						// "a.b", "a.b.feature.group" and "a.b.product".
						Version grantedVersion = null;
						try {
							grantedVersion = ServiceHelper.getVersionFormatService().parse(featureAuth.getGrantedVersion());
						} catch (final IllegalArgumentException e) {
							LOGGER.warning(String.format("Invalid version [%s] for feature [%s]", featureAuth.getGrantedVersion(),
									identifier));
						}
						// The requested version is parsed without a catch, so an invalid one
						// propagates as an exception from the version service.
						final Version requestedVersion = ServiceHelper.getVersionFormatService().parse(version);

						// Any requested version up to the granted one is accepted. For example,
						// with granted 2.0, a request for 1.5 passes and a request for 2.1 is
						// rejected.
						if ((grantedVersion == null) || (requestedVersion.compareTo(grantedVersion) > 0)) {
							// Among several mismatches, the exception with the highest granted
							// version is kept.
							if ((versionException == null) || (versionException.grantedVersion.compareTo(grantedVersion) < 0)) {
								versionException = new VersionMismatchException(grantedVersion, requestedVersion,
										license.getFeatureAuthorization());
							}
							continue;
						}

						long lastTimeStamp;

						// Get the time from the TimeTrackerService if available
						final TimeTrackerService timingService = ServiceHelper.getTimeTrackerService();

						// The time tracker takes precedence. System time is used only when no
						// tracker service is available.
						if (timingService != null) {
							lastTimeStamp = timingService.getCurrentTime();
						} else {
							// Otherwise fall back to the platform time
							lastTimeStamp = System.currentTimeMillis();
						}

						// A zero or negative time cannot be checked against expiration dates, so
						// the lookup aborts instead of skipping the license.
						if (lastTimeStamp <= 0) {
							throw new PlatformSetupException("Invalid timestamp: " + lastTimeStamp);
						}

						// A license without a fixed expiration date never expires
						final Date expiration = license.getExpiration();
						final Date expirationFloat = license.getExpirationFloat();
						// A license without a fixed date is never expired. With a fixed date and
						// no floating date, it expires once now reaches date + 43,200,000 ms, or
						// the date itself when the offset is disabled. For example, a date of
						// 1,000 expires at time 43,201,000. When a floating date is present, only
						// that date counts.
						if ((expiration != null)
								&& ((expirationFloat != null) || ((expiration.getTime() + (LicenseManager.INSTANCE.getProperties().disableExpirationOffset ? 0 : ALLOWED_TIME_OFFSET)) <= lastTimeStamp))
								&& ((expirationFloat == null) || (expirationFloat.getTime() <= lastTimeStamp))) {
							// Only the most recently expired license is kept for the exception.
							expiredLicenseException = new ExpirationException(license.getExpiration(), license.getFeatureAuthorization());
							continue;
						}

						// An empty hardware id matches any machine. A null hardware id never
						// equals the key string, so such a license is rejected here.
						if (!"".equals(license.getHardwareid()) && !String.valueOf(hwkey).equals(license.getHardwareid())) {
							hardwareidException = new HardwareIdException(license.getHardwareid(), String.valueOf(hwkey),
									license.getExpiration(), license.getFeatureAuthorization());
							continue;
						}

						// The license is kept only after it has passed the feature match, version,
						// expiration and hardware checks.
						retLicense.add(license);
					}
				}
			}
		}

		// With no license kept, a lookup that found no matching feature at all ends in
		// NoMatchingFeatureException.
		if (retLicense.isEmpty()) {
			if(hardwareidException != null) {
				throw hardwareidException;
			} else if (expiredLicenseException != null) {
				throw expiredLicenseException;
			} else if (versionException != null) {
				throw versionException;
			} else {
				throw new NoMatchingFeatureException(identifier);
			}
		}

		return retLicense;
	}

	/**
	 * Any non-negative level counts as licensed. The bundle must be non-null, because the log line
	 * reads its symbolic name.
	 */
	@Override
	public boolean isBundleLicensed(final Bundle bundle) throws PlatformSetupException, InvalidLoginException {
		LOGGER.log(Level.FINER, "License request for bundle " + bundle.getSymbolicName() + " (" + bundle.getVersion() + ")");

		final int authorisationLevel = getAuthorisationLevel(bundle);
		if (authorisationLevel >= 0) {
			return true;
		}

		return false;
	}

	/**
	 * Turns getLicense failures into Validity codes, and otherwise returns the highest
	 * authorization level among the matching licenses.
	 */
	protected int getAuthorisationLevel(final String identifier, final String version, final Collection<License> licenses) {
		List<License> licenseList = new ArrayList<License>();
		try {
			licenseList = getLicense(identifier, version, licenses);
		} catch (final VersionMismatchException e) {
			return Validity.NO_APPROPRIATE_VERSION.getCode();
		} catch (final NoMatchingFeatureException e) {
			return Validity.NO_APPROPRIATE_LICENSE.getCode();
		} catch (final ExpirationException e) {
			return Validity.LICENSE_EXPIRED.getCode();
		}catch (final HardwareIdException e) {
			return Validity.INCORRECT_HARDWAREKEY.getCode();
		}

		// getLicense never returns an empty list without throwing, so this branch is reached only
		// if the list is null.
		if ((licenseList == null) || licenseList.isEmpty()) {
			return Validity.NO_LICENSE.getCode();
		}

		// Every matching license must carry a feature authorization with a level. For example,
		// levels 1, 3 and 2 give 3.
		int level = licenseList.get(0).getFeatureAuthorization().getAuthorizationLevel().getId();
		for (int i = 1; i < licenseList.size(); i++) {
			level = Math.max(level, licenseList.get(i).getFeatureAuthorization().getAuthorizationLevel().getId());
		}

		return level;
	}

	/**
	 * Loading failures and missing or disabled users all return the INVALID_FILE code instead of
	 * throwing.
	 */
	@Override
	public int getAuthorisationLevel(final Bundle bundle) throws PlatformSetupException, InvalidLoginException {
		try {
			final GrantedLicenses licenses = getInstalledLicenses();
			if (licenses == null) {
				return Validity.INVALID_FILE.getCode();
			}
			final AbstractUser user = licenses.getUser();
			if ((user == null) || !user.isEnabled()) {
				return Validity.INVALID_FILE.getCode();
			}
			final EList<License> licenseList = user.getAllLicenses();
			if ((licenseList == null) || licenseList.isEmpty()) {
				return Validity.INVALID_FILE.getCode();
			}
			return getAuthorisationLevel(bundle, licenseList);
		} catch (final SignatureException e) {
			LOGGER.log(Level.FINE, "Authorization level retrieval failed due to:", e);
		} catch (final IOException e) {
			LOGGER.log(Level.FINE, "Authorization level retrieval failed due to:", e);
		}

		return Validity.INVALID_FILE.getCode();
	}

	/**
	 * An empty license collection returns -5 before any lookup. The bundle is used only for
	 * logging and may be null.
	 */
	@Override
	public int getAuthorisationLevel(final Bundle bundle, final Collection<License> licenses) throws PlatformSetupException {
		if ((licenses == null) || licenses.isEmpty()) {
			return -5;
		}

		if (bundle != null) {
			LOGGER.log(Level.FINER, "Authorisation level request for bundle " + bundle.getSymbolicName() + " (" + bundle.getVersion() + ")");
		} else {
			LOGGER.fine("Bundle not defined. Using root licensable unit");
		}

		// Levels are always computed for the units of this plug-in's own bundle, from the
		// Activator context, whatever bundle was passed in.
		final Set<ILicensableUnit> rootFeatures = ServiceHelper.getLicensableUnitProvider().getLicensableUnits(Activator.getContext().getBundle());
		return getAuthorisationLevel(rootFeatures, licenses);
	}

	/**
	 * Wraps the unit in a singleton set, so loading and merging follow the set overload.
	 */
	@Override
	public int getAuthorisationLevel(final ILicensableUnit currentLicensableUnit) throws PlatformSetupException, InvalidLoginException {
		return getAuthorisationLevel(Collections.singleton(currentLicensableUnit));
	}

	/**
	 * Returns -1 for missing data and for signature or IO failures. The bundle overloads return
	 * the INVALID_FILE code in the same cases.
	 */
	@Override
	public int getAuthorisationLevel(final Set<ILicensableUnit> currentLicensableUnit) throws PlatformSetupException, InvalidLoginException {
		try {
			final GrantedLicenses licenses = getInstalledLicenses();
			if (licenses == null) {
				return -1;
			}
			final AbstractUser user = licenses.getUser();
			if ((user == null) || !user.isEnabled()) {
				return -1;
			}
			final EList<License> licenseList = user.getAllLicenses();
			if ((licenseList == null) || licenseList.isEmpty()) {
				return -1;
			}
			return getAuthorisationLevel(currentLicensableUnit, licenseList);
		} catch (final SignatureException e) {
			LOGGER.log(Level.FINE, "Authorization level retrieval failed due to:", e);
		} catch (final IOException e) {
			LOGGER.log(Level.FINE, "Authorization level retrieval failed due to:", e);
		}

		return -1;
	}

	/**
	 * Merges the per-unit results, starting from -1. An additional authorization for any unit
	 * short-circuits the whole loop.
	 */
	public int getAuthorisationLevel(final Set<ILicensableUnit> licensableUnits, final Collection<License> licenses)
			throws PlatformSetupException {
		int level = -1;
		if (licensableUnits != null) {
			for (final ILicensableUnit unit : licensableUnits) {
				// Ids are compared case-insensitively after removing every ".product" from both,
				// so "a.b.product" matches the unit "a.b". The first match returns its level
				// immediately.
				if (additionalFeatureAuthorizations != null&&!additionalFeatureAuthorizations.isEmpty()) {
					for (final FeatureAuthorization feature : additionalFeatureAuthorizations) {
						if(feature.getFeature().getId().replace(".product", "").equalsIgnoreCase(unit.getId().replace((".product"), ""))) {
							return feature.getAuthorizationLevel().getId();
						}
					}
				}
				final int authorisationLevel = getAuthorisationLevel(unit.getId(), unit.getVersion(), licenses);
				// A higher level replaces the current one while the current level is -1 or above.
				// A negative result replaces it whenever it is lower. For example, -1 then 2 gives
				// 2, then -3 gives -3, and after that only lower negatives can change it.
				if (((level >= -1) && (authorisationLevel > level))
						|| ((authorisationLevel < 0) && (authorisationLevel < level))) {
					level = authorisationLevel;
				}
			}
		}
		return level;
	}

	/**
	 * The level is computed first, then looked up by id among the authorization levels of a fresh
	 * load of the license file. With no matching id, the result is null.
	 */
	@Override
	public String getAuthorisationLevelName(final Bundle bundle) throws PlatformSetupException, InvalidLoginException {
		final int authorisationLevel = getAuthorisationLevel(bundle);

		try {
			final GrantedLicenses licenses = getInstalledLicenses();
			if (licenses == null) {
				return null;
			}
			for (final AuthorizationLevel authLevel : licenses.getAuthorizationLevels()) {
				if (authLevel.getId() == authorisationLevel) {
					return authLevel.getName();
				}
			}
			return null;
		} catch (final SignatureException e) {
			LOGGER.log(Level.FINE, "Authorization level retrieval failed due to:", e);
			e.printStackTrace();
		} catch (final IOException e) {
			LOGGER.log(Level.FINE, "Authorization level retrieval failed due to:", e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the user through the local license service of LicenseManager.INSTANCE, not through
	 * this instance. A non-User user object would fail the cast with ClassCastException.
	 */
	private User getUser() throws InvalidLoginException {
		try {
			final GrantedLicenses currentLicense = LicenseManager.INSTANCE.getLocalLicenseService().getInstalledLicenses();
			if (currentLicense == null) {
				return null;
			}
			return (User) currentLicense.getUser();
		} catch (final SignatureException e) {
			LOGGER.log(Level.FINE, "Operation failed due to:", e);
		} catch (final IOException e) {
			LOGGER.log(Level.FINE, "Operation retrieval failed due to:", e);
		}

		return null;
	}

	/**
	 * String concatenation turns a missing first or last name into the text "null".
	 */
	@Override
	public String getUserName() throws InvalidLoginException {
		final User user = getUser();
		if (user != null) {
			return user.getFirstname() + " " + user.getLastname();
		}
		return null;
	}


	@Override
	public String getUsername() throws InvalidLoginException {
		final User user = getUser();
		if (user != null) {
			return user.getUsername();
		}
		return null;
	}

	@Override
	public String getCompanyName() throws InvalidLoginException {
		final User user = getUser();
		if (user != null) {
			return user.getCompany();
		}
		return null;
	}

	@Override
	public String getAddress() throws InvalidLoginException {
		final User user = getUser();
		if (user != null) {
			return user.getAddress();
		}
		return null;
	}

	/**
	 * Returns the current password as stored in the user object. Null means there is no user or no
	 * current password.
	 */
	@Override
	public String getPassword() throws InvalidLoginException {
		final User user = getUser();
		if (user != null) {
			final Password password = user.getCurrentPassword();
			if (password != null) {
				return password.getPassword();
			}
		}
		return null;
	}

	/**
	 * The stored text must equal Locale.toString() of an available locale, for example "de_DE".
	 * Otherwise the result is null.
	 */
	@Override
	public Locale getLocale() throws InvalidLoginException {
		final User user = getUser();
		if (user != null) {
			final String locale = user.getLocale();
			for (final Locale loc : Locale.getAvailableLocales()) {
				if (loc.toString().equals(locale)) {
					return loc;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Null covers a missing file, a disabled user, no licenses and loading failures.
	 */
	@Override
	public Date getExpirationDate(final Bundle bundle) throws PlatformSetupException, InvalidLoginException {
		try {
			final GrantedLicenses licenses = getInstalledLicenses();
			if (licenses == null) {
				return null;
			}
			final AbstractUser user = licenses.getUser();
			if ((user == null) || !user.isEnabled()) {
				return null;
			}
			final EList<License> licenseList = user.getAllLicenses();
			if ((licenseList == null) || licenseList.isEmpty()) {
				return null;
			}
			return getExpirationDate(bundle, licenseList);
		} catch (final SignatureException e) {
			LOGGER.log(Level.FINE, "Expiration retrieval failed due to:", e);
		} catch (final IOException e) {
			LOGGER.log(Level.FINE, "Expiration retrieval failed due to:", e);
		}

		return null;
	}

	/**
	 * Every lookup failure is ignored, so only licenses that currently pass all checks contribute.
	 * The bundle must be non-null because of the log line.
	 */
	@Override
	public Date getExpirationDate(final Bundle bundle, final Collection<License> licenses) throws PlatformSetupException {
		LOGGER.log(Level.FINER, "Expiration date request for bundle " + bundle.getSymbolicName() + " (" + bundle.getVersion() + ")");

		Date earliestExpirationDate = null;
		List<License> retLicense = new ArrayList<License>();
		final Set<ILicensableUnit> licensableUnits = ServiceHelper.getLicensableUnitProvider().getLicensableUnits();

		if (licensableUnits != null) {
			for (final ILicensableUnit unit : licensableUnits) {
				try {
					retLicense.addAll(getLicense(unit.getId(), unit.getVersion(), licenses));
				} catch (final VersionMismatchException e) {
				} catch (final NoMatchingFeatureException e) {
				}catch (final HardwareIdException e) {
				} catch (final ExpirationException e) {
				}
			}
		}

		// Licenses without a fixed date are skipped. If none has one, the result stays null.
		for (final License license : retLicense) {
			// Get the earliest fixed expiration; a licence without one never expires
			if ((license.getExpiration() != null)
					&& ((earliestExpirationDate == null) || license.getExpiration().before(earliestExpirationDate))) {
				earliestExpirationDate = license.getExpiration();
			}
		}

		return earliestExpirationDate;
	}

	/**
	 * Missing data gives null, while a signature or IO failure gives INVALID_FILE.
	 */
	@Override
	public Validity getValidity(final Bundle bundle) throws PlatformSetupException, InvalidLoginException {
		try {
			final GrantedLicenses licenses = getInstalledLicenses();
			if (licenses == null) {
				return null;
			}
			final AbstractUser user = licenses.getUser();
			if ((user == null) || !user.isEnabled()) {
				return null;
			}
			final EList<License> licenseList = user.getAllLicenses();
			if ((licenseList == null) || licenseList.isEmpty()) {
				return null;
			}
			return getValidity(bundle, licenseList);
		} catch (final SignatureException e) {
			LOGGER.log(Level.FINE, "Validity retrieval failed due to:", e);
		} catch (final IOException e) {
			LOGGER.log(Level.FINE, "Validity retrieval failed due to:", e);
		}

		return Validity.INVALID_FILE;
	}

	/**
	 * Wraps the merged level of the given units in a Validity without loading the installed
	 * licenses.
	 */
	@Override
	public Validity getValidity(final Set<ILicensableUnit> currentLicensableUnit, final EList<License> licenses) {
		return new Validity(getAuthorisationLevel(currentLicensableUnit, licenses));
	}

	/**
	 * The level comes from the bundle overload, so an empty collection yields a Validity built
	 * from -5.
	 */
	@Override
	public Validity getValidity(final Bundle bundle, final Collection<License> licenses) throws PlatformSetupException {
		return new Validity(getAuthorisationLevel(bundle, licenses));
	}

	/**
	 * Decrypts the Base64 secure XML and registers the result. On a signature or IO failure
	 * nothing is registered and a warning is logged.
	 */
	@Override
	public void registerLicense(final String licensesAsBase64) {
		GrantedLicenses licenses;
		try {
			licenses = ServiceHelper.getDecryptionService().decryptLicensesFromSecureXML(licensesAsBase64);
			registerLicense(licenses);

		} catch (final SignatureException e) {
			LOGGER.log(Level.WARNING, "Exception during decryption of the new license", e);
		} catch (final IOException e) {
			LOGGER.log(Level.WARNING, "Exception during decryption of the new license", e);
		}
	}

	/**
	 * When there is no subject, the licenses are not attached, but listeners are still notified. A
	 * null argument only logs a warning and notifies nobody. The notification requires
	 * LicenseManager.INSTANCE to be a LicenseManagerImpl.
	 */
	@Override
	public void registerLicense(final GrantedLicenses licenses) {
		LOGGER.finest("Attaching the new license to JAAS");
		final Subject currentSub = Subject.getSubject(AccessController.getContext());
		if (licenses != null) {
			if (currentSub != null) {
				LOGGER.finest("Attaching the new license to the subject '" + currentSub);
				// Clearing both sets first leaves exactly one principal, the licensed user, and
				// one private credential, the licenses, on the subject.
				currentSub.getPrincipals().clear();
				currentSub.getPrivateCredentials().clear();
				currentSub.getPrincipals().add(licenses.getUser());
				currentSub.getPrivateCredentials().add(licenses);
			} else {
				LOGGER.warning("No subject is executing this code. License cannot be attached");
			}

			// Signal the listeners about the new license
			((LicenseManagerImpl) LicenseManager.INSTANCE).notifyLicenseFileChangeListeners();
		} else {
			LOGGER.warning("License must not be null.");
		}
	}

	/**
	 * @return the additional feature authorizations
	 */
	public EList<FeatureAuthorization> getExtraFeatureAuthorizations() {
		return additionalFeatureAuthorizations;
	}

	/**
	 * @param additionalFeatureAuthorizations the additional feature authorizations to set
	 */
	public void setAdditionalFeatureAuthorizations(final EList<FeatureAuthorization> additionalFeatureAuthorizations) {
		// Stores the given list itself, so later changes to that list affect the level lookups.
		this.additionalFeatureAuthorizations = additionalFeatureAuthorizations;
	}
}
