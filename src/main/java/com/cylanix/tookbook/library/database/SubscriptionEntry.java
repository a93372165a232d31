package com.cylanix.tookbook.library.database;

/**
 * The user's subscription, a row of the Subscriptions table. Gson also fills it from the
 * "subscription" of user/shortinfo, so the field names are the JSON keys. id -1 means the entry
 * was never stored; start and end are epoch milliseconds; status "a" is active.
 */
public class SubscriptionEntry {

    private int id;
    private int userId;
    private String subscriptionStatus;
    private long subscriptionStart;
    private long subscriptionEnd;
    private boolean recurringPayment;
    private int rpProfileId;

    public SubscriptionEntry() {
        id = -1;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public long getSubscriptionStart() {
        return subscriptionStart;
    }

    public void setSubscriptionStart(long subscriptionStart) {
        this.subscriptionStart = subscriptionStart;
    }

    public long getSubscriptionEnd() {
        return subscriptionEnd;
    }

    public void setSubscriptionEnd(long subscriptionEnd) {
        this.subscriptionEnd = subscriptionEnd;
    }

    public boolean isRecurringPayment() {
        return recurringPayment;
    }

    public void setRecurringPayment(boolean recurringPayment) {
        this.recurringPayment = recurringPayment;
    }

    public int getRpProfileId() {
        return rpProfileId;
    }

    public void setRpProfileId(int rpProfileId) {
        this.rpProfileId = rpProfileId;
    }
}
