/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.converter), which no
 * registry serves. Written from this project's callers only: XML (XMI) round trip of licence model
 * objects with EMF's own serializer.
 */
package com.in2soft.licensemanager.converter;

import com.in2soft.licensemanager.v002.LicenseManagerPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Writes copies of model objects as XMI and reads them back. With <code>encoded</code> the XML
 * travels as Base64 text.
 */
public final class EmfXmlConverter {

	private EmfXmlConverter() {
	}

	public static String convertToXml(EObject object) {
		return write(java.util.Collections.singletonList(object));
	}

	public static String convertToXml(EList<?> objects, boolean encoded) {
		String xml = write(objects);
		return encoded ? Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) : xml;
	}

	public static EList<EObject> convertToEList(String data, boolean encoded) throws IOException {
		byte[] xml;
		try {
			xml = encoded ? Base64.getMimeDecoder().decode(data) : data.getBytes(StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new IOException("Data is not Base64", e);
		}
		Resource resource = newResource();
		try {
			resource.load(new ByteArrayInputStream(xml), null);
		} catch (RuntimeException e) {
			throw new IOException("Data is not a licence model document", e);
		}
		return new BasicEList<EObject>(resource.getContents());
	}

	@SuppressWarnings("unchecked")
	private static String write(Collection<?> objects) {
		// Copies, so that contained objects stay with their container.
		Resource resource = newResource();
		resource.getContents().addAll(EcoreUtil.copyAll((Collection<EObject>) objects));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			resource.save(out, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static Resource newResource() {
		LicenseManagerPackage.eINSTANCE.getName();
		return new XMIResourceImpl(URI.createURI("licence.xmi"));
	}
}
