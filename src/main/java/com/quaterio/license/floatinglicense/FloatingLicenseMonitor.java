package com.quaterio.license.floatinglicense;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.quaterio.license.LicenseManager;

import java.io.IOException;
import java.security.AccessController;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

public class FloatingLicenseMonitor {

	//Set the update interval time to this many minutes. Must be greater than zero.
	private final int RESCHEDULE_RATE = 1;
	//Prolong a license after x minutes before it expires
	private final int PROLONG_BEFORE_EXPIRATION = 5;
	protected ScheduledExecutorService executor;
	private static final Logger LOGGER = Logger
			.getLogger(FloatingLicenseMonitor.class.getName());

	public FloatingLicenseMonitor() {
		executor = Executors.newSingleThreadScheduledExecutor();
	}
	
	/**
	 * Start the monitoring thread to prolong float licences before they expire.
	 * Floating License monitoring needs a Subject to work. Thus the calling thread
	 * needs to be privileged.
	 */
	public void start() {
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject != null) {
			executor.schedule(runnable, 0, TimeUnit.MINUTES);
		}else{
			LOGGER.warning("FloatingLicenseMonitor can only get started after subject authentication. FloatingLicenseMonitor not started.");
			throw new RuntimeException("FloatingLicenseMonitor can only get started after subject authentication");
		}
	}
	
	/**
	 * stops the monitoring thread
	 */
	public void stop() {
		//Forces shutdown even before the thread got started or idled
		executor.shutdownNow();
	}
	
	public boolean isTerminated(){
		return executor.isTerminated();
	}
	
	
	protected Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				checkFloatingLicenses();
			} finally {
				executor.schedule(runnable, RESCHEDULE_RATE, TimeUnit.MINUTES);
			}
		}
	};
	

	/**
	 * Check the expiration time of all floating licenses to see if anyone needs to get updated.
	 */
	protected void checkFloatingLicenses() {
		FloatingLicenseService floatingLicenseService = LicenseManager.INSTANCE.getFloatingLicenseService();
		List<License> installedFloatingLicenses = floatingLicenseService.getInstalledFloatingLicenses();
		//When checking on new expiration times we request a set of new floating licenses at once. 
		//So we only need to detect that one license needs to get prolonged.
		for (License license : installedFloatingLicenses) {
			if(needsProlongation(license.getExpirationFloat())){
				LOGGER.log(Level.FINER, "Found a license that needs to be updated. updating all licenses at once");
				try {
					GrantedLicenses prolongedLicenses = floatingLicenseService.prolongAllFloatingLicense();
					if( prolongedLicenses != null){
						LOGGER.log(Level.FINER, "Installed a prolonged set of licenses");
					} else {
						LOGGER.log(Level.FINER, "Got NULL as granted licenses");
					}
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, e.getMessage());
				} catch (AbstractUserStateException e) {
					LOGGER.log(Level.WARNING, e.getMessage());
				}
				break;//prolonged all licenses already, so pointless to look at the others
			}
			
		}
	}
	
	/**
	 * Checks whether the given expiration time is at most {@link FloatingLicenseMonitor#PROLONG_BEFORE_EXPIRATION}
	 * minutes away from now or has already passed.
	 * @param expirationFloat
	 * @return boolean 
	 */
	protected boolean needsProlongation(Date expirationFloat){
		Date now = new Date();
		
		
		long diff = expirationFloat.getTime() - now.getTime();
		long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
		//At most PROLONG_BEFORE_EXPIRATION minutes left, or already expired
		if(diffInMinutes <= PROLONG_BEFORE_EXPIRATION ){
			LOGGER.log(Level.FINEST, String.format("A floating license will expire in %d minutes", diffInMinutes));
			return true;
		}
		return false;
		
	}
}
