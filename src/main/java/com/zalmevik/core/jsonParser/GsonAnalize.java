/*
 * Turns JSON text into typed objects with Gson: a single bean is parsed directly, while a list is
 * parsed untyped first and then each element is parsed again as the target class.
 */
package com.zalmevik.core.jsonParser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class GsonAnalize {
	public GsonAnalize(){}

	/**
	 * 
	 * @param jsonSteam json字符串
	 * @param clzz 要解析成的bean的Class
	 * @return 返回一个组装好的对象
	 */
	public static <T> T getJsonParseBean(String jsonSteam, Class<T> clzz) {
		T t = null;
		// A null string or class skips parsing and returns null.
		if (jsonSteam != null && clzz != null) {
			Gson gson = new Gson();
			t = gson.fromJson(jsonSteam, clzz);
		}
		return t;
	}
	
	public static <T> List<T> getJsonParseList(String jsonSteam, Class<T> clzz){
		List<T> listJs = null;
		if (jsonSteam != null && clzz != null) {
			Gson gson = new Gson();
			// 泛型被擦除，元素需逐个重新解析为clzz
			List<T> listJson = gson.fromJson(jsonSteam, new TypeToken<List<T>>() {
			}.getType());
			listJs = new ArrayList<T>();
			for (int i = 0; i < listJson.size(); i++) {
				// Each element is written back to JSON and read again as clzz, so the list holds
				// real clzz instances.
				T unit = getJsonParseBean(gson.toJson(listJson.get(i)), clzz);
				listJs.add(unit);
			}
		}
		return listJs;
	}
}
