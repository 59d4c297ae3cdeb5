/*
 * Reads values from JSON text with org.json and keeps one static map, shared by every caller, from
 * each raw string to its parsed JSONObject. Parse and lookup errors are printed and come back as
 * null instead of being thrown.
 */
package com.zalmevik.core.jsonParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON数据解析
 */
public abstract class JSONParser {

    private static Map<String, JSONObject> jsonMap = new HashMap<String, JSONObject>();

    /**
     * 获取JSON字符串的指定key的value
     *
     * @param jsonString json字符串
     * @param key        key
     * @return value
     */
    public static String getJSONString(String jsonString, String key) {
        String value = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getString throws JSONException when the key is absent, so a missing key also returns
            // null.
            value = jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 返回JSONObject对象
     *
     * @param jsonString JSON字符串
     * @return JSONObject
     */
    public static JSONObject getJSONObject(String jsonString) {
        JSONObject jsonObject = null;
        try {
            // The map key is the whole raw string, so each distinct text is parsed only once. A
            // failed parse stores nothing, and the method returns null.
            if (getJsonMap().get(jsonString) == null) {
                getJsonMap().put(jsonString, new JSONObject(jsonString));
            }
            jsonObject = getJsonMap().get(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public synchronized static Map<String, JSONObject> getJsonMap() {
        return jsonMap;
    }

    /**
     * This instance method replaces the static map used by every caller of getJSONObject.
     */
    public synchronized void setJsonMap(Map<String, JSONObject> jsonMap) {
        JSONParser.jsonMap = jsonMap;
    }

}
