package com.cylanix.tookbook.library.inapp;

/**
 * The sharing settings of a highlight or note: whether followers are notified, the privacy level and
 * whether it was posted to a social network.
 */
public class CylanixHighlightParams {

    private final boolean notify;
    private final int privacyLevelId;
    private final int postedToSocial;

    public CylanixHighlightParams(boolean notify, int privacyLevelId, int postedToSocial) {
        this.notify = notify;
        this.privacyLevelId = privacyLevelId;
        this.postedToSocial = postedToSocial;
    }

    public boolean isNotify() {
        return notify;
    }

    public int getPrivacyLevelId() {
        return privacyLevelId;
    }

    public int getPostedToSocial() {
        return postedToSocial;
    }
}
