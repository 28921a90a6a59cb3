/*
 * Draws an SOS control made of a button and a label, with the label background tinted red when
 * active and grey when inactive. Activation comes from a drag rather than a tap: the touch
 * listener calls the registered listener when the button is dragged to a corner. The widget stores
 * and shows the active flag but sets it only from layout attributes at construction, so the caller
 * decides when to call setActive.
 */
package com.bribevia.zlogbook;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bribevia.zlogbook.databinding.WidgetSosButtonBinding;
import com.bribevia.zlogbook.utils.OnSwipeTouchListener;

public class SosButtonWidget extends ConstraintLayout {
    public interface OnActivatedListener<T extends SosButtonWidget> {
        void onActivated(T sender);
    }

    /**
     * RGB components, each from 0 to 255, with index 0 red, 1 green and 2 blue; setActive combines
     * them with full alpha.
     */
    public static final int[] COLOR_INACTIVE = new int[] { 153, 153, 153 };
    public static final int[] COLOR_ACTIVE = new int[] { 255, 0, 0 };

    private boolean active = false;

    private OnActivatedListener<SosButtonWidget> onActivatedListener = null;

    /**
     * Assigned by every constructor before any setter runs, since setText, setActive and
     * setEnabled all work through it.
     */
    private WidgetSosButtonBinding binding = null;

    public SosButtonWidget(Context context) {
        super(context);
        binding = createCustomViews(context);
    }

    public SosButtonWidget(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        binding = createCustomViews(context);

        // Styleable indices: 0 = text, 1 = active, 2 = enabled
        try (TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SosButtonWidget)) {
            // A missing text attribute yields null, which leaves the label empty.
            setText(a.getText(R.styleable.SosButtonWidget_android_text));
            // When the layout leaves them out, enabled defaults to true and active to false;
            // enabled is applied before active.
            setEnabled(a.getBoolean(R.styleable.SosButtonWidget_enabled, true));
            setActive(a.getBoolean(R.styleable.SosButtonWidget_active, false));
        }
    }

    public SosButtonWidget(Context context, AttributeSet attrs, int defStyle) throws Exception {
        super(context, attrs, defStyle);
        binding = createCustomViews(context);

        // Styleable indices: 0 = text, 1 = active, 2 = enabled
        try (TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SosButtonWidget)) {
            setText(a.getText(R.styleable.SosButtonWidget_android_text));
            setEnabled(a.getBoolean(R.styleable.SosButtonWidget_enabled, true));
            setActive(a.getBoolean(R.styleable.SosButtonWidget_active, false));
        }
    }

    /**
     * The touch listener is attached here, before any listener is registered, and reads
     * onActivatedListener on each corner drag, so a listener set later still fires.
     */
    private WidgetSosButtonBinding createCustomViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        WidgetSosButtonBinding binding = WidgetSosButtonBinding.inflate(inflater, this, true);

        binding.button.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onDraggedToCorner() {
                if (onActivatedListener != null) {
                    onActivatedListener.onActivated(SosButtonWidget.this);
                }
            }
        });

        return binding;
    }

    public CharSequence getText() {
        return binding.label.getText();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;

        // Only the label's background drawable is tinted; the button keeps its own look.
        if (active) {
            binding.label.getBackground().setTint(Color.argb(255, COLOR_ACTIVE[0], COLOR_ACTIVE[1], COLOR_ACTIVE[2]));
        } else {
            binding.label.getBackground().setTint(Color.argb(255, COLOR_INACTIVE[0], COLOR_INACTIVE[1], COLOR_INACTIVE[2]));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        binding.button.setEnabled(enabled);
        // Half alpha marks the disabled state on both children, and super.setEnabled runs last so
        // the container's flag matches them.
        binding.button.setAlpha(enabled ? 1.0f : 0.5f);

        binding.label.setEnabled(enabled);
        binding.label.setAlpha(enabled ? 1.0f : 0.5f);

        super.setEnabled(enabled);
    }

    public void setOnActivatedListener(OnActivatedListener<SosButtonWidget> listener) {
        onActivatedListener = listener;
    }

    public void setText(CharSequence text) {
        binding.label.setText(text);
    }

    /**
     * Takes a string resource id, which the label resolves itself.
     */
    public void setText(int textId) {
        binding.label.setText(textId);
    }
}
