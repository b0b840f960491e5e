/*
 * Records each descendant's layer type in depth-first order while setting it to none, and later
 * restores the types by walking the same order with a shared index.
 */
package no.velmetia.curtainmenu;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the layer type of all child views to none and can restore the
 * remembered layer types later.
 * 
 */

public class LayerTypeNoneHelper {

	List<Integer> layerType = new ArrayList<Integer>();
	int indexCounter = 0;
	
	private void changeViewAndRemeberLayer(ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View childAt = viewGroup.getChildAt(i);

			
			layerType.add(childAt.getLayerType());
			childAt.setLayerType(View.LAYER_TYPE_NONE, null);
			
			if (childAt instanceof ViewGroup) {
				changeViewAndRemeberLayer((ViewGroup) childAt);
			} 
		}
	}

	private void restoreLayerLayer(ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View childAt = viewGroup.getChildAt(i);

			// Restoring needs the tree to have the same shape and order as when the types were
			// recorded; e.g. child A, its child B, then C are stored at indices 0, 1 and 2.
			childAt.setLayerType(layerType.get(indexCounter), null);
			indexCounter++;
			
			if (childAt instanceof ViewGroup) {
				restoreLayerLayer((ViewGroup) childAt);
			} 
		}
	}

	
	public void restoreLayerType(ViewGroup viewGroup) {
		indexCounter = 0;
		restoreLayerLayer(viewGroup);
	}
	
	public void setLayerTypeToNone(ViewGroup viewGroup) {
		// Clearing first means each new record replaces the previous one.
		layerType.clear();
		changeViewAndRemeberLayer(viewGroup);
	}

}
