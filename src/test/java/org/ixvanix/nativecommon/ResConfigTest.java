/*
 * Checks how ResConfig turns a project's res.xml and the files under each configuration folder
 * into Item objects and their Key trees. Each test builds a workspace project through
 * RMViewTest.resProject or Ui.project, reads the items through the sorting helper below, and
 * compares names, folders and keys. Ui.write rewrites res.xml in place, so a second read shows how
 * ResConfig reacts to changed or broken XML.
 */
package org.ixvanix.nativecommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.ixvanix.nativecommon.rm.model.ResConfig;
import org.ixvanix.nativecommon.rm.model.ResConfig.Item;
import org.ixvanix.nativecommon.rm.model.ResConfig.Key;
import org.junit.jupiter.api.Test;

/** ResConfig's reading of res.xml and of the configurations' files. */
public class ResConfigTest {

	/**
	 * Copies getItems into a new list before sorting, so the test sorts its own list and the order
	 * it checks comes from Item's natural ordering.
	 */
	private static List<Item> items(IProject project) {
		List<Item> items = new ArrayList<>(new ResConfig(project).getItems());
		Collections.sort(items);
		return items;
	}

	@Test
	public void readsTheDefaultAndEachNodeOfResXml() throws Exception {
		IProject project = RMViewTest.resProject();
		List<Item> items = items(project);
		assertEquals(List.of("Default", "ko_KR", "ko_KR_LDPI"),
				items.stream().map(Item::getName).collect(Collectors.toList()));
		assertEquals(List.of("res/contents", "res/contents/ko_KR", "res/contents/ko_KR_LDPI"),
				items.stream().map(Item::getDir).collect(Collectors.toList()));
		assertEquals(List.of("contents", "contents/ko_KR", "contents/ko_KR_LDPI"),
				items.stream().map(Item::getDirForResXml).collect(Collectors.toList()));
		assertEquals(List.of("All", "All", "LDPI"),
				items.stream().map(Item::getResolutionToString).collect(Collectors.toList()));
		// After sorting, index 1 is ko_KR, so its resource should be the folder named by its dir.
		assertEquals(project.getFolder("res/contents/ko_KR"), items.get(1).getResource());
		assertNotNull(items.get(2).getLocaleImage());
		assertNotNull(items.get(2).getResolutionImage());

		// the same configurations read again match; another density does not
		assertEquals(items, items(project));
		// Replacing each LDPI" with HDPI" changes the third node's density, so item 2 must now
		// differ while item 1 stays equal.
		Ui.write(project.getFile("res/res.xml"), RMViewTest.RES_XML.replace("LDPI\"", "HDPI\""));
		assertNotEquals(items.get(2), items(project).get(2));
		assertEquals(items.get(1), items(project).get(1));
	}

	@Test
	public void hasTheDefaultAloneWithoutOrWithABrokenResXml() throws Exception {
		// With no files given, the project has no res.xml at all.
		IProject project = Ui.project();
		List<Item> items = items(project);
		assertEquals(1, items.size());
		assertEquals("Default", items.get(0).getName());
		assertTrue(items.get(0).getKey().isEmpty());

		// Truncated XML must not throw out of ResConfig; the count stays 1, meaning only the
		// Default item remains.
		Ui.write(project.getFile("res/res.xml"), "<res><node folder=");
		assertEquals(1, items(project).size());
	}

	@Test
	public void keysAreTheFilesRelativeToTheirConfiguration() throws Exception {
		Item item = items(RMViewTest.resProject()).get(0);
		// Optional.get throws if no top-level key prints as images, which fails the test.
		Key images = item.getKey().stream().filter(k -> k.toString().equals("images")).findFirst().get();
		// images is a folder node: it is not a key itself, and being top level it has no parent.
		assertFalse(images.isKey());
		assertEquals(null, images.getParent());
		Key bg = images.getChildren().get(0);
		assertTrue(bg.isKey());
		assertEquals("images/bg.png", bg.getKeyString());
		assertEquals(images, bg.getParent());
		assertTrue(bg.getChildren().isEmpty());
		// The key string is relative to the configuration, while getRes keeps the configuration's
		// res/contents prefix.
		assertEquals("res/contents/images/bg.png", bg.getRes().getProjectRelativePath().toString());
	}
}
