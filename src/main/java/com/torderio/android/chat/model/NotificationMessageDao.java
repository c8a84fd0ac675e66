/*
 * Maps NotificationMessage entities to the NOTIFICATION_MESSAGE table with columns _id,
 * NOTIFICATION_ID and MESSAGE. Static createTable and dropTable manage the table. bindValues and
 * readEntity convert an entity to statement parameters 1 to 3 and back from cursor columns offset
 * to offset + 2, and updateKeyAfterInsert stores the inserted rowid as the id. All these methods
 * share the column order fixed by the Properties ordinals.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.torderio.android.chat.dao.AbstractDao;
import com.torderio.android.chat.dao.Property;
import com.torderio.android.chat.dao.internal.DaoConfig;

/**
 * DAO for table NOTIFICATION_MESSAGE.
 */
public class NotificationMessageDao extends AbstractDao<NotificationMessage, Long> {

    public static final String TABLENAME = "NOTIFICATION_MESSAGE";

    /**
     * Properties of entity NotificationMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Stored as a plain INTEGER; the table declares no foreign key, so SQLite neither checks
         * it against NOTIFICATION nor deletes these rows with that row.
         */
        public final static Property NotificationId = new Property(1, Long.class, "notificationId", false, "NOTIFICATION_ID");
        public final static Property Message = new Property(2, String.class, "message", false, "MESSAGE");
    };

    public NotificationMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Several rows may share one NOTIFICATION_ID, since no constraint prevents it.
        db.execSQL("CREATE TABLE " + constraint + "'NOTIFICATION_MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NOTIFICATION_ID' INTEGER ," + // 1: notificationId
                "'MESSAGE' TEXT);"); // 2: message
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NOTIFICATION_MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NotificationMessage entity) {
        // Clearing first means a null notificationId or message is written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long notificationId = entity.getNotificationId();
        if (notificationId != null) {
            // The Long id binds with bindLong at parameter 2, one more than its ordinal.
            stmt.bindLong(2, notificationId);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public NotificationMessage readEntity(Cursor cursor, int offset) {
        NotificationMessage entity = new NotificationMessage();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NotificationMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // With offset 0, notificationId comes from column 1 and message from column 2; a NULL
        // NOTIFICATION_ID gives null, not 0.
        entity.setNotificationId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setMessage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(NotificationMessage entity, long rowId) {
        // Since _id is INTEGER PRIMARY KEY, the rowid is the key; it is both set on the entity and
        // returned.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(NotificationMessage entity) {
        // Returns null for a null entity or for one whose id is still null.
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
