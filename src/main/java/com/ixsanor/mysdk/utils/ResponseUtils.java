/*
 * Parses the server's envelope with Gson and calls one of the callback's methods exactly once per
 * call. The data type comes from the callback class's own ResponseCallback<X> type argument. Code
 * 1 gives onSuccess(data), any other code gives onFailure(code, msg), and anything that fails to
 * parse gives onFailure(-1, "数据解析失败").
 */
package com.ixsanor.mysdk.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsanor.mysdk.callback.ResponseCallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 解析服务器的统一返回 {"code":1,"msg":"...","data":...}。
 */
public class ResponseUtils {
    private static final Gson gson = new Gson();

    /**
     * code 1 gives onSuccess with data read as the callback's own type argument; another code gives
     * onFailure(code, msg); a body that is not such JSON gives onFailure(-1, ...).
     */
    @SuppressWarnings("unchecked")
    public static <T> void getBaseResponse(String body, ResponseCallback<T> callback) {
        int code;
        String msg;
        T data;
        try {
            // A null body, JSON that is not an object, or a missing "code" all throw a
            // RuntimeException here and end in onFailure(-1).
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            code = json.get("code").getAsInt();
            JsonElement msgElement = json.get("msg");
            // An absent or JSON-null msg becomes an empty string.
            msg = msgElement == null || msgElement.isJsonNull() ? "" : msgElement.getAsString();
            JsonElement dataElement = json.get("data");
            // Only a class that implements ResponseCallback<X> directly, such as an anonymous new
            // ResponseCallback<X>(){}, gives X; a lambda or a subclass gives Object, which Gson
            // reads as maps, lists and primitives.
            Type type = dataType(callback);
            // Data is read only on code 1, so a failure's data is never parsed and cannot turn it
            // into a -1 failure.
            if (code != 1 || dataElement == null || dataElement.isJsonNull()) {
                data = null;
            } else if (type == String.class) {
                // For String, a primitive gives its text ("data":123 gives "123") and an object or
                // array gives its raw JSON text.
                data = (T) (dataElement.isJsonPrimitive() ? dataElement.getAsString() : dataElement.toString());
            } else {
                data = gson.fromJson(dataElement, type);
            }
        } catch (RuntimeException e) {
            callback.onFailure(-1, "数据解析失败");
            return;
        }
        // The callbacks run outside the try, so an exception from onSuccess or onFailure goes to
        // the caller and is not turned into onFailure(-1).
        if (code == 1) {
            callback.onSuccess(data);
        } else {
            callback.onFailure(code, msg);
        }
    }

    /**
     * Checks only the interfaces the runtime class declares itself, not those of its superclasses,
     * and returns the first type argument.
     */
    private static Type dataType(ResponseCallback<?> callback) {
        for (Type type : callback.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == ResponseCallback.class) {
                return ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        return Object.class;
    }
}
