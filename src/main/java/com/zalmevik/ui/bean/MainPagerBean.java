/*
 * Response envelope: a numeric result, an error text and the list of main-feed items.
 */
package com.zalmevik.ui.bean;

import java.util.List;

public class MainPagerBean {
    public int result;
    public String errorReason;
    public List<MainDataBean> data;
}
