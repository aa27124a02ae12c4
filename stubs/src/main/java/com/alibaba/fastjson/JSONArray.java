/*
 * Stand-in for the maker's JSON library (com.alibaba.fastjson), which can't be used here: a JSON
 * array as a List.
 */
package com.alibaba.fastjson;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {
    public String toJSONString() {
        return JSON.toJSONString(this);
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
