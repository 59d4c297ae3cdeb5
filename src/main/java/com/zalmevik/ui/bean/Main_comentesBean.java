/*
 * Plain holder for one comment: text, author id, author picture, time and user name.
 */
package com.zalmevik.ui.bean;

public class Main_comentesBean {
    public int id;
    public String content;
    public int author;
    public String autherPic;
    public String crtTime;
    public String userName;

}
