package com.cylanix.tookbook.library.inapp;

import com.syrevan.epub.Highlight;

/**
 * A highlight or note of the SkyEpub reader, with its sharing settings: whether followers are
 * notified, the privacy level, whether it was posted to a social network, and the id of its note on
 * the server.
 */
public class CylanixHighlight extends Highlight {

    private boolean notify;
    private int privacyLevelId;
    private int noteId;
    private int postedToSocial;

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public int getPrivacyLevelId() {
        return privacyLevelId;
    }

    public void setPrivacyLevelId(int privacyLevelId) {
        this.privacyLevelId = privacyLevelId;
    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public int getPostedToSocial() {
        return postedToSocial;
    }

    public void setPostedToSocial(int postedToSocial) {
        this.postedToSocial = postedToSocial;
    }
}
