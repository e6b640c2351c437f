/*
 * Holds a project's loaded PO files, keyed by locale code in a TreeMap so the codes come back
 * sorted. Putting a code again replaces its file, and an unknown code gives null.
 */
package org.ixvanix.nativecommon.po;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.ixvanix.nativecommon.po.model.POFile;

/**
 * A project's loaded PO files, by language id.
 */
public class NativeLocaleMessageHandler {

	private final Map<String, POFile> poFiles = new TreeMap<String, POFile>();

	public List<String> getLocaleCodes() {
		// Returns a copy, so changing the returned list leaves the map as it is.
		return new ArrayList<String>(poFiles.keySet());
	}

	public POFile getPOFile(String localeCode) {
		return poFiles.get(localeCode);
	}

	public void putLocaleData(String localeCode, POFile file) {
		poFiles.put(localeCode, file);
	}

	public void removeLocale(String localeCode) {
		poFiles.remove(localeCode);
	}
}
