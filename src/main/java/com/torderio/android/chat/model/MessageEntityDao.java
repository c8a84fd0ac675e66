/*
 * Persists MessageEntity objects in the MESSAGE_ENTITY table: eighteen nullable columns, with _id
 * as the rowid key. createTable and dropTable handle the schema. bindValues and readEntity
 * translate between an entity and a statement or cursor row, column by column, in the order given
 * by the Properties ordinals 0 to 17. updateKeyAfterInsert and getKey tie the entity to its _id.
 * Integer and Long fields map to INTEGER columns and String fields to TEXT columns. Every null
 * field becomes SQL NULL and comes back as null.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.torderio.android.chat.dao.AbstractDao;
import com.torderio.android.chat.dao.Property;
import com.torderio.android.chat.dao.internal.DaoConfig;

/**
 * DAO for table MESSAGE_ENTITY.
 */
public class MessageEntityDao extends AbstractDao<MessageEntity, Long> {

    /**
     * The SQL below writes the table name literally rather than reading this constant, so a rename
     * must change both.
     */
    public static final String TABLENAME = "MESSAGE_ENTITY";

    /**
     * Properties of entity MessageEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals run 0 to 17 without gaps. bindValues binds ordinal n at parameter n + 1 and
         * readEntity reads it at cursor column offset + n, so inserting a property in the middle
         * shifts both.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MessageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
        public final static Property TextColor = new Property(4, String.class, "textColor", false, "TEXT_COLOR");
        public final static Property FromUserId = new Property(5, String.class, "fromUserId", false, "FROM_USER_ID");
        public final static Property FromAliasId = new Property(6, String.class, "fromAliasId", false, "FROM_ALIAS_ID");
        public final static Property FromUserName = new Property(7, String.class, "fromUserName", false, "FROM_USER_NAME");
        public final static Property Timestamp = new Property(8, String.class, "timestamp", false, "TIMESTAMP");
        /**
         * Status and the sizes are Integer while TopicId and Length are Long; readEntity uses
         * getInt for the first group and getLong for the second.
         */
        public final static Property Status = new Property(9, Integer.class, "status", false, "STATUS");
        public final static Property TopicId = new Property(10, Long.class, "topicId", false, "TOPIC_ID");
        public final static Property AttachmentId = new Property(11, String.class, "attachmentId", false, "ATTACHMENT_ID");
        public final static Property AttachmentUrl = new Property(12, String.class, "attachmentUrl", false, "ATTACHMENT_URL");
        public final static Property AttachmentThumb = new Property(13, String.class, "attachmentThumb", false, "ATTACHMENT_THUMB");
        public final static Property Width = new Property(14, Integer.class, "width", false, "WIDTH");
        public final static Property Height = new Property(15, Integer.class, "height", false, "HEIGHT");
        public final static Property Length = new Property(16, Long.class, "length", false, "LENGTH");
        public final static Property StickerId = new Property(17, String.class, "stickerId", false, "STICKER_ID");
    };

    public MessageEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column other than _id has a constraint, so the table itself accepts repeated
        // MESSAGE_ID values and NULL in any other column.
        db.execSQL("CREATE TABLE " + constraint + "'MESSAGE_ENTITY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MESSAGE_ID' TEXT ," + // 1: messageId
                "'TYPE' TEXT ," + // 2: type
                "'TEXT' TEXT ," + // 3: text
                "'TEXT_COLOR' TEXT ," + // 4: textColor
                "'FROM_USER_ID' TEXT ," + // 5: fromUserId
                "'FROM_ALIAS_ID' TEXT ," + // 6: fromAliasId
                "'FROM_USER_NAME' TEXT ," + // 7: fromUserName
                "'TIMESTAMP' TEXT ," + // 8: timestamp
                "'STATUS' INTEGER ," + // 9: status
                "'TOPIC_ID' INTEGER ," + // 10: topicId
                "'ATTACHMENT_ID' TEXT ," + // 11: attachmentId
                "'ATTACHMENT_URL' TEXT ," + // 12: attachmentUrl
                "'ATTACHMENT_THUMB' TEXT ," + // 13: attachmentThumb
                "'WIDTH' INTEGER ," + // 14: width
                "'HEIGHT' INTEGER ," + // 15: height
                "'LENGTH' INTEGER ," + // 16: length
                "'STICKER_ID' TEXT);"); // 17: stickerId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping removes the rows along with the table; with ifExists false, a missing table
        // makes execSQL throw SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MESSAGE_ENTITY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MessageEntity entity) {
        // Resets all eighteen parameters to NULL first, so each field skipped below because it is
        // null is written as NULL, not left over from a previous bind.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is left NULL; for an INTEGER PRIMARY KEY, an inserted NULL makes SQLite
            // pick the next rowid.
            stmt.bindLong(1, id);
        }

        // Strings bind with bindString, so an empty string is stored as text, not as NULL.
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }

        String textColor = entity.getTextColor();
        if (textColor != null) {
            stmt.bindString(5, textColor);
        }

        String fromUserId = entity.getFromUserId();
        if (fromUserId != null) {
            stmt.bindString(6, fromUserId);
        }

        String fromAliasId = entity.getFromAliasId();
        if (fromAliasId != null) {
            stmt.bindString(7, fromAliasId);
        }

        String fromUserName = entity.getFromUserName();
        if (fromUserName != null) {
            stmt.bindString(8, fromUserName);
        }

        String timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindString(9, timestamp);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            // SQLiteStatement has no int binder, so Integer values widen to long; status 2 is
            // bound as 2L at parameter 10.
            stmt.bindLong(10, status);
        }

        Long topicId = entity.getTopicId();
        if (topicId != null) {
            // topicId is ordinal 10, so it binds at parameter 11.
            stmt.bindLong(11, topicId);
        }

        String attachmentId = entity.getAttachmentId();
        if (attachmentId != null) {
            stmt.bindString(12, attachmentId);
        }

        String attachmentUrl = entity.getAttachmentUrl();
        if (attachmentUrl != null) {
            stmt.bindString(13, attachmentUrl);
        }

        String attachmentThumb = entity.getAttachmentThumb();
        if (attachmentThumb != null) {
            stmt.bindString(14, attachmentThumb);
        }

        Integer width = entity.getWidth();
        if (width != null) {
            stmt.bindLong(15, width);
        }

        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(16, height);
        }

        Long length = entity.getLength();
        if (length != null) {
            stmt.bindLong(17, length);
        }

        String stickerId = entity.getStickerId();
        if (stickerId != null) {
            // stickerId, ordinal 17, fills the last parameter, 18.
            stmt.bindString(18, stickerId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Checks isNull first, so a NULL _id gives null rather than whatever getLong returns for
        // NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public MessageEntity readEntity(Cursor cursor, int offset) {
        // Creates an empty entity and lets the three-argument readEntity set every field, so both
        // overloads stay in step.
        MessageEntity entity = new MessageEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MessageEntity entity, int offset) {
        // offset is the cursor index of this entity's first column. With offset 0, column 9 gives
        // status and column 17 gives stickerId; with offset 2 they move to 11 and 19.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTextColor(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFromUserId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFromAliasId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFromUserName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTimestamp(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setStatus(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setTopicId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setAttachmentId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setAttachmentUrl(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setAttachmentThumb(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setWidth(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setHeight(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        // getLong keeps length values beyond int range that getInt would not hold.
        entity.setLength(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setStickerId(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MessageEntity entity, long rowId) {
        // _id is the rowid alias, so the row id from the insert is the entity's key; it is stored
        // on the entity and returned boxed as the Long key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(MessageEntity entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returns true unconditionally, whatever the entity's fields hold.
        return true;
    }

}
