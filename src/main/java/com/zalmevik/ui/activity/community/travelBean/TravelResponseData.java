/*
 * Holds a whole travel article as public fields only. These cover its author, text, dates, cover
 * picture and its size, counts, comments, and its chapters as ArticleChapterBean entries.
 */
package com.zalmevik.ui.activity.community.travelBean;

import com.zalmevik.ui.bean.PersonView;

import java.util.List;

public class TravelResponseData{

	public String address;
	/**
	 * Each chapter carries its own praise and comment counts, separate from this object's
	 * commentCount and praiseCount.
	 */
	public List<ArticleChapterBean> articleChapterViews;
	public int commentCount;//评论数
	public List<CommentBean> comments;//评论
	public String content;
	public String crtTime;
	public int days;
	public String endTime;
	public int id;
	public int imageCount;
	public int interactiveId;
	public int isAttention;
	public int isPraise; //是否赞过
	public String lastUpdateTime;
	public int personId;
	public PersonView personView;//游记作者
	public int picHeight;
	public String picPath;
	public int picWidth;
	public int praiseCount;//点赞数
	public int resourceId;
	public int seeCount;
	public int sn;
	public String startTime;
	public String state;
	public String title;
	public String type;
}
