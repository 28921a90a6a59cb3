/*
 * Routes an SOS button activation to one of three BuoyFragment handlers, picked by the index fixed
 * at construction, so one class can serve several SOS buttons.
 */
package com.bribevia.zlogbook.fragments;

import com.bribevia.zlogbook.SosButtonWidget;

/**
 * Auxiliar listener to be used by {@link BuoyFragment} when an SOS button is activated
 */
public final class BuoySosListener implements SosButtonWidget.OnActivatedListener {

    public final int index;
    public final BuoyFragment parent;

    public BuoySosListener(BuoyFragment parent, int index) {
        this.index = index;
        this.parent = parent;
    }

    @Override
    public final void onActivated(SosButtonWidget widget) {
        // Index 0 requests the emergency SOS and 1 the attack SOS; any other value, negative ones
        // included, falls through to the breakdown SOS.
        switch (index) {
            case 0:
                parent.onEmergencySosRequested(widget);
                return;
            case 1:
                parent.onAttackSosRequested(widget);
                return;
            default:
                parent.onBreakdownSosRequested(widget);
                return;
        }
    }
}
