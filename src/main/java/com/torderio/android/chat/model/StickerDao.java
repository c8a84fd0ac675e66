/*
 * Maps Sticker objects to and from the four-column STICKER table through AbstractDao. createTable
 * and dropTable run the DDL, bindValues writes an entity into a prepared statement, readEntity and
 * readKey rebuild it from a cursor, and updateKeyAfterInsert copies the new row id back. The
 * column order in createTable, the Property ordinals, the 1-based bind indices and the 0-based
 * cursor offsets must move together when a column changes.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.torderio.android.chat.dao.AbstractDao;
import com.torderio.android.chat.dao.Property;
import com.torderio.android.chat.dao.internal.DaoConfig;

/**
 * DAO for table STICKER.
 */
public class StickerDao extends AbstractDao<Sticker, Long> {

    public static final String TABLENAME = "STICKER";

    /**
     * Properties of entity Sticker.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals equal readEntity's cursor offsets and are one less than the bindValues index;
         * only Id passes true, and it maps to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StickerId = new Property(1, String.class, "stickerId", false, "STICKER_ID");
        public final static Property StickerUrl = new Property(2, String.class, "stickerUrl", false, "STICKER_URL");
        public final static Property StickerPackId = new Property(3, Long.class, "stickerPackId", false, "STICKER_PACK_ID");
    };

    public StickerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, creating a STICKER table that already exists fails, and execSQL
        // throws an SQLException.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'STICKER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'STICKER_ID' TEXT ," + // 1: stickerId
                "'STICKER_URL' TEXT ," + // 2: stickerUrl
                "'STICKER_PACK_ID' INTEGER);"); // 3: stickerPackId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STICKER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Sticker entity) {
        // Clearing first leaves every parameter NULL, so a skipped null field is written as NULL
        // rather than as a value left from an earlier use of the statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id binds nothing; since _id is INTEGER PRIMARY KEY, SQLite then assigns the
            // row id itself.
            stmt.bindLong(1, id);
        }

        String stickerId = entity.getStickerId();
        if (stickerId != null) {
            stmt.bindString(2, stickerId);
        }

        String stickerUrl = entity.getStickerUrl();
        if (stickerUrl != null) {
            stmt.bindString(3, stickerUrl);
        }

        Long stickerPackId = entity.getStickerPackId();
        if (stickerPackId != null) {
            stmt.bindLong(4, stickerPackId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Sticker readEntity(Cursor cursor, int offset) {
        Sticker entity = new Sticker();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Sticker entity, int offset) {
        // Columns are read at offset plus index, so with offset 4 the id comes from column 4 and
        // stickerPackId from column 7; NULL columns give null fields.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStickerId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStickerUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStickerPackId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Sticker entity, long rowId) {
        // Because _id is INTEGER PRIMARY KEY, it and the SQLite row id are the same value, so
        // storing rowId gives the entity its key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Sticker entity) {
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
