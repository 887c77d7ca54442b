package com.quaterio.license.licenseableunit;

/**
 * Interface describing a licensable unit, which is essentially an entity
 * with a name/id and a version number.
 * 
 */
public interface ILicensableUnit {

	/**
	 * Return a string printable name for this unit.
	 * 
	 * @return a string describing this unit.
	 */
	String getId();

	/**
	 * Return the version of this unit.
	 * 
	 * @return a string describing the version number.
	 */
	String getVersion();

}
