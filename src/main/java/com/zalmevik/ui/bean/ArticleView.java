/*
 * Empty type with no members; PersonView keeps one in its articleView field.
 */
package com.zalmevik.ui.bean;

public class ArticleView {
    
}
