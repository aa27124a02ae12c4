/*
 * String constants for the header status values that the sync message status checks compare
 * against.
 */
package com.aliyun.ram.sync_message;

public class SyncMessageStatusNames {
    public static final String Nonexistent = "Nonexistent";
    public static final String Deleted = "Deleted";
    public static final String Valid = "Valid";
    public static final String BadValue = "BadValue";
}
