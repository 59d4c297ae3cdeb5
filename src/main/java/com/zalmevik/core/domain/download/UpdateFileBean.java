package com.zalmevik.core.domain.download;

import java.util.List;

/**
 * One group of update.txt: files fetched from serverpath + filename and saved under
 * localpath + filename in the local storage path.
 */
public class UpdateFileBean {
    public String serverpath;
    public String localpath;
    public List<UpdataInfoBean> files;
}
