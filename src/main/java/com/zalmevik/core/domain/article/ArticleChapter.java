/*
 * Builds one article chapter from a JSON object. Each field is read in its own try block, so a
 * missing or mistyped key leaves only that field at its default while the others are still parsed.
 * A null object yields a chapter whose fields are all null except an empty picture list.
 */
package com.zalmevik.core.domain.article;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleChapter {

    // createTime 取自 "endTime"，content 取自 "description"

    private String articleId;
    /**
     * Starts empty, so getPictureList is non-null unless setPictureList(null) is called.
     */
    private List<String> pictureList = new ArrayList<>();
    private LocationData location;
    private String createTime;
    private String content;

    public ArticleChapter(JSONObject chapterobject){
        if (chapterobject!=null){
            try {
                setArticleId(chapterobject.getString("articleId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Each array element is appended in order, so ["a","b"] yields two entries. If an
                // element fails to read, the entries added before it are kept.
                JSONArray ja = chapterobject.getJSONArray("pictureList");
                for (int n=0;n<ja.length();n++){
                    addPictureList(ja.getString(n));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // An absent or non-object "location" leaves location null.
                setLocation(new LocationData(chapterobject.getJSONObject("location")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                setCreateTime(chapterobject.getString("endTime"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                setContent(chapterobject.getString("description"));
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }


    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    /**
     * Appends without checking, so duplicate URLs are kept.
     */
    public void addPictureList(String url){
        pictureList.add(url);
    }

    public List<String> getPictureList() {
        return pictureList;
    }

    public void setPictureList(List<String> pictureList) {
        // The given list is stored, not copied, so later addPictureList calls write into it.
        this.pictureList = pictureList;
    }

    public LocationData getLocation() {
        return location;
    }

    public void setLocation(LocationData location) {
        this.location = location;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
