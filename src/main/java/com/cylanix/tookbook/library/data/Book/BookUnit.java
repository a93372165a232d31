/*
 * One edition of a book that can be sold or loaned, with its file format, ISBN, publication year,
 * availability date, flags, price, size and loyalty points. BookDetails.getAppropriateBookUnits
 * picks units by the isLoanable flag.
 */
package com.cylanix.tookbook.library.data.Book;

public class BookUnit {
    String fileFormat;
    String unitIsbnOriginal;
    String yearPublished;
    long availableDate;
    boolean isSellable;
    boolean isLoanable;
    /**
     * Read together with targetCurrId, which gives the currency this amount is in.
     */
    double targetPrice;
    int targetCurrId;
    int bookGuid;
    int filesize;
    int loyaltyPtsGain;
    String previewFull;

    public long getAvailableDate() {
        return availableDate;
    }

    public boolean isSellable() {
        return isSellable;
    }

    public int getFilesize() {
        return filesize;
    }

    public double getTargetPrice() {
        return targetPrice;
    }

    public boolean isLoanable() {
        return isLoanable;
    }

    public int getTargetCurrId() {
        return targetCurrId;
    }

    public int getBookGuid() {
        return bookGuid;
    }

    public String getYearPublished() {
        return yearPublished;
    }

    public String getUnitIsbnOriginal() {
        return unitIsbnOriginal;
    }

    public int getLoyaltyPtsGain() {
        return loyaltyPtsGain;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public String getPreviewFull() {
        return previewFull;
    }

    /**
     * This is the only setter in the class. Every other field is read-only through the methods
     * shown.
     */
    public void setPreviewFull(String previewFull) {
        this.previewFull = previewFull;
    }
}
