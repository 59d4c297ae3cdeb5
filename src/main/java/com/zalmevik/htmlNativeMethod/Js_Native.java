/*
 * Provides a static helper that wraps one string under one key in a JSON object and returns the
 * object's text.
 */
package com.zalmevik.htmlNativeMethod;

import android.annotation.SuppressLint;
import android.util.Log;

import com.zalmevik.core.jsonParser.JSONParser;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class Js_Native extends JSONParser {

    public static String Tag  = "Js_Native   ";
    public static final String   getCallBack="callback" ;

    /**
     * Tries the value as a JSON object first and falls back to the raw string. For example, key
     * "a" with value {"b":1} gives {"a":{"b":1}}, while value x fails to parse and gives
     * {"a":"x"}.
     */
    public static   String StringTOJsonObject(String key , String value){
        JSONObject obj = new JSONObject();
        try{
            Log.e("StringTOJsonObject","value = "  +value);
            obj.put(key,new JSONObject(value));
        }catch (Exception e){
            // not a JSON object: store the raw string instead
            try{
                obj.put(key,value);
            }catch (JSONException e2){

            }
        }
        return obj.toString();
    }
}
