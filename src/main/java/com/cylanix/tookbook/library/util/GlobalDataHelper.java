/*
 * Keeps app-wide static values: sync flags for the wishlist, shop and highlights, the subscription
 * and out-of-date flags, the count of waiting notifications, the user's books and a set of book
 * ids. Each accessor reads or replaces one static field, with no locking.
 */
package com.cylanix.tookbook.library.util;

import com.cylanix.tookbook.library.data.List.ListItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * App-wide state shared by the screens, used on the main thread only. The user's book list is
 * never null.
 */
public class GlobalDataHelper {

    /**
     * These public fields are read and written directly, without accessors.
     */
    public static boolean isWishlistSyncedWithServer;
    public static boolean isShopSyncedWithServer;

    private static ArrayList<ListItem> userBooks = new ArrayList<ListItem>();
    /** Ids of the books the user holds. */
    private static Set<Integer> bookIds = new HashSet<Integer>();
    private static boolean subscriptionValid;
    private static boolean highlightsSyncedWithServer;
    private static boolean applicationOutOfDate;
    private static int waitingNotifications;

    public static ArrayList<ListItem> getUserBooks() {
        // Returns the stored list itself, so any change made through it is seen by every caller.
        return userBooks;
    }

    public static void setUserBooks(ArrayList<ListItem> books) {
        // Stores the caller's list reference, so later changes the caller makes to that list show
        // up here too.
        userBooks = books;
    }

    public static boolean isSubscriptionValid() {
        return subscriptionValid;
    }

    public static void setIsSubscriptionValid(boolean isSubscriptionValid) {
        subscriptionValid = isSubscriptionValid;
    }

    public static void removeFromBookIds(int bookId) {
        // The int is boxed to Integer, so Set.remove deletes by value; an id that is not in the
        // set leaves it unchanged.
        bookIds.remove(bookId);
    }

    public static void removeAllBookIds() {
        bookIds.clear();
    }

    public static boolean areHighlightsSyncedWithServer() {
        return highlightsSyncedWithServer;
    }

    public static void setAreHighlightsSyncedWithServer(boolean areSynced) {
        highlightsSyncedWithServer = areSynced;
    }

    public static boolean isApplicationOutOfDate() {
        return applicationOutOfDate;
    }

    public static void setIsApplicationOutOfDate(boolean isOutOfDate) {
        applicationOutOfDate = isOutOfDate;
    }

    public static void setWaitingNotifications(int count) {
        waitingNotifications = count;
    }
}
