package com.quaterio.license;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaterio.license.LicenseManager.HwCodeSource;
import com.quaterio.license.hardwareid.HardwareIdService;

import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The system id when the host name resolves to a loopback address, which has no hardware address.
 * Its own class, so that the host name is looked up this way from the start.
 */
class HardwareIdLoopbackTest {

	@Test
	void systemIdUsesAnInterfaceWithAHardwareAddress() throws Exception {
		Path hosts = Files.createTempFile("hosts", "");
		Files.writeString(hosts, "127.0.0.1 " + Files.readString(Path.of("/proc/sys/kernel/hostname")).trim() + "\n");
		System.setProperty("jdk.net.hosts.file", hosts.toString());
		Set<Integer> macCodes = new HashSet<Integer>();
		for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (network.getHardwareAddress() != null) {
				macCodes.add(new String(network.getHardwareAddress()).hashCode());
			}
		}
		LicenseManager.INSTANCE.getProperties().hwCodeSource = HwCodeSource.SYSTEM_ONLY;
		int id = LicenseManager.INSTANCE.getService(HardwareIdService.class).getHardwareId();
		assertTrue(macCodes.contains(id), id + " is the hash of one of " + macCodes);
	}
}
