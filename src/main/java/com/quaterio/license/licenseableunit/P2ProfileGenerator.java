/*
 * Registers, with the provisioning agent of the running framework, a p2 profile built from the
 * bundles it is given. createProfile looks up the agent and its profile registry through the
 * plug-in's bundle context and adds a profile whose install folder and cache are both the given
 * directory. With the profile locked, it adds one installable unit per bundle from createUnit and
 * writes the profile back. Each unit provides its bundle's symbolic name and version, and requires
 * the unit of every other non-system bundle it is wired to, so the unit dependencies follow the
 * runtime wiring.
 */
package com.quaterio.license.licenseableunit;

import com.quaterio.license.Activator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Creates a p2 profile for a platform that runs without one: an installable unit for each running
 * bundle, requiring the units of the bundles it is wired to.
 */
public final class P2ProfileGenerator {

	private P2ProfileGenerator() {
	}

	/**
	 * Adds the profile <code>profileId</code>, installed in <code>p2Dir</code>, to the profile registry
	 * of the running provisioning agent.
	 */
	public static void createProfile(String profileId, File p2Dir, List<Bundle> bundles) throws CoreException {
		BundleContext context = Activator.getContext();
		IProvisioningAgent agent = (IProvisioningAgent) context.getService(context.getServiceReference(IProvisioningAgent.SERVICE_NAME));
		// The concrete registry class is used because the steps below need validate, lockProfile,
		// updateProfile and unlockProfile on it.
		SimpleProfileRegistry registry = (SimpleProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		Map<String, String> properties = new HashMap<String, String>();
		// The install folder and the cache both point at p2Dir.
		properties.put(IProfile.PROP_INSTALL_FOLDER, p2Dir.getAbsolutePath());
		properties.put(IProfile.PROP_CACHE, p2Dir.getAbsolutePath());
		// validate turns the IProfile returned by addProfile into the mutable Profile that
		// installable units can be added to.
		Profile profile = registry.validate(registry.addProfile(profileId, properties));
		// The lock is held only while units are added and written; the finally block releases it
		// even when createUnit or updateProfile throws.
		registry.lockProfile(profile);
		try {
			for (Bundle bundle : bundles) {
				profile.addInstallableUnit(createUnit(bundle));
			}
			// Without this call the added units would stay only in this Profile object and never
			// reach the registry.
			registry.updateProfile(profile);
		} finally {
			registry.unlockProfile(profile);
		}
	}

	private static IInstallableUnit createUnit(Bundle bundle) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		// The OSGi version string, such as "1.0.0", is parsed into a p2 Version so both the id and
		// the provided capability carry the same value.
		Version version = Version.create(bundle.getVersion().toString());
		description.setId(bundle.getSymbolicName());
		description.setVersion(version);
		// The capability sits in the installable-unit id namespace under the symbolic name, which
		// is what the requirements built below name, so wiring between two given bundles becomes a
		// dependency between their units.
		description.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, bundle.getSymbolicName(), version)});
		List<IRequirement> requirements = new ArrayList<IRequirement>();
		// A bundle with no wiring gets a unit with no requirements.
		BundleWiring wiring = bundle.adapt(BundleWiring.class);
		if (wiring != null) {
			// A null namespace returns the required wires of every namespace, so imported packages
			// and required bundles both add requirements; two wires to the same provider add two
			// equal requirements.
			for (BundleWire wire : wiring.getRequiredWires(null)) {
				Bundle provider = wire.getProvider().getBundle();
				// Wires to the bundle itself and to the system bundle, id 0, are dropped, so no
				// requirement names a unit for the framework.
				if (provider != bundle && provider.getBundleId() != 0) {
					// The empty range accepts any version of the provider; a null filter with
					// optional and multiple false makes a plain mandatory requirement.
					requirements.add(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, provider.getSymbolicName(),
							VersionRange.emptyRange, null, false, false));
				}
			}
		}
		description.setRequirements(requirements.toArray(new IRequirement[requirements.size()]));
		return MetadataFactory.createInstallableUnit(description);
	}
}
