/*
 * Works out the hardware id as the license manager's hwCodeSource selects: from a dongle read
 * through the Matrix library, from the host system id, or from the dongle with the system id as
 * fallback. getHardwareId reads the dongle first where allowed, may fall back to the cached system
 * id, and hands the result to setHardwareCode, which notifies listeners only when the value
 * differs. In the dongle modes, start repeats getHardwareId every five seconds on a thread of its
 * own until stop.
 */
package com.quaterio.license.hardwareid;

import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseManager.HwCodeSource;
import com.quaterio.license.LicenseManagerProperties;

import de.calratix.Matrix;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HardwareIdServiceImpl implements HardwareIdService {

	protected static final Logger LOGGER = Logger.getLogger(HardwareIdServiceImpl.class.getName());

	/**
	 * Last value given to setHardwareCode; it starts at -1, so the first result other than -1
	 * notifies listeners.
	 */
	private int hardwareCode = -1;
	/**
	 * Cached system id; any negative value, including the -2 stored on failure, makes getSystemId
	 * ask HardwareIdTool again on the next call.
	 */
	private int systemId = -1;
	/**
	 * Set only after both Matrix init calls return, so a failed initialisation is tried again on
	 * the next scan.
	 */
	private boolean dongleDriverInitialized;
	private ScheduledExecutorService dongleScanner;
	private Set<HardwareIdChangedListener> hardwareIdChangedListeners = new CopyOnWriteArraySet<HardwareIdChangedListener>();

	@Override
	public int getHardwareId() {

		final LicenseManagerProperties props = LicenseManager.INSTANCE.getProperties();
		int hwCode = -1;

		try {

			if (props.hwCodeSource == HwCodeSource.DONGLE_ONLY || props.hwCodeSource == HwCodeSource.SYSTEM_OR_DONGLE) {
				hwCode = getDongleId();
			}

		} catch (IllegalAccessException e) {
			LOGGER.log(Level.WARNING, "Exception during dongle access", e);
		}

		// && binds tighter than ||. The system id is therefore used when SYSTEM_ONLY is set, or
		// under SYSTEM_OR_DONGLE when the dongle read gave a negative value. Under DONGLE_ONLY the
		// dongle result is kept as it is.
		if (hwCode < 0 && props.hwCodeSource == HwCodeSource.SYSTEM_OR_DONGLE || props.hwCodeSource == HwCodeSource.SYSTEM_ONLY) {
			hwCode = getSystemId();
		}

		// Runs on every lookup, including each scan tick, so plugging in or pulling out a dongle
		// reaches listeners through this call.
		setHardwareCode(hwCode);

		return hwCode;
	}

	private int getSystemId() {
		if (systemId < 0) {
			try {
				systemId = HardwareIdTool.getHardwareCode(null);
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Unable to get HW code", e);
				systemId = -2;
			}
		}
		return systemId;
	}

	/**
	 * Listeners run on the caller's thread while this object's lock is held, so a slow listener
	 * also holds up getDongleId, which takes the same lock.
	 */
	private synchronized void setHardwareCode(int newHwCode) {
		if (hardwareCode != newHwCode) {
			hardwareCode = newHwCode;
			for (HardwareIdChangedListener listener : hardwareIdChangedListeners) {
				listener.hardwareIdChanged(this.hardwareCode);
			}
		}
	}

	/**
	 * Synchronized so that the scanner thread and direct callers run the one-time driver
	 * initialisation only once. Any exception, or a driver that cannot be loaded, is printed, not
	 * rethrown, and the result stays -1.
	 */
	private synchronized int getDongleId() throws IllegalAccessException {
		int DNG_Mem = -1;
		try {

			if (!dongleDriverInitialized) {
				LOGGER.finest("[Dongle initialization] Starting dongle driver initialization");
				Matrix.init();
				LOGGER.finest("[Dongle initialization] Matrix libraries loaded");
				Matrix.Init_MatrixAPI();
				LOGGER.finest("[Dongle initialization] Matrix API loaded");
				dongleDriverInitialized = true;
			}
			LOGGER.finer("[Dongle initialization] Dongle driver initialization finished successfully");

			final int UserCode = 3870397;

			final short DNG_Port = 85;
			final short DNG_Count = 1;

			DNG_Mem = Matrix.Dongle_ReadSerNr(UserCode, DNG_Count, DNG_Port);
			if (DNG_Mem > 0)
				LOGGER.finer("Dongle found");
			else
				LOGGER.finer("No dongle found");
		} catch (Exception | UnsatisfiedLinkError e) {
			// The error is only printed, so the result keeps its last value, -1 if the read never
			// finished.
			e.printStackTrace();
		}

		return DNG_Mem;
	}

	@Override
	public void addHardwareIdChangedListener(HardwareIdChangedListener listener) {
		// Backed by a set, so adding the same listener again registers it once; it may be added
		// while the scanner thread notifies.
		hardwareIdChangedListeners.add(listener);
	}

	@Override
	public void start() {
		if (LicenseManager.INSTANCE.getProperties().hwCodeSource == HwCodeSource.DONGLE_ONLY || LicenseManager.INSTANCE.getProperties().hwCodeSource == HwCodeSource.SYSTEM_OR_DONGLE) {
			Runnable checkDongle = new Runnable() {
				@Override
				public void run() {
					getHardwareId();
				}
			};
			dongleScanner = Executors.newSingleThreadScheduledExecutor();
			// With zero initial delay the first check runs at once. If one run throws, for example
			// from a listener, the executor suppresses all later runs.
			dongleScanner.scheduleAtFixedRate(checkDongle, 0, 5, TimeUnit.SECONDS);
		}
	}

	@Override
	public void stop() {
		if (dongleScanner != null) {
			dongleScanner.shutdownNow();
		}
	}
}
