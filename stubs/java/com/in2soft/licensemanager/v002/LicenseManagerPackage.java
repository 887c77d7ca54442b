/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only: the Ecore package of the licence model, built in code.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The licence model: every class of this package with its attributes and contained objects.
 */
public final class LicenseManagerPackage {

	public static final String NS_URI = "urn:licensemanager:v002";

	private static final EcoreFactory ECORE = EcoreFactory.eINSTANCE;
	private static final EcorePackage TYPES = EcorePackage.eINSTANCE;

	public static final EPackage eINSTANCE = create();

	private LicenseManagerPackage() {
	}

	private static EPackage create() {
		EPackage pkg = ECORE.createEPackage();
		pkg.setName("v002");
		pkg.setNsPrefix("lm");
		pkg.setNsURI(NS_URI);
		pkg.setEFactoryInstance(LicenseManagerFactory.eINSTANCE);

		EClass feature = eClass(pkg, "Feature", null);
		attribute(feature, "id", TYPES.getEString());
		EClass level = eClass(pkg, "AuthorizationLevel", null);
		attribute(level, "id", TYPES.getEInt());
		attribute(level, "name", TYPES.getEString());
		EClass featureAuthorization = eClass(pkg, "FeatureAuthorization", null);
		contains(featureAuthorization, "feature", feature, false);
		attribute(featureAuthorization, "grantedVersion", TYPES.getEString());
		contains(featureAuthorization, "authorizationLevel", level, false);
		EClass license = eClass(pkg, "License", null);
		contains(license, "featureAuthorization", featureAuthorization, false);
		attribute(license, "expiration", TYPES.getEDate());
		attribute(license, "expirationFloat", TYPES.getEDate());
		attribute(license, "hardwareid", TYPES.getEString());
		attribute(license, "logo", TYPES.getEByteArray());
		EClass password = eClass(pkg, "Password", null);
		attribute(password, "password", TYPES.getEString());
		EClass profileDefinition = eClass(pkg, "ProfileDefinition", null);
		attribute(profileDefinition, "name", TYPES.getEString());
		EClass profile = eClass(pkg, "Profile", null);
		contains(profile, "profileDefinition", profileDefinition, false);
		contains(profile, "containedLicenses", license, true);
		EClass abstractUser = eClass(pkg, "AbstractUser", null);
		abstractUser.setAbstract(true);
		attribute(abstractUser, "username", TYPES.getEString());
		attribute(abstractUser, "enabled", TYPES.getEBoolean());
		contains(abstractUser, "currentPassword", password, false);
		contains(abstractUser, "licenses", license, true);
		EClass user = eClass(pkg, "User", abstractUser);
		for (String name : new String[] {"firstname", "lastname", "company", "address", "locale"}) {
			attribute(user, name, TYPES.getEString());
		}
		contains(user, "profiles", profile, true);
		EClass keyPair = eClass(pkg, "KeyPair", null);
		attribute(keyPair, "id", TYPES.getEString());
		attribute(keyPair, "publicKey", TYPES.getEString());
		EClass granted = eClass(pkg, "GrantedLicenses", null);
		contains(granted, "user", abstractUser, false);
		contains(granted, "keys", keyPair, true);
		contains(granted, "authorizationLevels", level, true);
		EClass registration = eClass(pkg, "RegistrationRequest", null);
		attribute(registration, "email", TYPES.getEString());

		EPackage.Registry.INSTANCE.put(NS_URI, pkg);
		return pkg;
	}

	private static EClass eClass(EPackage pkg, String name, EClass superType) {
		EClass eClass = ECORE.createEClass();
		eClass.setName(name);
		if (superType != null) {
			eClass.getESuperTypes().add(superType);
		}
		pkg.getEClassifiers().add(eClass);
		return eClass;
	}

	private static void attribute(EClass owner, String name, EDataType type) {
		EAttribute attribute = ECORE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		owner.getEStructuralFeatures().add(attribute);
	}

	private static void contains(EClass owner, String name, EClassifier type, boolean many) {
		EReference reference = ECORE.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setContainment(true);
		reference.setUpperBound(many ? -1 : 1);
		owner.getEStructuralFeatures().add(reference);
	}
}
