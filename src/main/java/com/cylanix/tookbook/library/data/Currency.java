/*
 * Immutable holder for one currency's id, letter code, numeric code, sign and name.
 */
package com.cylanix.tookbook.library.data;

public class Currency {

    int mId;
    String mCodeLet;
    String mCodeNum;
    String mCurrSign;
    String mName;

    public Currency(int mId, String mCodeLet, String mCodeNum, String mCurrSign, String mName) {
        this.mId = mId;
        this.mCodeLet = mCodeLet;
        this.mCodeNum = mCodeNum;
        this.mCurrSign = mCurrSign;
        this.mName = mName;
    }

    public int getId() {
        return mId;
    }

    public String getCodeLet() {
        return mCodeLet;
    }

    public String getCodeNum() {
        return mCodeNum;
    }

    public String getCurrSign() {
        return mCurrSign;
    }

    public String getName() {
        return mName;
    }

    /**
     * The string form is the name alone, and it is null when the name is null.
     */
    @Override
    public String toString() {
        return getName();
    }

}
