/*
 * A mutable option holder with a chained setter; control policy starts enabled.
 */
package com.aliyun.ram;

public class AuthRequestOptions {
    /**
     * A shared instance, so calling withEnableControlPolicy on it changes the default for every
     * user of DEFAULT_OPTIONS.
     */
    public static final AuthRequestOptions DEFAULT_OPTIONS = new AuthRequestOptions();

    boolean getEnableControlPolicy() {
        return enableControlPolicy;
    }
    public AuthRequestOptions withEnableControlPolicy(boolean value) {
        this.enableControlPolicy = value;
        return this;
    }

    private boolean enableControlPolicy = true;
}
