/*
 * Pairs a page of comments with a praise flag, as public fields.
 */
package com.zalmevik.ui.activity.community.travelBean;

import java.util.List;

public class Travel_comentPageBean {
    public List<CommentBean> comments;
    public int isPraise;
}
