/*
 * Persists StickerPack objects in the four-column STICKER_PACK table via AbstractDao. Static DDL
 * helpers create and drop the table, bindValues fills a prepared statement from an entity, and
 * readEntity, readKey and updateKeyAfterInsert move data the other way. The stickers list of
 * StickerPack has no column here and is neither bound nor read. Column order, Property ordinals,
 * bind indices and cursor offsets are parallel and must change together.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.torderio.android.chat.dao.AbstractDao;
import com.torderio.android.chat.dao.Property;
import com.torderio.android.chat.dao.internal.DaoConfig;

/**
 * DAO for table STICKER_PACK.
 */
public class StickerPackDao extends AbstractDao<StickerPack, Long> {

    public static final String TABLENAME = "STICKER_PACK";

    /**
     * Properties of entity StickerPack.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal n is cursor offset n in readEntity and bind index n+1 in bindValues; Id, the
         * single entry passed true, maps to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StickerPackId = new Property(1, String.class, "stickerPackId", false, "STICKER_PACK_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property TabIcon = new Property(3, String.class, "tabIcon", false, "TAB_ICON");
    };

    public StickerPackDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // STICKER_PACK_ID is plain TEXT with no UNIQUE constraint, so rows with the same pack id
        // can coexist.
        db.execSQL("CREATE TABLE " + constraint + "'STICKER_PACK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'STICKER_PACK_ID' TEXT ," + // 1: stickerPackId
                "'NAME' TEXT ," + // 2: name
                "'TAB_ICON' TEXT);"); // 3: tabIcon
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STICKER_PACK'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StickerPack entity) {
        // Without this, a field skipped for being null would keep whatever was bound on the
        // previous execution instead of NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Left unbound when null, so SQLite assigns _id on insert, as with any INTEGER PRIMARY
            // KEY.
            stmt.bindLong(1, id);
        }

        String stickerPackId = entity.getStickerPackId();
        if (stickerPackId != null) {
            stmt.bindString(2, stickerPackId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String tabIcon = entity.getTabIcon();
        if (tabIcon != null) {
            stmt.bindString(4, tabIcon);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public StickerPack readEntity(Cursor cursor, int offset) {
        // Builds a fresh entity, so stickers stays null until a caller sets it.
        StickerPack entity = new StickerPack();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StickerPack entity, int offset) {
        // Reads start at offset, letting the pack's columns sit anywhere in a wider cursor; at
        // offset 0, tabIcon is column 3.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStickerPackId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTabIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StickerPack entity, long rowId) {
        // _id doubles as the SQLite row id, so rowId is the new key and the entity now holds it.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(StickerPack entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
