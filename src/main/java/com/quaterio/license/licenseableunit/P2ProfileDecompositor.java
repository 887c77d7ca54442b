/*
 * Finds the top-level installable units of the running p2 profile and turns them into licensable
 * units made of id and version. findCandidates drops fragments and any unit that a non-fragment
 * unit requires. findRoots keeps those left whose id has one of two fixed prefixes, while
 * getLicensableUnits(Bundle) keeps those whose requirement graph reaches the bundle's unit and
 * adds units stored by addAdditionalLicensableUnits. getProfile locates the profile, falling back
 * to a self-hosted one that it generates from the running bundles if needed.
 */
package com.quaterio.license.licenseableunit;

import com.quaterio.license.Activator;
import com.quaterio.license.exception.PlatformSetupException;
import com.quaterio.license.utils.ServiceHelper;
import com.quaterio.license.versioning.VersioningService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.engine.ProfileRegistryComponent;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IVersionFormat;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionFormatException;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Class which decomposes an p2 profile to get all contained IUs and tries find the main IUs (those without
 * a parent). This does not fully check the dependency tree.
 *  
 */
public class P2ProfileDecompositor implements LicensableUnitProvider {

	/**
	 * Set once in the constructor; it stays null if the pattern fails to compile.
	 */
	private IVersionFormat versionFormatter;
	/**
	 * Grows with each addAdditionalLicensableUnits call and is added to the result only by
	 * getLicensableUnits(Bundle), not by the no-argument variant.
	 */
	private List<ILicensableUnit> additionalLicensableUnits = new ArrayList<ILicensableUnit>();

	private static final Logger LOGGER = Logger.getLogger(P2ProfileDecompositor.class.getName());
	
	/**
	 * Creates a new decompositor and compiles its version format
	 */
	public P2ProfileDecompositor() {

		try {
			versionFormatter = Version.compile("n[.n=0;[.n=0;]][.S=!;]" );

		} catch (VersionFormatException e) {
			LOGGER.log(Level.SEVERE, "Exception during creation of version formatter. THIS SHOULD NEVER HAPPEN.", e);
		}
	}

	@Override
	public Set<ILicensableUnit> getLicensableUnits() throws PlatformSetupException {

		final IProfile profile = getProfile();
		IQuery<IInstallableUnit> allIUsQuery = QueryUtil.ALL_UNITS;
		// ALL_UNITS matches every installable unit in the profile; NullProgressMonitor reports no
		// progress.
		IQueryResult<IInstallableUnit> allIUs = profile.available(allIUsQuery, new NullProgressMonitor());

		return findRoots(allIUs.toSet());
	}
	
	@Override
	public Set<ILicensableUnit> getLicensableUnits(Bundle bundle) throws PlatformSetupException {
		final IProfile profile = getProfile();
		IQuery<IInstallableUnit> allIUsQuery = QueryUtil.ALL_UNITS;
		IQueryResult<IInstallableUnit> allIUs = profile.available(allIUsQuery, new NullProgressMonitor());
		// Unlike findRoots, no id-prefix filter applies here, so any root can stay if it reaches
		// the bundle.
		Set<IInstallableUnit> result = findCandidates(allIUs.toSet());
		IInstallableUnit bundleIU = null;
		// Matches the bundle's symbolic name against unit ids; if several versions share the id,
		// the last one in set order wins.
		for(IInstallableUnit r:allIUs.toSet())
		{
			if(r.getId().equals(bundle.getSymbolicName()))
			{
				bundleIU = r;
			}
		}
		Set<IInstallableUnit> removalSet = new HashSet<IInstallableUnit>();
		for(IInstallableUnit candidate:result)
		{
			// toArray is called once per candidate because hasRequirementRecursive nulls entries
			// as visited marks, and those marks must not carry over to the next candidate.
			if(!hasRequirementRecursive(candidate, bundleIU, allIUs.toArray(IInstallableUnit.class)))
			{
				removalSet.add(candidate);
			}
		}
		result.removeAll(removalSet);
		
		final Set<ILicensableUnit> requiredLicenseableUnits = new HashSet<ILicensableUnit>(result.size());
		for (IInstallableUnit resultIU : result) {
			String id = resultIU.getId();
			if (id.endsWith(".product")) {
				id = id.substring(0, id.length() - ".product".length());
			}
			requiredLicenseableUnits.add(new LicensableUnit(id, resultIU.getVersion().toString() ));
		}
		
		// Added after the check, so extra units skip the requirement test.
		requiredLicenseableUnits.addAll(additionalLicensableUnits);
		
		return requiredLicenseableUnits;
	}

