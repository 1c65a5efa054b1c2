/*
 * Holds shared helpers: the platform line separator and a check that a file opens as a zip
 * archive.
 */
package com.callebex.builder.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public final class Util {
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private Util() {
	}

	/**
	 * Any IOException, including a missing file or content that is not a zip, gives false. The
	 * archive is closed again at once.
	 */
	public static boolean isZipFileValid(File file) {
		try (ZipFile zipFile = new ZipFile(file)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
