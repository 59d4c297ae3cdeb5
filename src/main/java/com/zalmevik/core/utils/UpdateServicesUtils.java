/*
 * Compares the contents of two files with Commons IO contentEquals and returns false when they
 * differ or an IOException occurs.
 */
package com.zalmevik.core.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class UpdateServicesUtils {

    public static boolean compareFile(File file1, File file2) {
        boolean isEquals = false;
        try {
            isEquals = FileUtils.contentEquals(file1, file2);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isEquals;
    }
}
