/*
 * Holds one praise entry: who gave it, their picture, and when.
 */
package com.zalmevik.ui.activity.community.travelBean;

public class PraiseBean {
    public String autherPic;
    public String crtTime;
    public int id;
    public String nickName;
    public int personid;
}
