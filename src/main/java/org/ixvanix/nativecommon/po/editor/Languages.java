/*
 * Wraps a map of known languages keyed by id. Lookup by id is a map get, while lookup by display
 * name scans the values in map order and returns the first match, or null.
 */
package org.ixvanix.nativecommon.po.editor;

import java.util.Map;

import org.ixvanix.nativecommon.po.model.Language;

/**
 * The known languages, by id and by display name.
 */
public class Languages {

	private final Map<String, Language> langTable;

	public Languages(Map<String, Language> langTable) {
		this.langTable = langTable;
	}

	public Map<String, Language> getLangTable() {
		return langTable;
	}

	public Language getLangById(String id) {
		return langTable.get(id);
	}

	public Language getLangByName(String name) {
		for (Language lang : langTable.values()) {
			if (lang.getLang().equals(name)) {
				return lang;
			}
		}
		return null;
	}

	public boolean contain(String id) {
		return langTable.containsKey(id);
	}
}
