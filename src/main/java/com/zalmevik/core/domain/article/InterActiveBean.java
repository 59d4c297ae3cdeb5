/*
 * Empty class with no fields or methods declared.
 */
package com.zalmevik.core.domain.article;

public class InterActiveBean {
}
