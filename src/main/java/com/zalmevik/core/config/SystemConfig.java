/*
 * Holds app-wide constants: a local storage folder, the tag used as the web view user agent, and
 * the update file address.
 */
package com.zalmevik.core.config;

public class SystemConfig {

    public static final String LOCAL_PATH = "Software/zalmevik/";

    public static final String WEB_VIEW_CALL_BACK_TAG = "android";

    /**
     * Read once at class load from the system property zalmevik.updateUrl, falling back to the
     * built-in default when the property is unset.
     */
    public static final String UPDATEDATE_FILE_URL = System.getProperty("zalmevik.updateUrl", "http://update-server.example/ThereTravel/UpdateFiles/update.txt");

    public static final String getUpdateFileUrl() {
        return UPDATEDATE_FILE_URL;
    }


}
