/*
 * Holds whether an update is needed and the list of update file entries. The accessors read and
 * write the same public fields.
 */
package com.zalmevik.core.domain.download;

import java.util.List;

public class XmlFileBean {

    public boolean isNeedUpdate() {
        return NeedUpdate;
    }

    public void setNeedUpdate(boolean NeedUpdate) {
        this.NeedUpdate = NeedUpdate;
    }

    public List<UpdateFileBean> getUpdateFile() {
        // The getter and setter are named updateFile but act on the UpdateFiles field.
        return UpdateFiles;
    }

    public void setUpdateFile(List<UpdateFileBean> updateFile) {
        this.UpdateFiles = updateFile;
    }

    public boolean NeedUpdate;//是否需要更新


    public List<UpdateFileBean> UpdateFiles;//更新文件信息列表
}
