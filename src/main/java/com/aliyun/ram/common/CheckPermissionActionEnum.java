package com.aliyun.ram.common;

/**
 * The kind of check a sample or report stands for, as its "Action" value.
 */
public enum CheckPermissionActionEnum {
    SUB_USER("SubUser"),
    TOKEN("Token");

    private final String value;

    CheckPermissionActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null for a value that names no action.
     */
    public static CheckPermissionActionEnum fromValue(String value) {
        for (CheckPermissionActionEnum action : values()) {
            if (action.value.equals(value)) {
                return action;
            }
        }
        return null;
    }
}
