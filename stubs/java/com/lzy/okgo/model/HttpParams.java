/*
 * Stand-in for OkGo's HttpParams (com.lzy.okgo), which no registry we reach serves: one value a
 * key, in the order given; a key given again replaces its value.
 */
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

public class HttpParams extends LinkedHashMap<String, String> {

    public void put(String key, String value, boolean... isReplace) {
        put(key, value);
    }
}
