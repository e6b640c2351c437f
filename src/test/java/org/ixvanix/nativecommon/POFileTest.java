/*
 * Checks POFile's parsing and writing of the PO format by writing text to a temporary file,
 * opening it, and, for saves, reading both the raw text and a new POFile of the same file.
 */
package org.ixvanix.nativecommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ixvanix.nativecommon.po.model.MsgEntry;
import org.ixvanix.nativecommon.po.model.POFile;
import org.junit.jupiter.api.Test;

/** POFile's reading and writing of the PO format. */
public class POFileTest {

	private File file;

	private POFile read(String content) throws Exception {
		// Each call makes a new temporary file and keeps it in the field, so a test can read back
		// what save wrote.
		file = File.createTempFile("test", ".po");
		// The text is written as UTF-8 so the Korean key and value survive the round trip.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		POFile po = new POFile(file);
		po.open();
		return po;
	}

	@Test
	public void joinsContinuedLinesUndoesEscapesAndSkipsComments() throws Exception {
		POFile po = read("# translator comment\n#: src/main.c:10\nmsgid \"\"\nmsgstr \"\"\n\"Language: ko\\n\"\n"
				+ "\"Content-Type: text/plain; charset=UTF-8\\n\"\n\n"
				+ "msgid \"long\"\nmsgstr \"first \"\n\"second\"\n\n"
				+ "msgid \"quote\"\nmsgstr \"say \\\"hi\\\"\\tand\\\\ \\n\"\n\n"
				+ "msgid \"한국어\"\nmsgstr \"값\"\n");
		// The header entry with msgid "" is not counted, leaving 3: long, quote and the Korean
		// key.
		assertEquals(3, po.getMsgEntries().size());
		assertFalse(po.existsMsg(""));
		assertEquals("first second", po.getMsgValue("long"));
		assertEquals("say \"hi\"\tand\\ \n", po.getMsgValue("quote"));
		assertEquals("값", po.getMsgValue("한국어"));
		// A missing key gives an empty string rather than null.
		assertEquals("", po.getMsgValue("absent"));
	}

	@Test
	public void savesTheHeaderAndEscapesAgain() throws Exception {
		POFile po = read("msgid \"\"\nmsgstr \"Language: ko\\n\"\n\nmsgid \"a\"\nmsgstr \"x \\\"y\\\"\\n\"\n");
		MsgEntry first = new MsgEntry();
		first.setMsgId("first");
		po.addMsgEntryFirst(first);
		MsgEntry last = new MsgEntry();
		last.setMsgId("last");
		last.setMsgStr("tab\there");
		po.addMsgEntry(last);
		po.save();

		String saved = Files.readString(file.toPath());
		// The header stays first in the saved text, even though addMsgEntryFirst placed "first"
		// ahead of the other entries.
		assertTrue(saved.startsWith("msgid \"\"\nmsgstr \"Language: ko\\n\"\n"), saved);
		assertTrue(saved.contains("msgid \"a\"\nmsgstr \"x \\\"y\\\"\\n\"\n"), saved);
		POFile again = new POFile(file);
		again.open();
		assertEquals(3, again.getMsgEntries().size());
		assertEquals("first", again.getMsgEntries().get(0).getMsgId());
		// An entry that never got a msgstr reads back as empty.
		assertEquals("", again.getMsgValue("first"));
		assertEquals("x \"y\"\n", again.getMsgValue("a"));
		assertEquals("tab\there", again.getMsgValue("last"));
	}

	@Test
	public void aMissingFileIsNotFound() {
		// Opening a path that does not exist throws FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> new POFile(new File("/nonexistent/en_US.po")).open());
	}
}
