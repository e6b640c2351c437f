package org.ixvanix.common.util;

import java.io.File;

public class FileUtil {

	public static String appendPath(String parent, String child) {
		return parent + File.separator + child;
	}

	/**
	 * @return the text after the last dot of the file name, null when there is none
	 */
	public static String getFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? null : fileName.substring(dot + 1);
	}
}
