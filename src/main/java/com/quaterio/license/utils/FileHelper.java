package com.quaterio.license.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileHelper {

	private FileHelper() {
	}

	/**
	 * Reads the whole file as UTF-8 text.
	 */
	public static String readFileAsString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
