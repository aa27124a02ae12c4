/*
 * Holds the configuration and counter provider that the concrete reporters share. Subclasses pass
 * both once through this constructor; the fields and getters are final, so neither reference can
 * be replaced or overridden later.
 */
package com.aliyun.ram.itgov.reporter;

import com.aliyun.ram.itgov.ItgovCounterProvider;
import com.aliyun.ram.itgov.model.ItgovConfig;

/**
 * 公共逻辑
 */
public abstract class AbstractDataReporter implements ItgovDataReporter {

    protected final ItgovConfig itgovConfig;

    protected final ItgovCounterProvider itgovCounterProvider;

    protected AbstractDataReporter(ItgovConfig itgovConfig,
                                   ItgovCounterProvider itgovCounterProvider) {

        this.itgovConfig = itgovConfig;

        this.itgovCounterProvider = itgovCounterProvider;

    }

    public final ItgovConfig getItgovConfig() {
        return this.itgovConfig;
    }

    public final ItgovCounterProvider getItgovCounterProvider() {
        return itgovCounterProvider;
    }
}
