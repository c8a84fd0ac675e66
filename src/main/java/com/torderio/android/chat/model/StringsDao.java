/*
 * Reads and writes Strings rows in the STRINGS table through AbstractDao, using five columns: _id,
 * KEY, VALUE, CODE and LANGUAGE_ID. Entities are written with bindValues and rebuilt with
 * readEntity; readKey takes just the key from a cursor, and updateKeyAfterInsert stores the new
 * row id in the entity. Properties ordinals, createTable column order, bind indices (ordinal plus
 * one) and cursor offsets must stay in step.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.torderio.android.chat.dao.AbstractDao;
import com.torderio.android.chat.dao.Property;
import com.torderio.android.chat.dao.internal.DaoConfig;

/**
 * DAO for table STRINGS.
 */
public class StringsDao extends AbstractDao<Strings, Long> {

    public static final String TABLENAME = "STRINGS";

    /**
     * Properties of entity Strings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Any change to this list must match createTable, bindValues and readEntity; a mismatch
         * can read or write the wrong column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
        public final static Property Code = new Property(3, String.class, "code", false, "CODE");
        public final static Property LanguageId = new Property(4, Long.class, "languageId", false, "LANGUAGE_ID");
    };

    public StringsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // KEY and CODE carry no UNIQUE constraint, so the same key and code may appear in several
        // rows.
        db.execSQL("CREATE TABLE " + constraint + "'STRINGS' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'KEY' TEXT ," + // 1: key
                "'VALUE' TEXT ," + // 2: value
                "'CODE' TEXT ," + // 3: code
                "'LANGUAGE_ID' INTEGER);"); // 4: languageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw an SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STRINGS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Strings entity) {
        // Resets every parameter to NULL so that null fields, which are skipped below, are stored
        // as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }

        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(4, code);
        }

        Long languageId = entity.getLanguageId();
        if (languageId != null) {
            // Bind index 5 pairs with cursor offset 4 and ordinal 4; an unset languageId stays
            // NULL.
            stmt.bindLong(5, languageId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Strings readEntity(Cursor cursor, int offset) {
        // Delegates to the three-argument overload, so both fill fields the same way.
        Strings entity = new Strings();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Strings entity, int offset) {
        // With offset 2, key is read from column 3 and languageId from column 6; a NULL column
        // yields a null field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLanguageId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Strings entity, long rowId) {
        // Since _id is INTEGER PRIMARY KEY and so equals the row id, storing rowId means getKey
        // returns the new key from now on.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Strings entity) {
        // Null for a null entity and for one whose id was never set.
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
