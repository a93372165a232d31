/*
 * Mutable holder for a number's status, type id and whether bonus and purchase are allowed.
 */
package com.cylanix.tookbook.library.data;

public class MsisdnProfile {

    /**
     * Fixed type id strings kept next to msisdnTypeId.
     */
    public static final String MSISDN_TYPE_BUSSINESS_JAZZ = "B-JAZZ";
	public static final String MSISDN_TYPE_BUSSINESS = "B";
	
	String status;
	String msisdn;
    String msisdnTypeId;
    boolean bonusAllowed;
    boolean purchaseAllowed;

    // Constructors

    public MsisdnProfile(){

    }

    /**
     * This constructor does not set purchaseAllowed, so it stays false until setIsPurchaseAllowed
     * is called.
     */
    public MsisdnProfile(String status, String msisdn, boolean bonusAllowed, String msisdnTypeId) {
        this.status = status;
        this.msisdn = msisdn;
        this.bonusAllowed = bonusAllowed;
        this.msisdnTypeId = msisdnTypeId;
    }

    // Getters and setters

    public String getStatus() {
        return status;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public boolean isBonusAllowed() {
        return bonusAllowed;
    }

    public String getMsisdnTypeId() {
        return msisdnTypeId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    /**
     * The setter names carry an "Is" prefix that the field names lack.
     */
    public void setIsBonusAllowed(boolean bonusAllowed) {
        this.bonusAllowed = bonusAllowed;
    }

    public void setMsisdnTypeId(String msisdnTypeId) {
        this.msisdnTypeId = msisdnTypeId;
    }

    public boolean isPurchaseAllowed() {
        return purchaseAllowed;
    }

    public void setIsPurchaseAllowed(boolean purchaseAllowed) {
        this.purchaseAllowed = purchaseAllowed;
    }
}
