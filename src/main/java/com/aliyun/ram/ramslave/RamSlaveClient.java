/*
 * Client contract for the RAM slave service: it joins the sync-message and heartbeat clients and
 * adds client identity, the auth SDK config and public key lookups, heartbeat provider
 * registration and shutdown.
 */
package com.aliyun.ram.ramslave;

import com.aliyun.ram.BasicClientInfo;
import com.aliyun.ram.RamException;
import com.aliyun.ram.heartbeat.HeartbeatClient;
import com.aliyun.ram.heartbeat.HeartbeatInfoProviderRegistry;
import com.aliyun.ram.sync_message.SyncMessageClient;

public interface RamSlaveClient extends SyncMessageClient, HeartbeatClient {

    void setBasicClientInfo(BasicClientInfo basicClientInfo);
    BasicClientInfo getBasicClientInfo();

    GetAuthSdkConfigResponse getAuthSdkConfig() throws RamException;

    void shutdown();

    String getPubKey(int keyVersion) throws RamException;

    void registerHeartbeatInfoProviders(HeartbeatInfoProviderRegistry heartbeatInfoProviderRegistry);
}
