/*
 * Plain holder for one main-feed item: texts, picture size, counts, time strings, the poster's
 * PersonView, and nested lists of chapters, images and comments. Every field is public and starts
 * at 0 or null, so each list stays null until filled.
 */
package com.zalmevik.ui.bean;

import com.zalmevik.ui.activity.community.travelBean.ArticleChapterBean;

import java.util.List;

public class MainDataBean {
    public int id;
    public int sn;
    public String type;
    public String title;
    public String content;
    public String state;
    public int isAttention;
    public String picPath;
    public int picWidth;
    public int picHeight;
    public String address;
    public int days;
    public int imageCount;
    public int commentCount;
    public int praiseCount;
    /**
     * isPraise and isAttention are ints, so a test must compare values rather than treat them as
     * booleans.
     */
    public int isPraise;
    public int seeCount;
    public int articleId;
    public String crtTime;
    public String startTime;
    public String endTime;
    public String lastUpdateTime;
    public String articleTitle;
    public int personId;
    public PersonView personView;
    public int interactiveId;
    public int resourceId;
    public List<ArticleChapterBean> articleChapterViews;
    public List<ImageBean> images;
    public List<Main_comentesBean> comments;
}
