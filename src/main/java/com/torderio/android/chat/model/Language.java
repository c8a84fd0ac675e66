/*
 * Plain holder for a UI language row with id, name, code, flag and download URL, read and written
 * by LanguageDao.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table LANGUAGE: UI language.
 */
public class Language {

    private Long id;
    private String name;
    private String code;
    private String flag;
    private String downloadUrl;

    public Language() {
    }

    /**
     * Leaves id, flag and downloadUrl null; id is filled in later by
     * LanguageDao.updateKeyAfterInsert or by setId.
     */
    public Language(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

}
