/*
 * Holds one comment as public fields: its author, text, times, and the person it replies to.
 */
package com.zalmevik.ui.activity.community.travelBean;

public class CommentBean{

	public String autherPic;
	public int author;
	public String content;
	public String crtTime;
	public int id;
	public int interactiveId;
	public String lastUpdateTime;
	public int replyAuthorId;
	public String replyPersonName;
	public String userName;
}
