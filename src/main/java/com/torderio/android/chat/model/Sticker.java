/*
 * Mutable row object for the STICKER table, read and written by StickerDao, which maps the four
 * fields in declaration order to columns _id, STICKER_ID, STICKER_URL and STICKER_PACK_ID.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table STICKER: sticker; stickerPackId is the STICKER_PACK row id.
 */
public class Sticker {

    /**
     * Null until the row is inserted; StickerDao.updateKeyAfterInsert then fills it with the row
     * id.
     */
    private Long id;
    private String stickerId;
    private String stickerUrl;
    private Long stickerPackId;

    public Sticker() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getStickerUrl() {
        return stickerUrl;
    }

    public void setStickerUrl(String stickerUrl) {
        this.stickerUrl = stickerUrl;
    }

    public Long getStickerPackId() {
        return stickerPackId;
    }

    public void setStickerPackId(Long stickerPackId) {
        this.stickerPackId = stickerPackId;
    }

}
