/*
 * Plain holder for one image: path, owner ids, counts, poster profile, and size kept as strings.
 */
package com.zalmevik.ui.bean;

public class ImageBean {
    public int id;
    public String name;
    public String path;
    public int resourceId;
    public int personId;
    public int commentCount;
    public int praiseCount;
    /**
     * isPraise is an int flag, not a boolean.
     */
    public int isPraise;
    public PersonView personView;
    public String width;
    public String height;

}
