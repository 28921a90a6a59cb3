/*
 * View holder the touch callback depends on: containerView is the whole row, and foregroundView is
 * its child with id foregroundView, which swipes slide.
 */
package com.bribevia.zlogbook.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.R;

public class TouchHelperViewHolder extends RecyclerView.ViewHolder
{
	public View containerView;
	public View foregroundView;

	public TouchHelperViewHolder(View itemView) {
		super(itemView);
		this.containerView = itemView;
		this.foregroundView = itemView.findViewById(R.id.foregroundView);
	}
}
