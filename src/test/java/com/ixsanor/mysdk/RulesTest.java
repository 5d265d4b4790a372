/*
 * Checks the request signs that CommonUtils builds and how ResponseUtils turns raw answer bodies
 * into callbacks. The expected signs are computed independently with MD5 over the text the rules
 * should produce.
 */
package com.ixsanor.mysdk;

import static org.junit.Assert.assertEquals;

import com.ixsanor.mysdk.callback.ResponseCallback;
import com.ixsanor.mysdk.utils.CommonUtils;
import com.ixsanor.mysdk.utils.ResponseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The sign and the answer rules that every request rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so %032x pads the lowercase hex back to 32 digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void signLeavesOutEmptyValuesAndAddsTheGameSettings() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("c", "");
        params.put("d", null);
        // getSigns keeps the map's own order (b before a), leaves out the empty and the null
        // values, and appends key= with the app key.
        assertEquals(md5("b=2&a=1&key=demo-app-key"), CommonUtils.getInstance().getSigns(params));
        // getSign sorts the keys alphabetically, adds cpsid, gid and pid from the game settings,
        // and still ends with the key.
        assertEquals(md5("a=1&b=2&cpsid=0&gid=2001&pid=1001&key=demo-app-key"), CommonUtils.getInstance().getSign(params));
    }

    @Test
    public void answersThatAreNotJsonFailAndTextTakesAnyData() {
        List<String> got = new ArrayList<>();
        ResponseCallback<String> text = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String respData) {
                got.add(respData);
            }

            @Override
            public void onFailure(int status, String wsg) {
                got.add(status + " " + wsg);
            }
        };
        // An HTML body and a null body both fail with -1 and the same message. For a String
        // callback, the data object is passed on as its raw JSON text.
        ResponseUtils.getBaseResponse("<html>502 Bad Gateway</html>", text);
        ResponseUtils.getBaseResponse(null, text);
        ResponseUtils.getBaseResponse("{\"code\":1,\"msg\":\"ok\",\"data\":{\"orderid\":\"SQ1\"}}", text);
        assertEquals(List.of("-1 数据解析失败", "-1 数据解析失败", "{\"orderid\":\"SQ1\"}"), got);
    }
}
