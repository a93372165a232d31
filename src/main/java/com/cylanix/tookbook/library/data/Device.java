/*
 * Holds one device's id, status, description and two timestamps, with no setters defined here.
 */
package com.cylanix.tookbook.library.data;

public class Device {
    String deviceId;
    String status;
    String description;
    long tsActivatedOn;
    long tsLastUsedOn;

    public String getDeviceId() {
        return deviceId;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Keeps only the text between the last "(" and the last ")". For example, "Phone (Tab A)"
     * becomes "Tab A", and a description missing either bracket is left unchanged.
     */
    public void parseDescription() {
        // Keeps only the text inside the last pair of brackets
        int begIndex = description.lastIndexOf("(");
        int endIndex = description.lastIndexOf(")");
        if (begIndex != -1 && endIndex != -1) {
            description = description.substring(begIndex + 1, endIndex);
        }
    }

    public long getTsActivatedOn() {
        return tsActivatedOn;
    }

    public long getTsLastUsedOn() {
        return tsLastUsedOn;
    }
}
