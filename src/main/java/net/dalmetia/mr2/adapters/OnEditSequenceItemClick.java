/*
 * Callback that receives a sequence item and its position when its edit button is tapped.
 */
package net.dalmetia.mr2.adapters;

import net.dalmetia.mr2.datastore.AlarmSequenceItemData;

public interface OnEditSequenceItemClick {
  void onEditClick(AlarmSequenceItemData item, int position);
}
