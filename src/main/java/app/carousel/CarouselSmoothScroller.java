/*
 * Overrides four hooks of J_2 and switches on a mode fixed by the constructor. In mode 0, b and c
 * return 0 and f returns null, while d uses the inherited result. In mode 1 it is the other way
 * round: b, c and f delegate to J_2, and only d is replaced.
 */
package app.carousel;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.J_2;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselSmoothScroller extends J_2 {
    public final int mode;

    public CarouselSmoothScroller(Context context) {
        super(context);
        // The context-only constructor selects mode 1.
        this.mode = 1;
    }

    @Override // androidx.recyclerview.widget.J_2
    public final int b(View view, int i) {
        switch (this.mode) {
            case 0:
                return 0;
            default:
                return super.b(view, i);
        }
    }

    @Override // androidx.recyclerview.widget.J_2
    public final float d(DisplayMetrics displayMetrics) {
        switch (this.mode) {
            case 1:
                // The value shrinks as screen density grows: at 400 dpi it is 100 / 400 = 0.25,
                // and at 160 dpi it is 0.625.
                return 100.0f / displayMetrics.densityDpi;
            default:
                return super.d(displayMetrics);
        }
    }

    @Override // androidx.recyclerview.widget.J_2
    public final int c(View view, int i) {
        switch (this.mode) {
            case 0:
                return 0;
            default:
                return super.c(view, i);
        }
    }

    @Override // androidx.recyclerview.widget.J_2
    public final PointF f(int i) {
        switch (this.mode) {
            case 0:
                return null;
            default:
                return super.f(i);
        }
    }

    public CarouselSmoothScroller(CarouselLayoutManager carouselLayoutManager, Context context) {
        super(context);
        // This constructor selects mode 0; the layout manager argument is not stored.
        this.mode = 0;
    }
}
