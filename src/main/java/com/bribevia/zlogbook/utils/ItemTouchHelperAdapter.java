/*
 * Lets touch gestures move, delete and restore a list adapter's items.
 */
package com.bribevia.zlogbook.utils;

public interface ItemTouchHelperAdapter
{

	boolean onItemMove(int fromPosition, int toPosition);

	void onItemDismiss(int position);

	int getDeletionMessageId();

	void restoreLatestDeletion();
}
