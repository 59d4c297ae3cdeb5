package com.zalmevik.core.domain.download;

/**
 * One file of an update.txt group, relative to the group's serverpath and localpath.
 */
public class UpdataInfoBean {
    public String filename;
}
