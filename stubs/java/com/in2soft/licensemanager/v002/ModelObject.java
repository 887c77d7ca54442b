/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only: the common base of the model's objects.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * An EMF object of the licence model whose class is the package's class of the same simple name.
 */
public abstract class ModelObject extends DynamicEObjectImpl {

	protected ModelObject() {
		eSetClass((EClass) LicenseManagerPackage.eINSTANCE.getEClassifier(getClass().getSimpleName()));
	}

	protected Object get(String feature) {
		return eGet(eClass().getEStructuralFeature(feature));
	}

	@SuppressWarnings("unchecked")
	protected <T> EList<T> list(String feature) {
		return (EList<T>) get(feature);
	}
}
