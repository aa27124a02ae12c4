/*
 * Pairs each dependence level with a string label read through getType; STRONG and WEAK are the
 * only two constants.
 */
package com.aliyun.ram.ext.tag.model;

public enum DependenceType {

    STRONG("STRONG_DEPENDENCE"),
    WEAK("WEAK_DEPENDENCE");
    final String type;

    private DependenceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
