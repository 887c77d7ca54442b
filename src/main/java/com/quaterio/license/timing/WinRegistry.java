package com.quaterio.license.timing;

import java.lang.reflect.InvocationTargetException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Reads and writes string values of the registry through java.util.prefs, whose user and system
 * roots are the registry's HKEY_CURRENT_USER and HKEY_LOCAL_MACHINE on Windows and a file store
 * elsewhere.
 */
public final class WinRegistry {

	public static final int HKEY_CURRENT_USER = 0x80000001;
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;

	private WinRegistry() {
	}

	/**
	 * @return the value, or null where none is stored
	 */
	public static String readString(int hkey, String key, String valueName)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return node(hkey, key).get(valueName, null);
	}

	public static void createKey(int hkey, String key)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		flush(node(hkey, key));
	}

	public static void writeStringValue(int hkey, String key, String valueName, String value)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Preferences node = node(hkey, key);
		node.put(valueName, value);
		flush(node);
	}

	private static Preferences node(int hkey, String key) {
		Preferences root;
		if (hkey == HKEY_CURRENT_USER) {
			root = Preferences.userRoot();
		} else if (hkey == HKEY_LOCAL_MACHINE) {
			root = Preferences.systemRoot();
		} else {
			throw new IllegalArgumentException("hkey=" + hkey);
		}
		return root.node(key.replace('\\', '/'));
	}

	private static void flush(Preferences node) throws InvocationTargetException {
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new InvocationTargetException(e);
		}
	}
}
