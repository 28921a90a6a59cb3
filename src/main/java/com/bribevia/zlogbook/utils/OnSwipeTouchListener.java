/*
 * Turns a widget's button into a slider. Dragging the button along the label tints the label
 * between an initial and a final color. Releasing it past the label's end marks the widget active
 * and calls onDraggedToCorner on a new thread. The button's starting x is captured on the first
 * press and reused, so every release animates the button back to it.
 */
package com.bribevia.zlogbook.utils;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.SosButtonWidget;

import java.util.Arrays;

public class OnSwipeTouchListener implements View.OnTouchListener
{
	private final SosButtonWidget widget;
	private final View labelView;
	private final View buttonView;
	private float originalX = -1;
	private float dX = 0;

	public OnSwipeTouchListener(SosButtonWidget widget) {
		this.widget = widget;
		this.buttonView = widget.findViewById(R.id.button);
		this.labelView = widget.findViewById(R.id.label);
	}

	/**
	 * x is a progress value from 0 to 100. Each RGB channel moves linearly from the initial color
	 * to the final one and is clamped to 0–255. For example, a channel going from 0 to 200 gives
	 * 50 at x = 25.
	 */
	private int[] getColorForProgress(float x) {
		int[] a = getInitialColor();
		int[] b = getFinalColor();

		if (Arrays.equals(a, b)) {
			return a;
		} else {
			return new int[]{
					(int) Math.max(0, Math.min(255, a[0] + (b[0] - a[0]) * x / 100)),
					(int) Math.max(0, Math.min(255, a[1] + (b[1] - a[1]) * x / 100)),
					(int) Math.max(0, Math.min(255, a[2] + (b[2] - a[2]) * x / 100))};
		}
	}

	/**
	 * An enabled widget always slides toward COLOR_ACTIVE. It starts there only when it is already
	 * active; otherwise it starts from COLOR_INACTIVE.
	 */
	private int[] getFinalColor() {
		if (!widget.isEnabled()) {
			return SosButtonWidget.COLOR_INACTIVE;
		}

		return SosButtonWidget.COLOR_ACTIVE;
	}

	private int[] getInitialColor() {
		if (widget.isEnabled() && widget.isActive()) {
			return SosButtonWidget.COLOR_ACTIVE;
		}

		return SosButtonWidget.COLOR_INACTIVE;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Touches on a non-clickable view are ignored but still consumed, since true is returned
		// either way.
		if (v.isClickable()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (originalX == -1) {
						originalX = buttonView.getX();
					}
					// dX is the offset from the finger to the button's left edge, so the button
					// keeps the same grip point while it moves.
					dX = buttonView.getX() - event.getRawX();
					return true;
				case MotionEvent.ACTION_UP:
					buttonView.animate().x(originalX).setDuration(100).start();

					// Check if button at the end
					if (event.getRawX() + dX > (labelView.getX() + labelView.getWidth() - buttonView.getWidth())) {
						int[] color = getFinalColor();
						labelView.getBackground().setTint(Color.argb(255, color[0], color[1], color[2]));
						widget.setActive(true);
						// The corner callback runs on a new thread.
						new Thread(this::onDraggedToCorner).start();
					} else {
						int[] color = getInitialColor();
						labelView.getBackground().setTint(Color.argb(255, color[0], color[1], color[2]));
					}

					buttonView.performClick();
					return true;
				case MotionEvent.ACTION_MOVE:
					// Move the button on the x axis, kept between its original position and the end of the label
					if (event.getRawX() + dX < originalX) {
						buttonView.animate().x(originalX).setDuration(0).start();
					} else if (event.getRawX() + dX > (labelView.getX() + labelView.getWidth() - buttonView.getWidth())) {
						buttonView.animate().x(labelView.getX() + labelView.getWidth() - buttonView.getWidth()).setDuration(0).start();
					} else {
						buttonView.animate().x(event.getRawX() + dX).setDuration(0).start();
					}

					// Tint the label according to the position of the button
					int[] color = getColorForProgress((Math.min(Math.max(event.getRawX() + dX, labelView.getX()), labelView.getX() + labelView.getWidth()) - labelView.getX()) * 100 / labelView.getWidth());
					labelView.getBackground().setTint(Color.argb(255, color[0], color[1], color[2]));
					return true;
			}
		}
		return true;
	}

	/**
	 * Runs off the UI thread, so an override must post any view changes to the main thread.
	 */
	public void onDraggedToCorner() {

	}
}
