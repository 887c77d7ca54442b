/*
 * Single shared implementation of the license manager that hands out license services from one of
 * two sources. When the bundle activator has published a context, it uses OSGi service trackers;
 * when it has not, it uses an in-memory map of instances built at construction. Every typed
 * getService call becomes an interface name plus an optional service.pid filter and is routed
 * through getService(String, String). The manager also owns the bundle license monitor, to which
 * change listeners are delegated, and it starts and stops the time tracker, the hardware-id
 * service and the monitor in a fixed order. Setting properties with trustInvalidCertificates on
 * replaces the process-wide HTTPS defaults.
 */
package com.quaterio.license;

import com.quaterio.license.decryption.DecryptionService;
import com.quaterio.license.decryption.DecryptionServiceImpl;
import com.quaterio.license.floatinglicense.FloatingLicenseService;
import com.quaterio.license.hardwareid.HardwareIdService;
import com.quaterio.license.hardwareid.HardwareIdServiceImpl;
import com.quaterio.license.keys.KeysServiceImpl;
import com.quaterio.license.keys.KeysService;
import com.quaterio.license.licenseableunit.ILicensableUnit;
import com.quaterio.license.licenseableunit.LicensableUnitProvider;
import com.quaterio.license.licenseableunit.StaticLicenseProvider;
import com.quaterio.license.licenseservice.BundleLicenseMonitor;
import com.quaterio.license.licenseservice.LicenseService;
import com.quaterio.license.licenseservice.LocalLicenseService;
import com.quaterio.license.licenseservice.LocalLicenseServiceImpl;
import com.quaterio.license.licenseservice.RemoteLicenseService;
import com.quaterio.license.licenseservice.RemoteLicenseServiceImpl;
import com.quaterio.license.storage.HomeLicenseStore;
import com.quaterio.license.storage.LicenseStorageService;
import com.quaterio.license.timing.TimeTrackerService;
import com.quaterio.license.timing.TimeTrackerServiceImpl;
import com.quaterio.license.utils.ServiceHelper;
import com.quaterio.license.verification.SystemVerificationService;
import com.quaterio.license.versioning.VersioningService;
import com.quaterio.license.versioning.VersioningServiceImpl;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Make use of the BundleLicenseMonitor to act on changes on invalid bundles.
 * 
 */
public class LicenseManagerImpl implements LicenseManager {

	protected static final Logger LOGGER = Logger.getLogger(LicenseManagerImpl.class.getName());

	/**
	 * Replaced, not merged, by either setProperties overload; the default instance is the one the
	 * constructor checks.
	 */
	private LicenseManagerProperties properties = new LicenseManagerProperties();

	/**
	 * Trackers keyed by the exact filter string built in trackService, so each distinct
	 * interface/id pair opens one tracker that later calls reuse.
	 */
	private Map<String, ServiceTracker> serviceTrackers = new HashMap<String, ServiceTracker>();
	
	/**
	 * Created with this manager before the constructor body runs; start, stop and
	 * notifyLicenseFileChangeListeners all drive it.
	 */
	private BundleLicenseMonitor bundleLicenseMonitor = new BundleLicenseMonitor(this);
	/**
	 * A set, so adding the same listener twice has no effect and add returns false the second
	 * time; notification order is not defined.
	 */
	private Set<LicenseFileChangeListener> licenseFileChangeListeners = new HashSet<LicenseFileChangeListener>();
	/**
	 * Filled only when no bundle context exists at construction; it is keyed by implementation
	 * class name, which getService maps from interface names.
	 */
	private Map<String, Object> serviceCache = new HashMap<String, Object>();

	
	protected LicenseManagerImpl() {
		System.out.println("LIMAS: Creating LicenseManagerImpl Instance: " + bundleLicenseMonitor.isActive());
		
		// The context is read once here. getService still checks it on every call, so the cache is
		// consulted only while the context is null.
		if(Activator.getContext() == null)
		{	
			//Add all local references for runtime instances of LicenseManager 
			//for non OSGi local object creation for services
			serviceCache.put(LocalLicenseServiceImpl.class.getName(), new LocalLicenseServiceImpl());
			serviceCache.put(RemoteLicenseServiceImpl.class.getName() ,  new RemoteLicenseServiceImpl());
			serviceCache.put(HomeLicenseStore.class.getName() ,  new HomeLicenseStore());
			serviceCache.put(FloatingLicenseService.class.getName(),  new FloatingLicenseService());
			serviceCache.put(DecryptionServiceImpl.class.getName(), new DecryptionServiceImpl());
			serviceCache.put(HardwareIdServiceImpl.class.getName(), new HardwareIdServiceImpl());
			serviceCache.put(TimeTrackerServiceImpl.class.getName(), new TimeTrackerServiceImpl(null));
			serviceCache.put(KeysServiceImpl.class.getName(), new KeysServiceImpl());
			// Outside OSGi the licensable-unit provider is a StaticLicenseProvider rather than the
			// P2 profile provider that the activator registers.
			serviceCache.put(StaticLicenseProvider.class.getName(), new StaticLicenseProvider(null, null));
			serviceCache.put(VersioningServiceImpl.class.getName(), new VersioningServiceImpl());
			
		}
		
		// Runs at construction too, so a default properties object with the flag set takes effect
		// immediately.
		checkInvalidCertificateProperty();
	}

