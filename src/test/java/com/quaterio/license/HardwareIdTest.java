/*
 * Checks the hardware id from HardwareIdTool and from HardwareIdService under each HwCodeSource,
 * the id change listeners and the scanner thread, and loading of the Matrix native library. The
 * static block points the JDK hosts file at an empty temporary file before any name lookup;
 * resolveHostNameToInterface then maps the machine's host name to the first non-loopback IPv4
 * address whose interface has a hardware address, and keeps that address as mac. The expected
 * system id is therefore the hash of that interface's MAC. Tests change hwCodeSource on the
 * manager's shared properties, so each sets the source it needs.
 */
package com.quaterio.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaterio.license.LicenseManager.HwCodeSource;
import com.quaterio.license.hardwareid.HardwareIdService;
import com.quaterio.license.hardwareid.HardwareIdServiceImpl;
import com.quaterio.license.hardwareid.HardwareIdTool;

import de.calratix.Matrix;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hardware id with the dongle driver stand-in (no dongle attached) and the host name resolved
 * to the machine's own interface address.
 */
class HardwareIdTest {

	private static final Path HOSTS;
	private static byte[] mac;

	static {
		try {
			HOSTS = Files.createTempFile("hosts", "");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		// Read when InetAddress starts, so set before any name is looked up.
		System.setProperty("jdk.net.hosts.file", HOSTS.toString());
	}

	/**
	 * The manager singleton's properties; changes made here stay for every later test in the JVM.
	 */
	private final LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();

	@BeforeAll
	static void resolveHostNameToInterface() throws Exception {
		for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(network.getInetAddresses())) {
				// mac == null keeps only the first matching address; the host name is read from
				// the Linux /proc file.
				if (mac == null && address instanceof Inet4Address && !address.isLoopbackAddress() && network.getHardwareAddress() != null) {
					mac = network.getHardwareAddress();
					String hostName = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
					Files.writeString(HOSTS, address.getHostAddress() + " " + hostName + "\n");
				}
			}
		}
	}

	@Test
	void systemIdHashesTheHardwareAddressOfTheHostInterface() throws Exception {
		int id = HardwareIdTool.getHardwareCode(null);
		// The system id is the String hash of the MAC bytes, and a second call gives the same
		// value.
		assertEquals(new String(mac).hashCode(), id);
		assertEquals(id, HardwareIdTool.getHardwareCode(null));
	}

	@Test
	void hardwareIdOfEachSource() throws Exception {
		HardwareIdService service = LicenseManager.INSTANCE.getService(HardwareIdService.class);
		int systemId = HardwareIdTool.getHardwareCode(null);
		properties.hwCodeSource = HwCodeSource.SYSTEM_ONLY;
		assertEquals(systemId, service.getHardwareId());
		properties.hwCodeSource = HwCodeSource.DONGLE_ONLY;
		// With no dongle attached, the dongle-only source gives a negative id.
		assertTrue(service.getHardwareId() < 0, "no dongle");
		properties.hwCodeSource = HwCodeSource.SYSTEM_OR_DONGLE;
		// SYSTEM_OR_DONGLE falls back to the system id when no dongle is found.
		assertEquals(systemId, service.getHardwareId());
	}

	@Test
	void listenersHearChangesOnceAndTheScannerRunsForDongleSourcesOnly() throws Exception {
		HardwareIdServiceImpl service = new HardwareIdServiceImpl();
		List<Integer> heard = new CopyOnWriteArrayList<Integer>();
		service.addHardwareIdChangedListener(heard::add);
		properties.hwCodeSource = HwCodeSource.SYSTEM_ONLY;
		service.start();
		Thread.sleep(1000);
		// With the system source, starting the service produces no event within a second.
		assertEquals(0, heard.size(), "no scanner for the system id");
		service.getHardwareId();
		service.getHardwareId();
		// Two reads of the same id give a single event: the first value is reported and an
		// unchanged value is not.
		assertEquals(1, heard.size());
		properties.hwCodeSource = HwCodeSource.DONGLE_ONLY;
		service.start();
		TestLicences.waitUntil(() -> heard.size() >= 2);
		// With a dongle source, start runs the scanner, which reports -1.
		assertEquals(-1, heard.get(1).intValue(), "the scanner found no dongle");
		service.stop();
		properties.hwCodeSource = HwCodeSource.SYSTEM_ONLY;
		// After stop, six seconds pass with no further event.
		Thread.sleep(6000);
		assertEquals(2, heard.size(), "the scanner has stopped");
		// Leaves the source at SYSTEM_OR_DONGLE for the tests that follow.
		properties.hwCodeSource = HwCodeSource.SYSTEM_OR_DONGLE;
	}

	@Test
	void withoutADongleDriverTheSystemIdIsUsed() throws Exception {
		properties.hwCodeSource = HwCodeSource.SYSTEM_OR_DONGLE;
		// The build makes no 32-bit driver, so the dongle cannot be read.
		System.setProperty("sun.arch.data.model", "32");
		try {
			assertEquals(HardwareIdTool.getHardwareCode(null), new HardwareIdServiceImpl().getHardwareId());
		} finally {
			System.setProperty("sun.arch.data.model", "64");
		}
	}

	@Test
	void matrixLoadsTheDriverFromTheLibraryPathOrAFolder(@TempDir Path empty) throws Exception {
		String folder = System.getProperty("java.library.path");
		// init without an argument loads the driver from java.library.path; init and loadFromPath
		// with a folder take it from that folder.
		Matrix.init();
		Matrix.init(folder);
		Matrix.loadFromPath(folder);
		// A folder without the driver throws UnsatisfiedLinkError for either method.
		assertThrows(UnsatisfiedLinkError.class, () -> Matrix.init(empty.toString()));
		assertThrows(UnsatisfiedLinkError.class, () -> Matrix.loadFromPath(empty.toString()));
	}
}
