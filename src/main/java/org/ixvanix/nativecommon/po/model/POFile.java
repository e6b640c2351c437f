/*
 * Reads a gettext PO file line by line into msgid/msgstr pairs, joining quoted continuation lines
 * and undoing escapes. The pair with an empty msgid is kept as the header and the rest are kept in
 * file order. Saving writes the header first, then every entry as one escaped msgid line and one
 * msgstr line, each pair followed by a blank line. Comments, other keywords and the file's
 * original line breaks are therefore not written back. Lookups scan the entry list and use the
 * first matching msgid.
 */
package org.ixvanix.nativecommon.po.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A gettext PO file: its msgid/msgstr pairs in order. The entry with an empty
 * msgid (the header) is kept apart and written back first.
 */
public class POFile {

	private final File file;
	private MsgEntry header;
	private final List<MsgEntry> entries = new ArrayList<MsgEntry>();

	public POFile(File file) {
		this.file = file;
	}

	public void open() throws FileNotFoundException {
		// each msgid with its msgstr; a line that is only a string continues the one before
		List<StringBuilder[]> pairs = new ArrayList<StringBuilder[]>();
		StringBuilder current = null;
		try (Scanner scanner = new Scanner(file, "UTF-8")) { //$NON-NLS-1$
			while (scanner.hasNextLine()) {
				// Trimmed, so indented lines are read the same as unindented ones.
				String line = scanner.nextLine().trim();
				if (line.startsWith("msgid ")) { //$NON-NLS-1$
					current = new StringBuilder(unquote(line.substring(6)));
					pairs.add(new StringBuilder[] { current, null });
				} else if (line.startsWith("msgstr ") && !pairs.isEmpty()) { //$NON-NLS-1$
					current = new StringBuilder(unquote(line.substring(7)));
					pairs.get(pairs.size() - 1)[1] = current;
				} else if (line.startsWith("\"")) { //$NON-NLS-1$
					if (current != null) {
						current.append(unquote(line));
					}
				} else if (!line.isEmpty() && !line.startsWith("#")) { //$NON-NLS-1$
					current = null;
				}
			}
		}
		entries.clear();
		for (StringBuilder[] pair : pairs) {
			// A msgid with no msgstr is not kept.
			if (pair[1] == null) {
				continue;
			}
			MsgEntry entry = new MsgEntry();
			entry.setMsgId(pair[0].toString());
			entry.setMsgStr(pair[1].toString());
			// If several msgids are empty, the last one becomes the header.
			if (entry.getMsgId().isEmpty()) {
				header = entry;
			} else {
				entries.add(entry);
			}
		}
	}

	public void save() throws IOException {
		StringBuilder out = new StringBuilder();
		List<MsgEntry> all = new ArrayList<MsgEntry>(entries);
		if (header != null) {
			all.add(0, header);
		}
		for (MsgEntry entry : all) {
			out.append("msgid \"").append(escape(entry.getMsgId())).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
			out.append("msgstr \"").append(escape(entry.getMsgStr())).append("\"\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Replaces the whole file with the new UTF-8 text.
		Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the list itself, so changes made through it are what save writes.
	 */
	public List<MsgEntry> getMsgEntries() {
		return entries;
	}

	public String getMsgValue(String id) {
		for (MsgEntry entry : entries) {
			if (entry.getMsgId().equals(id)) {
				return entry.getMsgStr();
			}
		}
		// An empty result does not tell a missing key from an empty value; existsMsg makes that
		// distinction.
		return ""; //$NON-NLS-1$
	}

	public boolean existsMsg(String id) {
		for (MsgEntry entry : entries) {
			if (entry.getMsgId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	public void addMsgEntry(MsgEntry entry) {
		// No check for an existing msgid, so duplicates can be added.
		entries.add(entry);
	}

	public void addMsgEntryFirst(MsgEntry entry) {
		entries.add(0, entry);
	}

	// the text between the quotes, its escapes undone
	private static String unquote(String quoted) {
		String text = quoted.trim();
		// Drops the first and last characters, the quotes. Math.max turns a lone quote into an
		// empty string instead of an out-of-range substring.
		text = text.substring(1, Math.max(1, text.length() - 1));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char next = text.charAt(++i);
				switch (next) {
				case 'n':
					sb.append('\n');
					break;
				case 't':
					sb.append('\t');
					break;
				case '"':
				case '\\':
					sb.append(next);
					break;
				default:
					// Any other escape is kept as written, so \r stays as the two characters
					// backslash and r.
					sb.append(c).append(next);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escape(String text) {
		// Backslashes are doubled first so the ones added before quotes are not doubled again.
		// Example: say "hi" followed by a newline becomes say \"hi\"\n. Other control characters,
		// such as a carriage return, are written as they are.
		return text.replace("\\", "\\\\").replace("\"", "\\\"") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replace("\n", "\\n").replace("\t", "\\t"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
