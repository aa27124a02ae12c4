/*
 * Declares a check on one sync message object that may throw FilterException.
 */
package com.aliyun.ram.sync_message;

public interface Filter {
    public void filterSyncMessage(SyncMessageObject syncMessageObject)
            throws FilterException;
}
