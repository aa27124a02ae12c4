/*
 * Declares a single hook that takes a RamSlaveClient and returns one.
 */
package com.aliyun.ram;

import com.aliyun.ram.ramslave.RamSlaveClient;

public interface RamSlaveClientInjector {
    RamSlaveClient inject(RamSlaveClient ramSlaveClient);
}