	/**
	 * Depth-first search over requirements. Example: candidate A requires B, and B requires the
	 * wanted unit W. A's slot is nulled; W does not satisfy A's requirement, but B does and is
	 * unvisited, so the search recurses into B. There W satisfies B's requirement, and true
	 * returns up to A.
	 */
	private boolean hasRequirementRecursive(IInstallableUnit parent, IInstallableUnit wanted, IInstallableUnit[] allIU) {
		LOGGER.finest("hasRequirementRecursive: " + parent);
		// Nulling the parent's slot marks it visited, so cycles end and each unit is expanded at
		// most once per search, across sibling branches too.
		for (int i = 0; i < allIU.length; i++) {
			if(parent.equals(allIU[i]))
			{
				allIU[i] = null;
			}
		}
		
		Collection<IRequirement> requirements = parent.getRequirements();
		for(IRequirement requirement:requirements)
		{
			// The wanted unit is tested before any other unit, so a direct requirement ends the
			// search at once.
			if(wanted.satisfies(requirement))
			{
				return true;
			}
			for(IInstallableUnit child:allIU)
			{
				if(child != null)
				{
					if(child.satisfies(requirement))
					{
						if(hasRequirementRecursive(child, wanted, allIU))
						{
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Analyze all the given units and find those ius (except for fragments) which are not
	 * required by any other unit. Such a unit is interpreted to be a toplevel-data-object and
	 * is added to the key list if its id belongs to one of the known product namespaces.
	 *  
	 * @param allIUs all units of the profile
	 * @return the root units as licensable units
	 */
	@SuppressWarnings("deprecation")
	protected Set<ILicensableUnit> findRoots(final Set<IInstallableUnit> allIUs) {
		Set<IInstallableUnit> candidates = findCandidates(allIUs);
		
		final Set<ILicensableUnit> rootIus = new HashSet<ILicensableUnit>(candidates.size());
		for (IInstallableUnit resultIU : candidates) {
			String id = resultIU.getId();
			if (id.endsWith(".product")) {
				id = id.substring(0, id.length() - ".product".length());
			}
			// Only roots whose id, after the suffix is stripped, starts with one of these two
			// prefixes become licensable units; all other roots are dropped.
			if (id.startsWith("com.in2soft.") || id.startsWith("com.quaterio")) {
				rootIus.add(new LicensableUnit(id, resultIU.getVersion().toString()));
			}
		}
		return rootIus;
	}

	private Set<IInstallableUnit> findCandidates(final Set<IInstallableUnit> allIUs) {
		
		// Starts from every unit and removes units until only those that no non-fragment unit
		// requires remain.
		final Set<IInstallableUnit> candidates = new HashSet<IInstallableUnit>(allIUs);
		for (IInstallableUnit iu : allIUs) {
		
			// the shared profile unit is not taken into account
			if ("Shared profile".equals(iu.getProperty("org.eclipse.equinox.p2.name"))) {
				// Skipped only as a requirer: the unit itself stays a candidate unless another
				// unit requires it.
				continue;
			}
			
			// Fragments leave the candidates. Their requirements are still looped over below but
			// remove nothing, because the inner check tests whether the requiring unit is a
			// fragment.
			if(isFragment(iu))
			{
				candidates.remove(iu);
			}
			
			final Collection<IRequirement> requirements = iu.getRequirements();
			for (IRequirement requirement : requirements) {
				// Removals are gathered per requirement and applied after the loop, since removing
				// from candidates while iterating over it would throw
				// ConcurrentModificationException.
				final Set<IInstallableUnit> removalSet = new HashSet<IInstallableUnit>();
				for (IInstallableUnit candidate : candidates) {
					// Example: feature F requires bundle B, so B satisfies that requirement and
					// leaves the candidates, while F stays unless some unit requires it.
					if (candidate.satisfies(requirement)) {
						if(!isFragment(iu))
						{
							removalSet.add(candidate);
						}
					}
				}
				candidates.removeAll(removalSet);
			}
		}
		return candidates;
	}

	private boolean isFragment(IInstallableUnit iu) {
		// A namespace that contains fragment anywhere, such as osgi.fragment, marks the unit.
		Collection<IProvidedCapability> providedCapabilities = iu.getProvidedCapabilities();
		for(IProvidedCapability capability:providedCapabilities)
		{
			if(capability.getNamespace().contains("fragment"))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets the profile which is used as the base for this instance.
	 * 
	 * @return the profile
	 * @throws PlatformSetupException 
	 */
	protected IProfile getProfile() throws PlatformSetupException {

		final BundleContext bundleContext = Activator.getContext();

		if (bundleContext != null) {
			final ServiceReference<?> reference = bundleContext.getServiceReference(IProvisioningAgent.SERVICE_NAME);
			if (reference == null) {
				throw new PlatformSetupException("No IProvisioningAgent registered. Maybe org.eclipse.equinox.p2.core is not installed.");
			}
			IProvisioningAgent agent = (IProvisioningAgent) bundleContext.getService(reference);
			if (agent != null) {
				IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
				if (profileRegistry == null) {
					// If the agent has no registry, one is created from the p2 engine component
					// and registered on the agent, so later calls find it.
					profileRegistry = (IProfileRegistry) new ProfileRegistryComponent().createService(agent);
					agent.registerService(IProfileRegistry.SERVICE_NAME, profileRegistry);
					if (profileRegistry == null) {
						throw new PlatformSetupException("No IProfileRegistry registered. Maybe org.eclipse.equinox.p2.engine is not installed.");
					}
				}
				// The eclipse.p2.profile system property names the profile to read.
				String selfID = System.getProperty("eclipse.p2.profile");
				if (selfID == null) {
					// no profile configured, use the profile of the running system
					selfID = "_SELF_";
				}
				IProfile profile = profileRegistry.getProfile(selfID);
				
				// Fallback order: the named profile, then one called self-hostedProfile, then one
				// generated under that same name from the installed bundles.
				if(profile == null)
				{
					LOGGER.fine("No profile with id='" + selfID + "' found. Trying to find a self-hostedProfile.");
					selfID = "self-hostedProfile";
					profile = profileRegistry.getProfile(selfID);
					if (profile == null) {
						LOGGER.fine("No self-hostedProfile found. Trying to derive a profile from the currently running system.");
						final Bundle[] bundles = Activator.getContext().getBundles();
						try {
							final String property = System.getProperty("osgi.instance.area");
							if (property != null) {
								File eclipseDir = null;
								// For example, "file:/C:/ws" becomes "C:/ws" on Windows, and
								// "file:/home/ws" becomes "/home/ws" elsewhere. The profile goes
								// into its p2 subfolder.
								if(System.getProperty("os.name").startsWith("Windows")){
									eclipseDir = new File( property.replace("file:/", "") );
								}
								else
								{
									eclipseDir = new File( property.replace("file:/", "/") );
								}
								if(eclipseDir != null) {
									LOGGER.fine("Creating a self-hostedProfile in: " + eclipseDir + "/p2");
									File p2Dir = new File( eclipseDir, "p2" );
									// The p2 folder is created if absent and passed to the
									// generator together with selfID.
									if(!p2Dir.exists()) {
										p2Dir.mkdir();
									}
									LOGGER.finest("Trying to create a profile using P2ProfileGenerator");
									P2ProfileGenerator.createProfile(selfID, p2Dir, Arrays.asList(bundles));
									LOGGER.finest("Successfully created a new profile using P2ProfileGenerator");
								}
							}
							else {
								LOGGER.severe("Property 'osgi.instance.area' not set. Required to store the p2 profile");
							}
						} catch (CoreException e) {
							LOGGER.log(Level.SEVERE, "Cannot generate p2 profile", e);
						}
						
						// Read again from the registry after generation. If generation failed or
						// osgi.instance.area was not set, this stays null and the next check
						// throws.
						profile = profileRegistry.getProfile(selfID);
					}
					
					if(profile == null) {
						throw new PlatformSetupException("No Profile found. Maybe this software has been launched with an Eclipse launcher and no appropriate profilehas been registered by exporting the product and setting the VM arguments eclipse.p2.data.area=locationOfTheP2Directory and eclipse.p2.profile=nameOfTheProfile");
					}
				}
				
				
				return profile;
			}
		}
		// Reached when there is no bundle context or the agent service is null.
		return null;
	}

	public Set<ILicensableUnit> getRequiredLicenseableUnits() {
		return getLicensableUnits(null);
	}

	/**
	 * For each given unit, a matching feature group in the profile overrides its version. Example:
	 * unit x at 1.0 with groups x.feature.group at 2.1.0 and 2.3.0 adds x at 2.3.0; with no such
	 * group the unit is added unchanged.
	 */
	public void addAdditionalLicensableUnits(ILicensableUnit[] licensableUnits) {
		IProfile profile = getProfile();
		VersioningService versioningService = ServiceHelper.getVersionFormatService();
		for(ILicensableUnit lu:licensableUnits)
		{
			// $0 and $1 bind to the group-type property and to the id plus .feature.group, so only
			// units flagged as groups with that id match.
			IQuery<IInstallableUnit>  query = QueryUtil.createQuery("select( x | x.properties[$0] == true && x.id == $1)", new Object[] {"org.eclipse.equinox.p2.type.group", lu.getId()+".feature.group"});
			IQueryResult<IInstallableUnit> existingIUs = profile.available(query, new NullProgressMonitor());
			if(!(existingIUs.toSet().size() == 0))
			{
				// The search starts from 0.0.0 as parsed by the versioning service; only a version
				// above it replaces that start value.
				Version highestVersion = versioningService.parse("0.0.0");
				for(IInstallableUnit iu:existingIUs.toSet())
				{
					if(iu.getVersion().compareTo(highestVersion) > 0)
					{
						highestVersion = iu.getVersion();
					}
				}
				ILicensableUnit newLu = new LicensableUnit(lu.getId(), highestVersion.toString());
				this.additionalLicensableUnits.add(newLu);
			}
			else
			{
				this.additionalLicensableUnits.add(lu);
			}
		}
	}

}
