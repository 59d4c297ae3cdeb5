/*
 * Wraps praise entries in one package-private field, which only classes in this package can reach.
 */
package com.zalmevik.ui.activity.community.travelBean;

import java.util.List;

public class Travel_praiseBean {
    List<PraiseBean> data;
}
