/*
 * Plain data holder for one purchase record, with a getter and setter per field and no checks or
 * derived values. Any range or null rule for these values has to be kept by the code that fills or
 * stores the object.
 */
package com.cylanix.tookbook.library.database;

/**
 * A row of the UserPurchase table: an in-app purchase, its start time in epoch milliseconds and
 * the store's receipt.
 */
public class UserPurchaseEntry {

    private int id;
    private int userId;
    /**
     * Epoch milliseconds need a long; an int would overflow about 24.8 days after 1970.
     */
    private long tsStartTime;
    private int paymentId;
    private String productId;
    /**
     * Stays null until setReceipt is called, since a String field defaults to null.
     */
    private String receipt;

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

    public long getTsStartTime() {
        return tsStartTime;
    }

    public void setTsStartTime(long tsStartTime) {
        this.tsStartTime = tsStartTime;
    }

    public int getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }
}
