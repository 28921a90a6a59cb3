/*
 * Pairs an orientation code with a carousel layout manager and works out an extent from them;
 * orientation 0 always yields 0.
 */
package app.carousel;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselOrientation {

    public final int type;
    public int orientation;
    public CarouselLayoutManager layoutManager;

    /**
     * This constructor leaves orientation at 0 and layoutManager null, so getExtent returns 0
     * without touching the manager.
     */
    public CarouselOrientation(int i) {
        this.type = i;
    }

    public final int getExtent() {
        switch (this.orientation) {
            case 0:
                return 0;
            default:
                return this.layoutManager.J0() ? this.layoutManager.n : 0;
        }
    }

    public CarouselOrientation(CarouselLayoutManager carouselLayoutManager, int i) {
        // Orientation 1 gives type 0, and any other value gives type 1.
        this(i != 1 ? 1 : 0);
        this.orientation = i;
        this.layoutManager = carouselLayoutManager;
    }
}
