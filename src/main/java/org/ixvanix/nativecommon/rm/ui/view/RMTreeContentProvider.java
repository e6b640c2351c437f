/*
 * Shapes the tree: an Item's top-level rows are its keys, a Key's children are its child keys and
 * its parent is what Key.getParent returns; any other element gets no children and no parent.
 */
package org.ixvanix.nativecommon.rm.ui.view;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.ixvanix.nativecommon.rm.model.ResConfig;

class RMTreeContentProvider implements ITreeContentProvider {

	@Override
	public void dispose() {

	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof ResConfig.Item) {
			return ((ResConfig.Item) element).getKey().toArray(
					new ResConfig.Key[0]);
		} else if (element instanceof ResConfig.Key) {
			return ((ResConfig.Key) element).getChildren().toArray(
					new ResConfig.Key[0]);
		} else {
			return null;
		}
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof ResConfig.Item) {
			return null;
		} else if (element instanceof ResConfig.Key) {
			return ((ResConfig.Key) element).getParent();
		} else {
			return null;
		}
	}

	@Override
	public boolean hasChildren(Object element) {
		// Builds the whole child array just to test it; null or empty means no expand arrow.
		Object[] obj = getChildren(element);
		if (obj == null)
			return false;

		if (obj.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object[] getElements(Object element) {
		return getChildren(element);
	}

}
