/*
 * Builds a project's resource configurations at construction. The default res/contents item is
 * always added, then one item for each node element of res/res.xml, using its folder, language and
 * screen-dpi-range attributes. Each item walks its folder under res straight away into a tree of
 * Key objects, where files are the resource keys. Items sit in a HashSet compared by folder,
 * language and resolution, so a repeated configuration appears once, and callers needing order use
 * compareTo. Errors while reading res.xml or listing a folder are logged, and what was built
 * before them is kept.
 */
package org.ixvanix.nativecommon.rm.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.ixvanix.common.CommonPlugin;
import org.ixvanix.common.util.ImageUtil;
import org.ixvanix.nativecommon.rm.ui.view.TizenRMMessages;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A project's resource configurations: the default folder res/contents, and
 * one for each node of res/res.xml, a folder with a language, a screen density
 * or both.
 */
public class ResConfig {

	private static final String RES = "res"; //$NON-NLS-1$
	private static final String DEFAULT_DIR = "contents"; //$NON-NLS-1$

	private static Image localeImage;
	private static Image resolutionImage;

	private final Set<Item> items = new HashSet<Item>();

	public ResConfig(IProject project) {
		items.add(new Item(project, DEFAULT_DIR, null, null));
		IFile resXml = project.getFile(RES + "/res.xml"); //$NON-NLS-1$
		// Without res.xml, only the default item is returned.
		if (!resXml.exists()) {
			return;
		}
		// getContents(true) reads the file even when the workspace is out of sync with the disk.
		try (InputStream in = resXml.getContents(true)) {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("node"); //$NON-NLS-1$
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				items.add(new Item(project, node.getAttribute("folder"), //$NON-NLS-1$
						attribute(node, "language"), attribute(node, "screen-dpi-range"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			// Any read or parse failure is logged; items added before it stay in the set.
			CommonPlugin.getDefault().getLog().error(resXml.getFullPath() + ": " + e, e); //$NON-NLS-1$
		}
	}

	private static String attribute(Element node, String name) {
		String value = node.getAttribute(name);
		// An absent attribute reads as an empty string, which becomes null so that absent and
		// empty both mean unset.
		return value.isEmpty() ? null : value;
	}

	public Set<Item> getItems() {
		return items;
	}

	// the art is missing: blank placeholders
	private static Image image(Image image, String path) {
		// Each image is created on first use and then kept in its static field by the getter.
		return image != null ? image
				: ImageUtil.getImageDescriptor("org.ixvanix.nativecommon", path).createImage(); //$NON-NLS-1$
	}

	public static class Item implements Comparable<Item> {
		private final IFolder folder;
		private final String dirForResXml;
		private final String language;
		private final String resolution;
		private final List<Key> keys = new ArrayList<Key>();

		Item(IProject project, String dirForResXml, String language, String resolution) {
			this.folder = project.getFolder(RES).getFolder(dirForResXml);
			this.dirForResXml = dirForResXml;
			this.language = language;
			this.resolution = resolution;
			// A missing folder gives an item with no keys.
			if (folder.exists()) {
				keys.addAll(Key.members(folder, null, folder));
			}
		}

		private boolean isDefault() {
			// Only the contents folder with neither language nor resolution counts as default; the
			// same folder with a language is an ordinary item.
			return DEFAULT_DIR.equals(dirForResXml) && language == null && resolution == null;
		}

		public String getName() {
			// The default item shows a fixed message, and every other item shows its folder's
			// name.
			return isDefault() ? TizenRMMessages.VIEW_ITEM_DEFAULT : folder.getName();
		}

		public String getDir() {
			return folder.getProjectRelativePath().toString();
		}

		public String getDirForResXml() {
			return dirForResXml;
		}

		public String getResolutionToString() {
			// A null resolution is shown as VIEW_RESOLUTION_ALL.
			return resolution == null ? TizenRMMessages.VIEW_RESOLUTION_ALL : resolution;
		}

		public Image getLocaleImage() {
			return localeImage = image(localeImage, "icons/rm/locale.png"); //$NON-NLS-1$
		}

		public Image getResolutionImage() {
			return resolutionImage = image(resolutionImage, "icons/rm/resolution.png"); //$NON-NLS-1$
		}

		public IFolder getResource() {
			return folder;
		}

		public List<Key> getKey() {
			return keys;
		}

		@Override
		public int compareTo(Item other) {
			// The default item sorts before every other item, and the rest sort by folder string.
			// Example: a default contents item comes before a folder named a, although a sorts
			// before contents.
			if (isDefault() != other.isDefault()) {
				return isDefault() ? -1 : 1;
			}
			return dirForResXml.compareTo(other.dirForResXml);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Item)) {
				return false;
			}
			Item other = (Item) obj;
			// Equality compares the resolved folder rather than the folder string, together with
			// language and resolution. hashCode uses the same three, so HashSet lookups agree with
			// equals.
			return folder.equals(other.folder) && Objects.equals(language, other.language)
					&& Objects.equals(resolution, other.resolution);
		}

		@Override
		public int hashCode() {
			return Objects.hash(folder, language, resolution);
		}
	}

	/**
	 * A file or folder in a configuration's folder; a file is a resource key.
	 */
	public static class Key {
		private final IResource res;
		private final Key parent;
		private final IFolder root;
		private final List<Key> children = new ArrayList<Key>();

		/**
		 * Builds the whole subtree at once, reading the workspace for every folder below.
		 */
		private Key(IResource res, Key parent, IFolder root) {
			this.res = res;
			this.parent = parent;
			this.root = root;
			if (res instanceof IContainer) {
				children.addAll(members((IContainer) res, this, root));
			}
		}

		/**
		 * If listing the container fails, the error is logged and the folder gets an empty list.
		 */
		private static List<Key> members(IContainer container, Key parent, IFolder root) {
			List<Key> keys = new ArrayList<Key>();
			try {
				for (IResource member : container.members()) {
					keys.add(new Key(member, parent, root));
				}
			} catch (CoreException e) {
				CommonPlugin.getDefault().getLog().log(e.getStatus());
			}
			return keys;
		}

		public IResource getRes() {
			return res;
		}

		public Key getParent() {
			return parent;
		}

		public List<Key> getChildren() {
			return children;
		}

		public boolean isKey() {
			return res.getType() == IResource.FILE;
		}

		public String getKeyString() {
			// Path relative to the configuration folder. Example: root /p/res/contents and file
			// /p/res/contents/images/a.png give images/a.png.
			return res.getFullPath().makeRelativeTo(root.getFullPath()).toString();
		}

		@Override
		public String toString() {
			return res.getName();
		}
	}
}
