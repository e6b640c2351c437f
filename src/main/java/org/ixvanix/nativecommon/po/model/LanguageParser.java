/*
 * Loads languages.properties from beside this class and turns each id = name line into a Language,
 * held in a TreeMap by id so iteration follows id order. Each call reads the resource again and
 * returns a new Languages.
 */
package org.ixvanix.nativecommon.po.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.ixvanix.nativecommon.po.editor.Languages;

/**
 * Reads the known languages from languages.properties, shipped beside this
 * class: a line each, id = display name.
 */
public class LanguageParser {

	public static Languages process() {
		Properties properties = new Properties();
		try (InputStream in = LanguageParser.class.getResourceAsStream("languages.properties")) { //$NON-NLS-1$
			// Read through a UTF-8 reader rather than the raw stream, since loading the stream
			// would decode it as ISO-8859-1.
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Map<String, Language> table = new TreeMap<String, Language>();
		for (String id : properties.stringPropertyNames()) {
			table.put(id, new Language(id, properties.getProperty(id)));
		}
		return new Languages(table);
	}
}
