/*
 * Labels tree rows for ResConfig.Key elements with the resource name and an icon: files get the
 * editor registry's icon for their name and guessed content type, and folders get the shared
 * folder image. Other elements and other resource types get no image, and non-Key elements also
 * get no text. Listeners are not kept, and no property change asks for a relabel.
 */
package org.ixvanix.nativecommon.rm.ui.view;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.ixvanix.nativecommon.rm.model.ResConfig;

class RMTreeLabelProvider implements ILabelProvider {

    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    // the images made for the tree, disposed with it
    private final ResourceManager resources = new LocalResourceManager(JFaceResources.getResources());

    @Override
    public void dispose() {
        // Releases every image created through resources; images returned by getImage belong to
        // this manager, so the viewer must not dispose them itself.
        resources.dispose();
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof ResConfig.Key) {
            ImageDescriptor image = null;
            IResource res = ((ResConfig.Key) element).getRes();
            if (IResource.FILE == res.getType()) {
                IContentType contentType = IDE.guessContentType((IFile) res);
                image = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(res.getName(), contentType);
            } else if (IResource.FOLDER == res.getType()) {
                image = PlatformUI.getWorkbench().getSharedImages()
                        .getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER);
            }
            if (image != null) {
                // create caches by descriptor, so rows sharing an icon share one image, which is
                // held until dispose.
                return resources.create(image);
            }
        }

        return null;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof ResConfig.Key) {
            return ((ResConfig.Key) element).getRes().getName();
        } else {
            return null;
        }
    }
}
