/*
 * Computes a system id as the String hash of a host fingerprint and caches it in a static field.
 * On Windows the fingerprint joins BIOS, processor and baseboard serials read over WMI through the
 * JACOB COM bridge with the host name; on other systems it is a network interface's MAC address.
 * Both methods are static and synchronized on the class, so concurrent callers share one
 * computation.
 */
package com.quaterio.license.hardwareid;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.EnumVariant;
import com.jacob.com.Variant;

import java.awt.Component;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HardwareIdTool {

	private static final Logger LOGGER = Logger.getLogger(HardwareIdTool.class.getName());
	/**
	 * -1 means not yet computed. It stays -1 when no fingerprint is found, so the next call tries
	 * again.
	 */
	private static int cachedCode = -1;

	public static synchronized int getHardwareCode(Component parent) throws IOException {

		if (cachedCode == -1) {

			String id = null;

			// A case-insensitive "win" in os.name selects the WMI path. Other systems use the MAC
			// of the interface bound to the local host address, else of the first interface with one.
			if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
				id = getAlternativeHWCode();
			} else {

				// If the local host cannot be resolved, UnknownHostException, an IOException,
				// leaves this method and nothing is cached.
				InetAddress address = InetAddress.getLocalHost();
				NetworkInterface network = NetworkInterface.getByInetAddress(address);
				byte[] mac = network == null ? null : network.getHardwareAddress();
				// A host name bound to a loopback address has no hardware address.
				if (mac == null) {
					for (NetworkInterface other : Collections.list(NetworkInterface.getNetworkInterfaces())) {
						mac = other.getHardwareAddress();
						if (mac != null) {
							break;
						}
					}
				}

				// The MAC bytes are decoded with the platform default charset before hashing, so
				// the resulting code depends on that charset. Without any MAC the id stays null.
				if (mac != null) {
					id = new String(mac);
				}
			}

			if (id == null) {
				LOGGER.warning("Error retrieving SystemID: Function returned null");
			} else {
				// String.hashCode can give any int, negative ones included.
				cachedCode = id.hashCode();
			}
		}

		// Logs -1 when no code could be computed.
		LOGGER.fine(new StringBuilder("SystemID: ").append(cachedCode).toString());

		return cachedCode;
	}

	private static synchronized String getAlternativeHWCode() {

		// Joins this thread to a COM multithreaded apartment; the finally block releases it even
		// when a WMI call throws.
		ComThread.InitMTA();
		String bios = "";
		String processorID = "";
		String hddSerial = "";
		String motherboardSN = "";
		String computername = "";

		try {
			ActiveXComponent wmi = new ActiveXComponent("winmgmts:\\\\.");
			// Each WMI class has its own try, and only IllegalStateException is caught there. A
			// failing class therefore leaves its string empty or partly filled while the others
			// still run.
			try {
				// Serials of all instances are appended in enumeration order; two BIOS entries A
				// and B give AB.
				final Variant biosInstances = wmi.invoke("InstancesOf", "Win32_BIOS");
				final EnumVariant en = new EnumVariant(biosInstances.getDispatch());
				while (en.hasMoreElements()) {
					final ActiveXComponent bb = new ActiveXComponent((en.nextElement()).getDispatch());
					bios += bb.getPropertyAsString("SerialNumber");
				}
			} catch (IllegalStateException ex) {
				LOGGER.log(Level.WARNING, "Could not get BIOS Serial!", ex);
			}

			try {
				final Variant processorInstances = wmi.invoke("InstancesOf", "Win32_Processor");
				final EnumVariant en = new EnumVariant(processorInstances.getDispatch());
				while (en.hasMoreElements()) {
					final ActiveXComponent bb = new ActiveXComponent((en.nextElement()).getDispatch());
					processorID += bb.getPropertyAsString("ProcessorId");
				}
			} catch (IllegalStateException ex) {
				LOGGER.log(Level.WARNING, "Could not get ProcessorId!", ex);
			}

			try {
				final Variant motherboardInstances = wmi.invoke("InstancesOf", "Win32_BaseBoard");
				final EnumVariant en = new EnumVariant(motherboardInstances.getDispatch());
				while (en.hasMoreElements()) {
					final ActiveXComponent bb = new ActiveXComponent( (en.nextElement()).getDispatch());
					motherboardSN += bb.getPropertyAsString("SerialNumber");
				}
			} catch (IllegalStateException ex) {
				LOGGER.log(Level.WARNING, "Could not get MotherboardSN!", ex);
			}
		} finally {
			ComThread.Release();
		}

		try {
			// Read after the COM release; if the lookup fails the name stays empty.
			computername = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			LOGGER.log(Level.WARNING, "Could not get Computer name!", ex);
		}

		// The parts are joined in a fixed order; any other order would hash to a different code.
		final String id = bios + processorID + hddSerial + computername + motherboardSN;
		return id;
	}
}
