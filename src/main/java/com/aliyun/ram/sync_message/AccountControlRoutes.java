package com.aliyun.ram.sync_message;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Decoded value of AccountControlRoutes messages: the target ids whose control policies apply to
 * the account.
 */
public class AccountControlRoutes extends SyncMessageObject {
    @JsonProperty("ControlRoutes")
    private List<String> controlRoutes;

    public List<String> getControlRoutes() {
        return controlRoutes;
    }

    public void setControlRoutes(List<String> controlRoutes) {
        this.controlRoutes = controlRoutes;
    }
}
