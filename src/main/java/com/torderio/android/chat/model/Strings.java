/*
 * Mutable row object for the five-column STRINGS table, mapped by StringsDao in field declaration
 * order.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table STRINGS: UI string of one language, by key and language code.
 */
public class Strings {

    private Long id;
    private String key;
    private String value;
    /**
     * code and languageId are separate columns; StringsDao stores each one on its own and does
     * nothing to keep them consistent.
     */
    private String code;
    /**
     * A Long, so a missing language is null rather than 0.
     */
    private Long languageId;

    public Strings() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }

}
