/*
 * Sends one heartbeat made of the feedback JSON and the errors JSON; HeartbeatManager logs a
 * RamException from it and goes on to the next cycle.
 */
package com.aliyun.ram.heartbeat;

import com.aliyun.ram.RamException;
import com.aliyun.ram.ramslave.HeartbeatResponse;

public interface HeartbeatClient {
    HeartbeatResponse heartbeat(String feedbackInfoJson, String errorsInfoJson) throws RamException;
}