	@Override
	public void setProperties(Properties properties) {
		// Builds a new properties object, discards the previous one, and then re-reads the
		// certificate flag.
		this.properties = new LicenseManagerProperties(properties);
		
		checkInvalidCertificateProperty();
	}

	@Override
	public void setProperties(LicenseManagerProperties properties) {
		properties.includeSystemProperties(properties);
		this.properties = properties;
		
		checkInvalidCertificateProperty();
	}

	public LicenseManagerProperties getProperties() {
		return properties;
	}

	@Override
	public boolean addLicenseFileChangeListener(LicenseFileChangeListener licenseFileChangeListener) {
		return licenseFileChangeListeners.add(licenseFileChangeListener);
	}

	@Override
	public boolean removeLicenseFileChangeListener(LicenseFileChangeListener licenseFileChangeListener) {
		return licenseFileChangeListeners.remove(licenseFileChangeListener);
	}

	@Override
	public void addLicenseChangeListener(ILicensableUnit licensableUnit, LicenseChangeListener licenseChangeListener) {
		System.out.println("LIMAS: Adding Listner to BundleLicenseMonitor Active?: " + bundleLicenseMonitor.isActive());
		LOGGER.log(Level.ALL, "Adding Listner to BundleLicenseMonitor Active?: " + bundleLicenseMonitor.isActive());
		bundleLicenseMonitor.addLicenseChangeListener(licensableUnit, licenseChangeListener);
	}

	@Override
	public void addLicenseChangeListener(Bundle bundle, LicenseChangeListener licenseChangeListener) {
		bundleLicenseMonitor.addLicenseChangeListener(bundle, licenseChangeListener);
	}

	@Override
	public void removeLicenseChangeListener(ILicensableUnit licensableUnit, LicenseChangeListener licenseChangeListener) {
		bundleLicenseMonitor.removeLicenseChangeListener(licensableUnit, licenseChangeListener);
	}

	/**
	 * This function should normally be called from the license manager startup.
	 * <p>
	 * The TimeTracker and the HardwareIdProvider are some of the services that need to be started manually.
	 */
	public void start() {
		// Order is time tracker, hardware id, bundle license monitor, then system verification.
		// Each service is skipped when lookup returns null, as it does outside OSGi for
		// SystemVerificationService, which has no cache entry.
		TimeTrackerService timeTrackerService = this.getService(TimeTrackerService.class);
		if (timeTrackerService != null) {
			timeTrackerService.start();
		}
		HardwareIdService hardwareIdProvider = this.getService(HardwareIdService.class);
		if (hardwareIdProvider != null) {
			hardwareIdProvider.start();
		}
		if (bundleLicenseMonitor != null) {
			bundleLicenseMonitor.start();
		}

		SystemVerificationService sysVerificationService = this.getService(SystemVerificationService.class);
		if (sysVerificationService != null) {
			sysVerificationService.start();
		}
	}

