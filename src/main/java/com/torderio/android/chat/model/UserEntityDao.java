/*
 * Maps UserEntity objects to rows of the USER_ENTITY table for the AbstractDao base class. One
 * column order appears in four places: the Properties ordinals, the CREATE TABLE columns, the
 * 1-based bind slots in bindValues and the cursor offsets in readEntity. Adding or moving a column
 * means changing all four together. createTable and dropTable are static and take the database
 * directly, so they can run before any DAO exists.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.torderio.android.chat.dao.AbstractDao;
import com.torderio.android.chat.dao.Property;
import com.torderio.android.chat.dao.internal.DaoConfig;

/**
 * DAO for table USER_ENTITY.
 */
public class UserEntityDao extends AbstractDao<UserEntity, Long> {

    public static final String TABLENAME = "USER_ENTITY";

    /**
     * Properties of entity UserEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set; its column is _id, not named after the field
         * like the others.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property AliasId = new Property(2, String.class, "aliasId", false, "ALIAS_ID");
        public final static Property DisplayName = new Property(3, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Avatar = new Property(4, String.class, "avatar", false, "AVATAR");
        public final static Property Role = new Property(5, String.class, "role", false, "ROLE");
        public final static Property Level = new Property(6, Integer.class, "level", false, "LEVEL");
        public final static Property TopicId = new Property(7, Long.class, "topicId", false, "TOPIC_ID");
    };

    public UserEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY makes _id SQLite's rowid, so inserting with a null id lets
        // SQLite pick the next one.
        db.execSQL("CREATE TABLE " + constraint + "'USER_ENTITY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'USER_ID' TEXT ," + // 1: userId
                "'ALIAS_ID' TEXT ," + // 2: aliasId
                "'DISPLAY_NAME' TEXT ," + // 3: displayName
                "'AVATAR' TEXT ," + // 4: avatar
                "'ROLE' TEXT ," + // 5: role
                "'LEVEL' INTEGER ," + // 6: level
                "'TOPIC_ID' INTEGER);"); // 7: topicId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_ENTITY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UserEntity entity) {
        // The statement is reused across entities; clearing first makes a null field leave its
        // slot as NULL instead of the previous entity's value. For example, an entity with role
        // null leaves slot 6 unbound, so ROLE is stored as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind slots are the property ordinal plus one: id is ordinal 0, slot 1.
            stmt.bindLong(1, id);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }

        String aliasId = entity.getAliasId();
        if (aliasId != null) {
            stmt.bindString(3, aliasId);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(4, displayName);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }

        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(6, role);
        }

        Integer level = entity.getLevel();
        if (level != null) {
            // The Integer widens to long and is stored in the INTEGER column.
            stmt.bindLong(7, level);
        }

        Long topicId = entity.getTopicId();
        if (topicId != null) {
            stmt.bindLong(8, topicId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset is where this entity's columns start in the cursor, 0 for a plain query; the key
        // is its first column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public UserEntity readEntity(Cursor cursor, int offset) {
        UserEntity entity = new UserEntity();
        // Delegates to the filling overload so both read paths share one column mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAliasId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDisplayName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAvatar(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRole(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLevel(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setTopicId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UserEntity entity, long rowId) {
        // rowId is the value SQLite gave the inserted row; storing it gives the entity the key
        // that later updates and deletes bind.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(UserEntity entity) {
        // A null entity yields a null key instead of throwing.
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
