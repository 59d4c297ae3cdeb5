/*
 * Holds a fixed update-file address constant, an error code of zero and a per-instance empty-file
 * flag.
 */
package com.zalmevik.core.utils.download;

public  class UpdateFileManger {
    public static final String URL="http://203.0.113.10:8080/ThereTravel/UpdateFiles/update.txt";
    public static final int ERROR=0;
    private boolean FILE_IS_EMPTY;
    String Tag = "UpdateFileManger";
}
