/*
 * Builds a RemoteErrorLogger named after the given class's simple name, holding at most five
 * entries between drains.
 */
package com.aliyun.ram.heartbeat;

public class RemoteErrorLoggerFactory {
    private static final int maxSizePerLogger = 5;

    static public RemoteErrorLogger create(Class<? extends Object> klass) {
        return new RemoteErrorLogger(klass.getSimpleName(), maxSizePerLogger);
    }
}
