/*
 * Stand-in for OkGo's HttpHeaders (com.lzy.okgo), which no registry we reach serves: header names
 * and values, in the order given.
 */
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

public class HttpHeaders extends LinkedHashMap<String, String> {
}
