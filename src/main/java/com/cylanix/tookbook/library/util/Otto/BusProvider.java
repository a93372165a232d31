package com.cylanix.tookbook.library.util.Otto;

import com.squareup.otto.Bus;

/**
 * Bus provider for Otto to allow app events
 * Because there is only one EventBus object and lifecycle is consistent with the application
 * lifecycle, one way is simple, singleton implementation
 */
public final class BusProvider {
    private final static Bus BUS = new Bus();

    /**
     * Every caller gets this same Bus, so a subscriber registered anywhere receives events posted
     * from anywhere.
     */
    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {}



    private static boolean isBookDetailsRegistered;

}
