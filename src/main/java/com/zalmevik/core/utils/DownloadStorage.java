/*
 * Keeps a list of download ids as a JSON array string under KEY_DOWNLOAD_IDS in the
 * downloadStorage preferences file, along with plain string and int entries. add and removeId load
 * the array through get, copy it into HashMap keys, change that set and save a new array, so
 * duplicates collapse and the saved order follows HashMap iteration, not insertion. remove edits
 * the parsed array in place and keeps the order of the other entries. Reads and writes go through
 * get and save, which do nothing and return null if the object was built with a null Context.
 */
package com.zalmevik.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * 本地化存储工具类 
 */
@SuppressWarnings("deprecation")
public class DownloadStorage {

	/************************************
	 * 常量参数
	 ************************************/
	public static final String KEY_ARTICLE_UPDATE_DATETIME = "loadDate";
	public static final String KEY_ARTICLE_DETAIL_JSON = "KEY_ARTICLE_DETAIL_JSON";
	public static final String KEY_DOWNLOAD_IDS = "KEY_DOWNLOAD_IDS";
	public static final String KEY_FIRSTLOAD = "firstLoad";
	/************************************
	 * 变量
	 ************************************/
	private static final String sharedName = "downloadStorage";
	private Context context;
	private SharedPreferences shared;

	/**
	 * 获取当前系统日期时间 String : 2012-11-27 10:12:38.456
	 * 
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentDatetime() {
		// A new formatter is made on each call because SimpleDateFormat instances are not
		// thread-safe; the result uses the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return sdf.format(new Date());
	}

	public void removeId(String id) {

		String json = get(KEY_DOWNLOAD_IDS);
		JSONArray ja = null;
		// A literal "null" string is treated like a missing entry and starts an empty list.
		if (json == null || "null".equals(json)) {
			ja = new JSONArray();
		} else {
			try {
				ja = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Map<String, String> map = new HashMap<String, String>();
		// Example: stored ["x","y","x"] becomes the keys {x,y}; removing "y" saves ["x"].
		for (int i = 0; i < ja.length(); i++) {
			try {
				map.put(ja.getString(i), null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		map.remove(id);

		JSONArray jsonArr = new JSONArray();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			jsonArr.put(entry.getKey().toString());
		}
		save(KEY_DOWNLOAD_IDS, jsonArr.toString());

	}

	public void add(String id) {

		String json = get(KEY_DOWNLOAD_IDS);
		JSONArray ja = null;
		if (json == null || "null".equals(json)) {
			ja = new JSONArray();
		} else {
			try {
				ja = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// 添加
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < ja.length(); i++) {
			try {
				map.put(ja.getString(i), null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Putting an id that is already present leaves the set unchanged, so repeated adds store
		// it once.
		map.put(id, null);

		JSONArray jsonArr = new JSONArray();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			jsonArr.put(entry.getKey().toString());
		}
		save(KEY_DOWNLOAD_IDS, jsonArr.toString());

	}

	/**
	 * Rewrites the stored id list without id; with no list stored, an empty one is saved.
	 */
	public void remove(String id) {
		// 获取下载列表参数
		String ids = get(KEY_DOWNLOAD_IDS);
		JSONArray jsonText = null;
		if (ids != null) {
			try {
				//获取下载任务列表ID 集合
				jsonText = new JSONArray(ids);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (ids == null) {
			jsonText = new JSONArray();
		}
		if (jsonText.length() > 0) {
			// Walks backwards so that removing index i does not shift the entries still to visit:
			// removing "a" from ["a","b","a"] drops index 2, keeps "b", then drops index 0,
			// leaving ["b"].
			for (int i = jsonText.length() - 1; i >= 0; i--) {
				try {
					if (id.equals(jsonText.getString(i)))
						jsonText.remove(i);
				} catch (Exception e) {
					//null data
					e.printStackTrace();
				}
			}
			
		}

		save(KEY_DOWNLOAD_IDS, jsonText.toString());
	}

	public void delete(String key) {
		if (shared != null) {
			Log.i(" delete  ", key + "  DownloadStorage with value = ");
			SharedPreferences.Editor editor = shared.edit();
			editor.remove(key);
			editor.apply();
		}
	}

	public void save(String key, String value) {
		if (shared != null) {
			Log.i(" 保存用户数据到  ", key + "  DownloadStorage with value = "
					+ value);
			SharedPreferences.Editor editor = shared.edit();
			editor.putString(key, value);
			// apply updates the in-memory values at once and writes to disk in the background, so
			// a following get already sees the new value.
			editor.apply();
		}
	}

	public void save(String key, int value) {

		if (shared != null) {
			Log.i(" 保存用户数据到  ", key + "  DownloadStorage with value = "
					+ value);
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt(key, value);
			editor.apply();
		}
	}

	public String get(String key) {
		if (shared != null) {
			// getString throws ClassCastException when the key holds an int written by
			// save(String, int); the exception is swallowed and null is returned.
			try {
				String value = shared.getString(key, null);
				Log.i(" 取值用户数据到  ", key
						+ "  DownloadStorage with value = " + value);
				return value;
			} catch (Exception e) {
			}
		}
		return null;
	}

	public DownloadStorage(Context con) {
		if (con != null) {
			this.context = con;
			shared = context.getSharedPreferences(sharedName,
					Context.MODE_MULTI_PROCESS);
		}

	}

}
