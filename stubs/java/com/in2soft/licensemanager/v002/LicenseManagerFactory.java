/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only: the factory that builds the model's objects.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class LicenseManagerFactory extends EFactoryImpl {

	public static final LicenseManagerFactory eINSTANCE = new LicenseManagerFactory();

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getName()) {
		case "Feature": return new Feature();
		case "AuthorizationLevel": return new AuthorizationLevel();
		case "FeatureAuthorization": return new FeatureAuthorization();
		case "License": return new License();
		case "Password": return new Password();
		case "ProfileDefinition": return new ProfileDefinition();
		case "Profile": return new Profile();
		case "User": return new User();
		case "KeyPair": return new KeyPair();
		case "GrantedLicenses": return new GrantedLicenses();
		case "RegistrationRequest": return new RegistrationRequest();
		default: throw new IllegalArgumentException("No class " + eClass.getName() + " in the licence model");
		}
	}

	public Password createPassword() {
		return new Password();
	}
}
