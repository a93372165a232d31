/*
 * Mutable holder for a user's id, names, number profile, notification count, subscription and
 * external account values.
 */
package com.cylanix.tookbook.library.data;

import com.cylanix.tookbook.library.database.SubscriptionEntry;

import java.util.ArrayList;

public class UserShortInfo {

    private int userId;
    private String nickname;
    private String username;
    private MsisdnProfile msisdnProfile;
    private int waitingNotifications;
    private SubscriptionEntry subscription;
    /**
     * May stay null; the getters below handle that case differently.
     */
    private ArrayList<Integer> externalAccounts;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public MsisdnProfile getMsisdnProfile() {
        return msisdnProfile;
    }

    public void setMsisdnProfile(MsisdnProfile msisdnProfile) {
        this.msisdnProfile = msisdnProfile;
    }

    public int getWaitingNotifications() {
        return waitingNotifications;
    }

    public void setWaitingNotifications(int waitingNotifications) {
        this.waitingNotifications = waitingNotifications;
    }

    public SubscriptionEntry getSubscription() {
        return subscription;
    }

    public void setSubscription(SubscriptionEntry subscription) {
        this.subscription = subscription;
    }

    /**
     * @return 0 without external accounts, 3 for more than one, otherwise the single account's value
     */
    public int getExternalAccounts() {
        if (externalAccounts == null || externalAccounts.isEmpty()) {
            return 0;
        } else {
            // When there is more than one entry, the result is 3 whatever the values are: [1, 2]
            // gives 3, while [2] gives 2.
            if (externalAccounts.size() > 1)
                return 3;
            else
                return externalAccounts.get(0);
        }
    }

    /**
     * Returns the stored list itself, or null if it was never set, unlike getExternalAccounts,
     * which returns 0 for null.
     */
    public ArrayList<Integer> getExternalAccountsArray() {
        return externalAccounts;
    }

    public void setExternalAccounts(ArrayList<Integer> externalAccounts) {
        this.externalAccounts = externalAccounts;
    }
}
