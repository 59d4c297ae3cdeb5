/*
 * Builds an article model from a JSON object by reading title, content, startTime, endTime, id and
 * url one key at a time into string fields. It then assembles a second JSONObject from the values
 * it read and keeps it as jsonObject. A key whose read throws JSONException is skipped and leaves
 * that field null.
 */
package com.zalmevik.ui.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Articlef {
	
	private String title,content,startTime,endTime,url,id;
	private JSONObject jsonObject;

	/**
	 * With a null json argument every field, including jsonObject, stays null.
	 */
	public Articlef(JSONObject json) {
		if (json != null) {
			// Each key has its own try block, so one missing key does not stop the remaining keys
			// from loading.
			try {
				this.setTitle(json.getString("title"));
			} catch (JSONException exception) {
			}

			try {
				this.setContent(json.getString("content"));
			} catch (JSONException exception) {
			}

			try {
				this.setStartTime(json.getString("startTime"));
			} catch (JSONException exception) {
			}

			try {
				this.setEndTime(json.getString("endTime"));
			} catch (JSONException exception) {
			}

			try {
				this.setId(json.getString("id"));
			} catch (JSONException e) {
			}

			try {
				this.setUrl(json.getString("url"));
			} catch (JSONException e) {
			}
			// This local object shadows the field. It is filled from the parsed values rather than
			// copied from the input, so it carries only the six known keys.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("title", this.getTitle());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// id is written only when present. For the other keys, org.json's put with a null
			// value removes the key, so absent fields are also left out.
			if(this.getId()!=null)
			try {
				jsonObject.put("id", this.getId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("content", this.getContent());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("startTime", this.getStartTime());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("endTime", this.getEndTime());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jsonObject.put("url", this.getUrl());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Set once here. Later setter calls do not update it, so getJsonObject reflects the
			// values as parsed at construction.
			this.setJsonObject(jsonObject);
		}
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
