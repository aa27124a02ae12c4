/*
 * Returns a new id on each call: a fixed prefix followed by a random UUID string.
 */
package com.aliyun.ram.common;

import java.util.UUID;

public class RequestIdGenerator {
    private static final String PREFIX = "RAMGENUUID-";

    public static String next() {
        return PREFIX + UUID.randomUUID().toString();
    }
}
