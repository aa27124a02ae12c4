/*
 * Declares the remote calls used by the sync message cache and its refreshers: the latest version,
 * fetches by a list of keys in two variants, and a ranged fetch of count messages starting at
 * fromVersion. Each call may fail with RamException.
 */
package com.aliyun.ram.sync_message;

import com.aliyun.ram.RamException;
import com.aliyun.ram.ramslave.GetSyncMessageLatestVersionV2Response;
import com.aliyun.ram.ramslave.GetSyncMessagesByKeysV2Response;
import com.aliyun.ram.ramslave.GetSyncMessagesRangeV2Response;

import java.util.List;

public interface SyncMessageClient {
    public GetSyncMessageLatestVersionV2Response getSyncMessageLatestVersionV2() throws RamException;
    public GetSyncMessagesByKeysV2Response getSyncMessagesByKeysV2(List<String> keys) throws RamException;
    public GetSyncMessagesByKeysV2Response getSyncMessagesByKeysLEV2(List<String> keys) throws RamException;
    public GetSyncMessagesRangeV2Response getSyncMessagesRangeV2(long fromVersion, int count) throws RamException;
}
