package org.ixvanix.nativecommon.po.editor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.ixvanix.common.util.ImageUtil;
import org.ixvanix.nativecommon.po.model.Language;

/**
 * The image of each language, by display name. The flag art is missing:
 * every language shows the one blank placeholder.
 */
public class FlagImageManager {

	private static final Map<String, Image> images = new HashMap<String, Image>();
	private static Image flag;

	public static void process(Map<String, Language> languages) {
		if (flag == null) {
			ImageDescriptor descriptor = ImageUtil.getImageDescriptor("org.ixvanix.nativecommon", //$NON-NLS-1$
					"icons/localization/flag.png"); //$NON-NLS-1$
			flag = descriptor.createImage();
		}
		for (Language lang : languages.values()) {
			images.put(lang.getLang(), flag);
		}
	}

	public static Image getImage(String name) {
		return images.get(name);
	}
}
