/*
 * Plain bean for one recording: id, file path, file name, title, file length and registration
 * date. It does no validation and no parsing. Fields stay 0 or null until their setters run, and
 * each getter returns whatever value was last set.
 */
package com.calromex.moabebe.model;

public class BabyRecordModel {
    private int id;
    private String filePath;
    private String fileName;
    private String title;
    private int fileLength;
    /**
     * The registration date is kept as a string, and no format is enforced here.
     */
    private String regDate;

    public int getFileLength() {
        return fileLength;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getId() {
        return id;
    }

    public String getRegDate() {
        return regDate;
    }

    public String getTitle() {
        return title;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
