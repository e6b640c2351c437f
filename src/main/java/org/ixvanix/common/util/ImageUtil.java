/*
 * Looks up an image descriptor by path inside a bundle and gives null when none is found.
 */
package org.ixvanix.common.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;

public class ImageUtil {

	public static ImageDescriptor getImageDescriptor(String bundleId, String path) {
		return ResourceLocator.imageDescriptorFromBundle(bundleId, path).orElse(null);
	}
}
