package org.ixvanix.nativecommon.po.model;

/**
 * A language that a PO file can hold: its id, the PO file name's stem (such
 * as en_US), and its display name.
 */
public class Language {

	private final String id;
	private final String lang;

	public Language(String id, String lang) {
		this.id = id;
		this.lang = lang;
	}

	public String getId() {
		return id;
	}

	public String getLang() {
		return lang;
	}
}
