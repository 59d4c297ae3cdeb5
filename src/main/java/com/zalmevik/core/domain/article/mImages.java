/*
 * Holds one image's size, id, path, name, resource id, and praise and comment counts.
 */
package com.zalmevik.core.domain.article;

public class mImages {

    public int height;
    public int width;
    public int id;
    public String path;
    public String name;
    public int resourceId;
    public int praiseCount;
    public int isPraise;
    public int commentCount;

}
