/*
 * Empty heartbeat reply type; ignoreUnknown lets Jackson discard every field in the body.
 */
package com.aliyun.ram.ramslave;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HeartbeatResponse {

}
