/*
 * Connects RecyclerView drag and swipe gestures to an ItemTouchHelperAdapter. Drags move items;
 * swipes dismiss them and show a snackbar whose undo action restores the latest deletion. The
 * flags allow vertical drags and horizontal swipes, while moveAllowed and deleteAllowed turn
 * long-press dragging and swiping on or off. During a gesture the moving view is raised above the
 * other children and translated: a drag moves the whole item view, a swipe only the holder's
 * foregroundView. Every view holder must be a TouchHelperViewHolder, since selection, swipe
 * drawing and clearing all cast to it.
 */
package com.bribevia.zlogbook.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.adapters.MultiClickListener;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback
{
	private final boolean moveAllowed;
	private final boolean deleteAllowed;
	private final ItemTouchHelperAdapter mAdapter;
	private final View view;

	public SimpleItemTouchHelperCallback(View view, ItemTouchHelperAdapter adapter, boolean moveAllowed, boolean deleteAllowed) {
		this.view = view;
		mAdapter = adapter;
		this.moveAllowed = moveAllowed;
		this.deleteAllowed = deleteAllowed;
	}

	@Override
	public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
		int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

		int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
		return makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
		// The adapter's result is ignored. Returning true tells ItemTouchHelper that the move took
		// place.
		mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
	public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
		mAdapter.onItemDismiss(viewHolder.getAdapterPosition());

		Snackbar snackbar = Snackbar.make(view, view.getResources().getText(mAdapter.getDeletionMessageId()), Snackbar.LENGTH_LONG);
		View.OnClickListener undoListener = v -> mAdapter.restoreLatestDeletion();

		// Undo action, hidden when its text is empty
		CharSequence actionText = snackbar.getContext().getText(R.string.snackbar_undo);
		ViewGroup snackbarView = (ViewGroup) snackbar.getView();
		// Takes the snackbar's first child as a SnackbarContentLayout and sets up its action
		// button directly instead of through setAction.
		Button actionView = ((SnackbarContentLayout) snackbarView.getChildAt(0)).getActionView();
		if (!TextUtils.isEmpty(actionText)) {
			actionView.setVisibility(View.VISIBLE);
			actionView.setText(actionText);
			actionView.setOnClickListener(new MultiClickListener(6, snackbar, undoListener));
		} else {
			actionView.setVisibility(View.GONE);
			actionView.setOnClickListener(null);
		}
		actionView.setTextColor(Color.YELLOW);
		snackbar.show();
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return moveAllowed;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return deleteAllowed;
	}


	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		if (viewHolder != null) {
			// Both drags and swipes give the default selection handling to the foreground view
			// only.
			final View foregroundView = ((TouchHelperViewHolder) viewHolder).foregroundView;

			getDefaultUIUtil().onSelected(foregroundView);
		}
	}

	@Override
	public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
			View itemView = viewHolder.itemView;
			if (isCurrentlyActive) {
				// The tag keeps the elevation from before the gesture. It is written only once, so
				// repeated draw calls don't raise the view again, and it can be restored when the
				// gesture ends.
				Object originalElevation = itemView.getTag(R.id.item_touch_helper_previous_elevation);
				if (originalElevation == null) {
					originalElevation = ViewCompat.getElevation(itemView);

					// Starts at 0, takes the highest elevation among the other children, then adds
					// 1. With siblings at 2 and 4, the dragged item gets 5.
					float newElevation = 0f;
					final int childCount = recyclerView.getChildCount();
					for (int i = 0; i < childCount; i++) {
						final View child = recyclerView.getChildAt(i);
						if (child == itemView) {
							continue;
						}
						final float elevation = ViewCompat.getElevation(child);
						if (elevation > newElevation) {
							newElevation = elevation;
						}
					}
					ViewCompat.setElevation(itemView, newElevation + 1);
					itemView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
				}
			}
			itemView.setTranslationX(dX);
			itemView.setTranslationY(dY);
		} else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
			// A swipe moves only the foreground, so the rest of the item stays in place behind it.
			final View foregroundView = ((TouchHelperViewHolder) viewHolder).foregroundView;
			if (isCurrentlyActive) {
				Object originalElevation = foregroundView.getTag(R.id.item_touch_helper_previous_elevation);
				if (originalElevation == null) {
					originalElevation = ViewCompat.getElevation(foregroundView);

					float newElevation = 0f;
					final int childCount = recyclerView.getChildCount();
					for (int i = 0; i < childCount; i++) {
						final View child = recyclerView.getChildAt(i);
						if (child == foregroundView) {
							continue;
						}
						final float elevation = ViewCompat.getElevation(child);
						if (elevation > newElevation) {
							newElevation = elevation;
						}
					}
					ViewCompat.setElevation(foregroundView, newElevation + 1);
					foregroundView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
				}
			}
			foregroundView.setTranslationX(dX);
			foregroundView.setTranslationY(dY);
		}
	}

	@Override
	public void onChildDrawOver(@NonNull Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		// Hands overlay drawing to the default helper for the same view that onChildDraw moves.
		if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
			View itemView = viewHolder.itemView;
			getDefaultUIUtil().onDrawOver(c, recyclerView, itemView, dX, dY, actionState, isCurrentlyActive);
		} else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
			final View foregroundView = ((TouchHelperViewHolder) viewHolder).foregroundView;
			getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
		}
	}

	@Override
	public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
		// Resets the item view, which a drag lifts, and the foreground view, which a swipe lifts.
		// Clearing the tag makes the next gesture record its elevation afresh.
		getDefaultUIUtil().clearView(viewHolder.itemView);
		final View foregroundView = ((TouchHelperViewHolder) viewHolder).foregroundView;

		Object originalElevation = foregroundView.getTag(R.id.item_touch_helper_previous_elevation);
		// The type check skips the restore when no swipe saved a value, as after a drag.
		if (originalElevation instanceof Float) {
			ViewCompat.setElevation(foregroundView, (float) originalElevation);
		}

		foregroundView.setTag(R.id.item_touch_helper_previous_elevation, null);
		foregroundView.setTranslationX(0f);
		foregroundView.setTranslationY(0f);
	}
}
