package com.torderio.android.chat.model;

/**
 * Entity mapped to table IMAGE: named image: base64 data of a UI image or a sticker URL; name is unique.
 */
public class Image {

    private Long id;
    private String name;
    private String value;

    public Image() {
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
