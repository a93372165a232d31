/*
 * Holds the signed-in user's account data as a plain bean, filled by UserDetailsEntryDataSource
 * from the UserDetails columns or by Gson from JSON. Besides getters and setters it derives two
 * things: isSubscriptionValid reads the status code, and the list overload of
 * setConnectedExternalLogins folds the server's account types into one code.
 */
package com.cylanix.tookbook.library.database;

import com.cylanix.tookbook.library.data.MsisdnProfile;

import java.util.ArrayList;

/**
 * The signed-in user, the row of the UserDetails table. Gson also fills it from the data of
 * user/details, so the field names are the JSON keys. Dates are epoch milliseconds;
 * subscriStatus "a" is an active subscription; connectedExternalLogins is 0 (none), 1 (Facebook),
 * 2 (Google) or 3 (both). waitingNotifications is not stored.
 */
public class UserDetailsEntry {

    private int userId;
    private String username;
    private long createdOn;
    private String subscriStatus;
    private long subsEnds;
    private String nickname;
    private String secondaryEmail;
    private int currId;
    private int langId;
    private int loyaltyPts;
    /**
     * Null stands for no number. When written, a null profile clears all four msisdn columns.
     */
    private MsisdnProfile msisdnProfile;
    private int connectedExternalLogins;
    /**
     * There is no setter, and UserDetailsEntryDataSource neither reads nor writes this field, so
     * entries it builds keep 0.
     */
    private int waitingNotifications;
    /**
     * Used for requests. UserDetailsEntryDataSource.update leaves the stored token alone when this
     * is null.
     */
    private String token;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public String getSubscriStatus() {
        return subscriStatus;
    }

    public void setSubscriStatus(String subscriStatus) {
        this.subscriStatus = subscriStatus;
    }

    /**
     * Calling equals on the constant means a null status gives false instead of throwing; only
     * exactly "a" counts.
     */
    public boolean isSubscriptionValid() {
        return "a".equals(subscriStatus);
    }

    public long getSubsEnds() {
        return subsEnds;
    }

    public void setSubsEnds(long subsEnds) {
        this.subsEnds = subsEnds;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSecondaryEmail() {
        return secondaryEmail;
    }

    public void setSecondaryEmail(String secondaryEmail) {
        this.secondaryEmail = secondaryEmail;
    }

    public int getCurrId() {
        return currId;
    }

    public void setCurrId(int currId) {
        this.currId = currId;
    }

    public int getLangId() {
        return langId;
    }

    public void setLangId(int langId) {
        this.langId = langId;
    }

    public int getLoyaltyPts() {
        return loyaltyPts;
    }

    public void setLoyaltyPts(int loyaltyPts) {
        this.loyaltyPts = loyaltyPts;
    }

    public MsisdnProfile getMsisdnProfile() {
        return msisdnProfile;
    }

    public void setMsisdnProfile(MsisdnProfile msisdnProfile) {
        this.msisdnProfile = msisdnProfile;
    }

    public int getConnectedExternalLogins() {
        return connectedExternalLogins;
    }

    public void setConnectedExternalLogins(int connectedExternalLogins) {
        this.connectedExternalLogins = connectedExternalLogins;
    }

    /**
     * From the account types the server lists: none gives 0, one gives its value, more give 3.
     */
    public void setConnectedExternalLogins(ArrayList<Integer> externalAccounts) {
        // Examples: null or [] gives 0, [2] gives 2 and [1, 2] gives 3. Any list of two or more
        // gives 3 whatever it holds, and a single item is stored as it is.
        if (externalAccounts == null || externalAccounts.isEmpty())
            connectedExternalLogins = 0;
        else
            connectedExternalLogins = externalAccounts.size() > 1 ? 3 : externalAccounts.get(0);
    }

    public int getWaitingNotifications() {
        return waitingNotifications;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
