/*
 * Bundle activator that, when the OSGi framework starts the bundle, publishes the static bundle
 * context and registers one instance of each license-related service. It keeps every registration
 * so that stop can withdraw them. Code elsewhere reaches the context through getContext, and
 * LicenseManagerImpl switches between OSGi lookup and its own object cache depending on whether
 * that context is null. The two LicenseService implementations share one interface and are told
 * apart only by their SERVICE_PID property. stop unregisters everything and clears the context, so
 * getContext returns null again afterwards.
 */
package com.quaterio.license;

import com.quaterio.license.decryption.DecryptionService;
import com.quaterio.license.decryption.DecryptionServiceImpl;
import com.quaterio.license.floatinglicense.FloatingLicenseService;
import com.quaterio.license.hardwareid.HardwareIdService;
import com.quaterio.license.hardwareid.HardwareIdServiceImpl;
import com.quaterio.license.keys.KeysServiceImpl;
import com.quaterio.license.keys.KeysService;
import com.quaterio.license.licenseableunit.LicensableUnitProvider;
import com.quaterio.license.licenseableunit.P2ProfileDecompositor;
import com.quaterio.license.licenseservice.LicenseService;
import com.quaterio.license.licenseservice.LocalLicenseServiceImpl;
import com.quaterio.license.licenseservice.RemoteLicenseServiceImpl;
import com.quaterio.license.storage.HomeLicenseStore;
import com.quaterio.license.storage.LicenseStorageService;
import com.quaterio.license.timing.TimeTrackerService;
import com.quaterio.license.timing.TimeTrackerServiceImpl;
import com.quaterio.license.verification.SystemVerificationService;
import com.quaterio.license.verification.SystemVerificationServiceImpl;
import com.quaterio.license.versioning.VersioningService;
import com.quaterio.license.versioning.VersioningServiceImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	/**
	 * Static so that LicenseManagerImpl, which never holds a reference to the activator, can read
	 * it; null before start and after stop.
	 */
	private static BundleContext context;

	public static BundleContext getContext() {
		return context;
	}
	
	/**
	 * Holds every registration made in start, so that stop can unregister them in the same order.
	 */
	private List<ServiceRegistration<? extends Service>> services = new ArrayList<ServiceRegistration<? extends Service>>();

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// Must come before the first use of LicenseManager.INSTANCE below: if that singleton is
		// first created here, its constructor sees a non-null context and leaves its non-OSGi
		// service cache empty.
		Activator.context = bundleContext;

		// The time tracker is the only service given the manager; the cast holds because INSTANCE
		// is always created as a LicenseManagerImpl.
		TimeTrackerService timeTracker = new TimeTrackerServiceImpl((LicenseManagerImpl) LicenseManager.INSTANCE);
		services.add(bundleContext.registerService(TimeTrackerService.class, timeTracker, null));

		LicensableUnitProvider licensableUnitProvider = new P2ProfileDecompositor();
		services.add(bundleContext.registerService(LicensableUnitProvider.class, licensableUnitProvider, null));

		LicenseStorageService licenseStorageService = new HomeLicenseStore();
		services.add(bundleContext.registerService(LicenseStorageService.class, licenseStorageService, null));

		HardwareIdService hardwareIdService = new HardwareIdServiceImpl();
		services.add(bundleContext.registerService(HardwareIdService.class, hardwareIdService, null));

		VersioningService versioningService = new VersioningServiceImpl();
		services.add(bundleContext.registerService(VersioningService.class, versioningService, null));

		DecryptionService decryptionService = new DecryptionServiceImpl();
		services.add(bundleContext.registerService(DecryptionService.class, decryptionService, null));

		KeysService keysService = new KeysServiceImpl();
		services.add(bundleContext.registerService(KeysService.class, keysService, null));
		
		LicenseService localLicenseService = new LocalLicenseServiceImpl();
		Hashtable<String, String> localLicenseServiceProps = new Hashtable<>();
		// LicenseManagerImpl.getService(Class, id) filters on this PID by turning an id into
		// (service.pid=id); without it the local and remote services below could not be told
		// apart.
		localLicenseServiceProps.put(org.osgi.framework.Constants.SERVICE_PID, LocalLicenseServiceImpl.ID);
		services.add(bundleContext.registerService(LicenseService.class, localLicenseService, localLicenseServiceProps));
		
		LicenseService remoteLicenseService = new RemoteLicenseServiceImpl();
		Hashtable<String, String> remoteLicenseServiceProps = new Hashtable<>();
		remoteLicenseServiceProps.put(org.osgi.framework.Constants.SERVICE_PID, RemoteLicenseServiceImpl.ID);
		services.add(bundleContext.registerService(LicenseService.class, remoteLicenseService, remoteLicenseServiceProps));
		
		FloatingLicenseService floatingLicenseService = new FloatingLicenseService();
		services.add(bundleContext.registerService(FloatingLicenseService.class, floatingLicenseService, null));
		
		SystemVerificationService sysVerificationService = new SystemVerificationServiceImpl();
		services.add(bundleContext.registerService(SystemVerificationService.class, sysVerificationService, null));
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// Null entries are skipped before unregistering.
		for (ServiceRegistration<?> serviceRegistration : services) {
			if (serviceRegistration != null) {
				serviceRegistration.unregister();
			}
		}
		// Cleared last, so any LicenseManagerImpl lookup made after this takes its non-OSGi path.
		Activator.context = null;
	}
}
