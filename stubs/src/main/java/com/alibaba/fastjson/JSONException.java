/*
 * Stand-in for the maker's JSON library (com.alibaba.fastjson), which can't be used here: the
 * unchecked parse and write error.
 */
package com.alibaba.fastjson;

public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
