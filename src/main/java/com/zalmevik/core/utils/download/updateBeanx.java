/*
 * Declares an empty public type with no fields or methods in this package.
 */
package com.zalmevik.core.utils.download;

public class updateBeanx {
}
