/*
 * Mutable row object for STICKER_PACK, persisted field by field by StickerPackDao in declaration
 * order.
 */
package com.torderio.android.chat.model;

import java.util.List;

/**
 * Entity mapped to table STICKER_PACK: sticker pack; its stickers are attached in memory only.
 */
public class StickerPack {

    /**
     * Sticker.stickerPackId is a Long like this field, whereas the stickerPackId just below is a
     * String.
     */
    private Long id;
    private String stickerPackId;
    private String name;
    private String tabIcon;

    // Not a column: filled by DaoManager.getAllStickers / JSONUtil.parseMyStickers.
    private List<Sticker> stickers;

    public StickerPack() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStickerPackId() {
        return stickerPackId;
    }

    public void setStickerPackId(String stickerPackId) {
        this.stickerPackId = stickerPackId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTabIcon() {
        return tabIcon;
    }

    public void setTabIcon(String tabIcon) {
        this.tabIcon = tabIcon;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void setStickers(List<Sticker> stickers) {
        // Stores the list reference as given. StickerPackDao never reads or writes it, so it is
        // null on a pack just loaded from the table.
        this.stickers = stickers;
    }

}
