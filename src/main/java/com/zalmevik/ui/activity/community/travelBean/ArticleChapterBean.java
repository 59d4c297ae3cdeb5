/*
 * Holds one chapter of a travel article as public fields with no behavior: its text, times, GPS
 * strings, images, view and comment counts, author, and the current user's praise flag.
 */
package com.zalmevik.ui.activity.community.travelBean;

import com.zalmevik.ui.bean.ImageBean;
import com.zalmevik.ui.bean.PersonView;

import java.util.List;

public class ArticleChapterBean{

	public String address;
	public int articleId;
	public int articleTitle;
	public int commentCount;
	public String content;
	public String crtTime;
	public String endTime;
	public String gpsX;
	public String gpsY;
	public int id;
	public int imageCount;
	public List<ImageBean> images;
	public int isPraise;//是否点赞
	public int personId;
	public PersonView personView;
	public int praiseCount;//点赞数
	public int seeCount;
	public String title;
}