	/**
	 * Stops only the first three components that start starts, in the same order.
	 */
	public void stop(){
		TimeTrackerService timeTrackerService = this.getService(TimeTrackerService.class);
		if (timeTrackerService != null) {
			timeTrackerService.stop();
		}
		HardwareIdService hardwareIdProvider = this.getService(HardwareIdService.class);
		if (hardwareIdProvider != null) {
			hardwareIdProvider.stop();
		}
		if (bundleLicenseMonitor != null) {
			bundleLicenseMonitor.stop();
		}
	}

	
	@Override
	public Object getService(String name_interface, String id)
	{
		Object serviceInterface = null;
		
		// Checked on every call, so the same manager switches to OSGi lookup once Activator.start
		// has set the context.
		if (Activator.getContext() != null)
		{
			serviceInterface = trackService(name_interface, id);
		} 
		else {
		
			// id is whatever filter string the caller passed, such as (service.pid=...) from the
			// typed overload, and only whether it contains Local or Remote decides which cached
			// service is returned. An unknown interface name, or LicenseService with a null id,
			// leaves the result null.
			if(LicenseService.class.getName().equals(name_interface) && id!=null && id.contains("Local"))
			{
				serviceInterface = serviceCache.get(LocalLicenseServiceImpl.class.getName());
			}
			else if(LicenseService.class.getName().equals(name_interface) && id!=null && id.contains("Remote"))
			{
				serviceInterface = serviceCache.get(RemoteLicenseServiceImpl.class.getName());
			}
			else if(LicenseStorageService.class.getName().equals(name_interface) )
			{
				serviceInterface = serviceCache.get(HomeLicenseStore.class.getName());
			}
			else if(FloatingLicenseService.class.getName().equals(name_interface) )
			{
				serviceInterface = serviceCache.get(FloatingLicenseService.class.getName());
			}
			else if(DecryptionService.class.getName().equals(name_interface) )
			{
				serviceInterface = serviceCache.get(DecryptionServiceImpl.class.getName());
			}
			else if(HardwareIdService.class.getName().equals(name_interface) )
			{
				serviceInterface = serviceCache.get(HardwareIdServiceImpl.class.getName());
			}
			else if(TimeTrackerService.class.getName().equals(name_interface) )
			{
				serviceInterface = serviceCache.get(TimeTrackerServiceImpl.class.getName());
			}
			else if(KeysService.class.getName().equals(name_interface) )
			{
				serviceInterface = serviceCache.get(KeysServiceImpl.class.getName());
			}
			else if(LicensableUnitProvider.class.getName().equals(name_interface) )
			{
				serviceInterface = serviceCache.get(StaticLicenseProvider.class.getName());
			}
			else if(VersioningService.class.getName().equals(name_interface) )
			{
				serviceInterface = serviceCache.get(VersioningServiceImpl.class.getName());
			}
			
			
		}

		return serviceInterface;
	}
	
	
	/**
	 * Tracks service with the given id.
	 * 
	 * @param serviceClass
	 * @param serviceId
	 * @return restored service instance
	 */
	public Object trackService(String serviceClass, String serviceId) {
		// With serviceId "(service.pid=p)" and class C this gives
		// (&(service.pid=p)(objectClass=C)); with a null id it gives just (objectClass=C).
		// serviceId must therefore already be a complete LDAP filter.
		String filterDef = (serviceId != null ? "(&" + serviceId : "") + "(" + Constants.OBJECTCLASS + "=" + serviceClass + (serviceId != null ? "))" : ")");
		ServiceTracker serviceTracker = serviceTrackers.get(filterDef);
		if (serviceTracker == null) {
			BundleContext context = Activator.getContext();
			
			if (context == null) {
				LOGGER.log(Level.SEVERE, "Bundle context must not be null");
				return null;
			}
			try {
				// The tracker is opened before it is cached, so getService below can return a
				// match at once. A malformed id surfaces here as InvalidSyntaxException, and the
				// method returns null without caching anything.
				serviceTracker = new ServiceTracker(context, FrameworkUtil.createFilter(filterDef), null);
				serviceTracker.open();
				serviceTrackers.put(filterDef, serviceTracker);
			} catch (InvalidSyntaxException e) {
				LOGGER.log(Level.SEVERE, "Exception while tracking service with filter: " + filterDef, e);
				return null;
			}
		}
		// Returns one of the matching services, or null if none is registered at the moment; the
		// tracker stays open and cached either way.
		Object service = serviceTracker.getService();
		if (service != null) {
			LOGGER.finest("Service for '" + serviceClass + "' found.");
		}
		return service;
	}


