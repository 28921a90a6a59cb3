/*
 * Draws one line per carousel item onto the RecyclerView's canvas, along the left edge or the top
 * edge depending on the layout manager's I0() result. A single shared Paint is changed in place on
 * each draw: its stroke width comes from a dimension resource and its color is blended from two
 * packed colors. The line's start and end come from the CarouselOrientation in the layout
 * manager's q field, and its orientation value picks which layout manager values bound the line.
 */
package app.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.Y_2;

import colors.ColorMixer;

import com.google.android.material.carousel.CarouselLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CarouselDecoration extends Y_2 {
    public final Paint paint;
    /**
     * The list is wrapped as unmodifiable, so any add through this reference throws
     * UnsupportedOperationException.
     */
    public final List<CarouselItem> items = Collections.unmodifiableList(new ArrayList<>());

    public CarouselDecoration() {
        Paint paint = new Paint();
        this.paint = paint;
        // The first f call replaces this width with the dimension resource, so 5 only applies if
        // the paint is used before f runs.
        paint.setStrokeWidth(5.0f);
        paint.setColor(-65281);
    }

    @Override // androidx.recyclerview.widget.Y_2
    public final void f(Canvas canvas, RecyclerView recyclerView) {
        // getDimension returns pixels for the current display, and it is read again on every draw.
        float dimension = recyclerView.getResources().getDimension(2131165421);
        Paint paint = this.paint;
        paint.setStrokeWidth(dimension);
        for (CarouselItem item : this.items) {
            final ThreadLocal threadLocal = ColorMixer.cache;
            // Interpolate between magenta and blue
            float f = 1.0f - 0.0f;
            // With a fraction of 0, each channel is first * 1 + second * 0, so the result equals
            // the first color exactly. A fraction of 0.5 would average each channel, with the int
            // cast dropping any remainder.
            paint.setColor(Color.argb((int) ((Color.alpha(-65281) * f) + (Color.alpha(-16776961) * 0.0f)), (int) ((Color.red(-65281) * f) + (Color.red(-16776961) * 0.0f)), (int) ((Color.green(-65281) * f) + (Color.green(-16776961) * 0.0f)), (int) ((Color.blue(-65281) * f) + (Color.blue(-16776961) * 0.0f))));
            // The cast expects a CarouselLayoutManager; any other layout manager makes this throw
            // ClassCastException on the first draw.
            boolean vertical = ((CarouselLayoutManager) recyclerView.getLayoutManager()).I0();
            if (vertical) {
                CarouselOrientation orientation = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                // Orientation 0 starts the line at 0; any other value starts it at the manager's
                // J() value.
                float start = orientation.orientation == 0 ? 0 : orientation.layoutManager.J();
                CarouselOrientation endOrientation = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                // Orientation 0 ends at o; any other value ends at o minus G().
                int end = endOrientation.orientation == 0 ? endOrientation.layoutManager.o : endOrientation.layoutManager.o - endOrientation.layoutManager.G();
                // Both x values are 0, so the line runs down the left edge of the canvas.
                canvas.drawLine(0.0f, start, 0.0f, end, paint);
            } else {
                CarouselOrientation orientation = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                // Orientation 0 starts at H(); any other value starts at 0.
                float start = orientation.orientation == 0 ? orientation.layoutManager.H() : 0;
                CarouselOrientation endOrientation = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                int end = endOrientation.orientation == 0 ? endOrientation.layoutManager.n - endOrientation.layoutManager.I() : endOrientation.layoutManager.n;
                // Both y values are 0, so the line runs along the top edge.
                canvas.drawLine(start, 0.0f, end, 0.0f, paint);
            }
        }
    }
}
