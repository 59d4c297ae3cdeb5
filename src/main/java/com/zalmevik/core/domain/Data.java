/*
 * Wraps the object found under the "data" key of a JSON response, so callers can read it through
 * getData.
 */
package com.zalmevik.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class Data {

    private  JSONObject data;

    public Data(JSONObject jobject){

        // A null argument, or a missing or non-object "data" value, leaves data null; the JSON
        // error is only printed.
        if (jobject!=null){

            try {
                setData(jobject.getJSONObject("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    public JSONObject getData() {
        return data;
    }

    private void setData(JSONObject data) {
        this.data = data;
    }
}
