// Stand-in for com.leon.lfilepickerlibrary.model.ParamEntity (LFilePicker, not served): the options
// fox.core.ext.file.FilePicker hands to the picker screen under the "param" extra.
package com.leon.lfilepickerlibrary.model;

import java.io.Serializable;

public class ParamEntity implements Serializable {
    private String title;
    private boolean mutilyMode;
    private String addText;
    private String[] fileTypes;
    private int maxNum;
    private boolean chooseMode;
    private String path;
    private long fileSize;
    private boolean greater;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    /**
     * setTheme, setTitleStyle, setBackgroundColor, setBackIcon, setIconStyle and setNotFoundFiles
     * drop their value in this stub, whereas LFilePicker's ParamEntity stores them.
     */
    public void setTheme(int theme) { }
    public void setTitleStyle(int titleStyle) { }
    public void setBackgroundColor(String backgroundColor) { }
    public void setBackIcon(int backIcon) { }
    public boolean isMutilyMode() { return mutilyMode; }
    public void setMutilyMode(boolean mutilyMode) { this.mutilyMode = mutilyMode; }
    public String getAddText() { return addText; }
    public void setAddText(String addText) { this.addText = addText; }
    public void setIconStyle(int iconStyle) { }
    public String[] getFileTypes() { return fileTypes; }
    public void setFileTypes(String[] fileTypes) { this.fileTypes = fileTypes; }
    public void setNotFoundFiles(String notFoundFiles) { }
    public int getMaxNum() { return maxNum; }
    public void setMaxNum(int maxNum) { this.maxNum = maxNum; }
    public boolean isChooseMode() { return chooseMode; }
    public void setChooseMode(boolean chooseMode) { this.chooseMode = chooseMode; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public boolean isGreater() { return greater; }
    public void setGreater(boolean greater) { this.greater = greater; }
}
