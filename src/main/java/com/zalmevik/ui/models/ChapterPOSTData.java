package com.zalmevik.ui.models;

import com.zalmevik.core.domain.article.ArticleChapter;
import com.zalmevik.core.domain.article.LocationData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a chapter POST/PUT, built from the page's chapter: description as content, the time as
 * endTime and the place flattened into address, gpsX (latitude) and gpsY (longitude). Pictures are
 * uploaded separately. toString gives the JSON text.
 */
public class ChapterPOSTData {

	private JSONObject json = new JSONObject();

	public ChapterPOSTData(ArticleChapter chapter) {
		try {
			json.putOpt("articleId", chapter.getArticleId());
			json.putOpt("content", chapter.getContent());
			json.putOpt("endTime", chapter.getCreateTime());
			LocationData location = chapter.getLocation();
			if (location != null) {
				json.putOpt("address", location.getLocationName());
				json.putOpt("gpsX", location.getLatitude());
				json.putOpt("gpsY", location.getLongitude());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