	/**
	 * Find a service implementation with the given interface and filter.
	 * 
	 * @param name_interface
	 * @param id - optional filter
	 * @return the service implementation
	 */
	public Object findService(String name_interface, String id) {
		BundleContext bundleContext = Activator.getContext();
		if (bundleContext != null) {
			try {
				// getServiceReferences returns null, not an empty array, when nothing matches;
				// with several matches only the first element is used.
				ServiceReference[] serviceReference = bundleContext.getServiceReferences(name_interface, id);
				if (serviceReference == null) {
					LOGGER.warning("No service for '" + name_interface + "'. Service discovery failed.");
					return null;
				}
				LOGGER.finest("Service for '" + name_interface + "' found.");
				return bundleContext.getService(serviceReference[0]);
			} catch (InvalidSyntaxException e) {
				LOGGER.log(Level.FINE, "", e);
				return null;
			}
		} else {
			LOGGER.warning("Bundle context is null. Service discovery failed.");
		}
		return null;

	}

	
	@Override
	public <T extends Service> T getService(Class<T> interface_class, String id) {
		// Wraps a plain id into a service.pid filter; a null id stays null so no filter is
		// applied.
		return (T) getService(interface_class.getName(), id==null ? null: "(" + Constants.SERVICE_PID+ "=" + id +")");
	}

	@Override
	public <T extends Service> T getService(Class<T> interface_class) {
		return (T)getService(interface_class.getName(), null);
	}


	/**
	 * Registers a service implementation with the given interface and service properties
	 * 
	 * @param name_interface
	 * @param serviceInterface
	 * @param properties
	 * @return boolean based on success or failure
	 */
	public boolean registerService(String name_interface, Object serviceInterface, Dictionary<String, ?> properties) {
	
		// With a context, success means the framework returned a registration. Without one, the
		// object is stored in the cache under the interface name and the call reports true.
		if (Activator.getContext() != null) {
			
			ServiceRegistration<?> registerService = Activator.getContext().registerService(name_interface, serviceInterface, properties);
			if (registerService != null) {
				return true;
			}
		} else {
			
			serviceCache.put(name_interface, serviceInterface);
			
			return true;
		}
		
		return false;
	}

	public LocalLicenseService getLocalLicenseService() {
		// Passes the local service's PID to ServiceHelper instead of calling getService directly.
		return (LocalLicenseService) ServiceHelper.getLicenseService(LocalLicenseServiceImpl.ID);
	}

	public RemoteLicenseService getRemoteLicenseService() {
		return (RemoteLicenseService) ServiceHelper.getLicenseService(RemoteLicenseServiceImpl.ID);
	}

	public FloatingLicenseService getFloatingLicenseService() {
		return ServiceHelper.getFloatingLicenseService();

	}

	public void notifyLicenseFileChangeListeners() {
		// The monitor is re-evaluated before the listeners are called, so any state it updates is
		// in place before they run.
		bundleLicenseMonitor.evaluate();

		for (LicenseFileChangeListener listener : licenseFileChangeListeners) {
			listener.licenseFileChanged();
		}
	}

	/**
	 * Acts only when the flag is true. Nothing here restores the earlier defaults when a later
	 * setProperties call turns the flag off.
	 */
	private void checkInvalidCertificateProperty() {
		if (properties.trustInvalidCertificates) {
			trustAllCertificates();
		}
	}

	/**
	 * Replaces the default SSL socket factory and hostname verifier of HttpsURLConnection. This
	 * affects every HttpsURLConnection opened afterwards in this JVM that does not set its own.
	 */
	private void trustAllCertificates() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				// don't check
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				// don't check
			}
		}};

		// Install the all-trusting trust manager
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (GeneralSecurityException gse) {
		}

		// Create all-trusting host name verifier
		HostnameVerifier allHostsValid = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession sslSession) {
				return true;
			}
		};

		// Install the all-trusting host verifier
		HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
	}
}
