/*
 * Converts TopicEntity objects to and from rows of the 23-column TOPIC_ENTITY table on top of
 * AbstractDao. Static createTable and dropTable run the DDL; bindValues writes each non-null field
 * into a prepared statement, readEntity rebuilds an entity from a cursor starting at a given
 * offset, readKey reads only _id, and updateKeyAfterInsert stores the assigned row id. The
 * Property ordinals, the column order in createTable, the 1-based bind indices and the 0-based
 * cursor offsets form four parallel lists, so shifting one column means renumbering every later
 * entry in each. Integer and Boolean fields travel as SQLite INTEGER values.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.torderio.android.chat.dao.AbstractDao;
import com.torderio.android.chat.dao.Property;
import com.torderio.android.chat.dao.internal.DaoConfig;

/**
 * DAO for table TOPIC_ENTITY.
 */
public class TopicEntityDao extends AbstractDao<TopicEntity, Long> {

    public static final String TABLENAME = "TOPIC_ENTITY";

    /**
     * Properties of entity TopicEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal n matches cursor offset n in readEntity and bind index n+1 in bindValues; for
         * example, Qos is ordinal 8, offset 8 and index 9.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TopicId = new Property(1, String.class, "topicId", false, "TOPIC_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Image = new Property(3, String.class, "image", false, "IMAGE");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property SubType = new Property(5, String.class, "subType", false, "SUB_TYPE");
        public final static Property PathPub = new Property(6, String.class, "pathPub", false, "PATH_PUB");
        public final static Property PathSub = new Property(7, String.class, "pathSub", false, "PATH_SUB");
        /**
         * Qos, Notification and Unread are the Integer and Boolean entries; apart from Id, the
         * rest are String and stored as TEXT.
         */
        public final static Property Qos = new Property(8, Integer.class, "qos", false, "QOS");
        public final static Property Notification = new Property(9, Boolean.class, "notification", false, "NOTIFICATION");
        public final static Property Unread = new Property(10, Boolean.class, "unread", false, "UNREAD");
        public final static Property Time = new Property(11, String.class, "time", false, "TIME");
        public final static Property LastMessage = new Property(12, String.class, "lastMessage", false, "LAST_MESSAGE");
        public final static Property CreatorId = new Property(13, String.class, "creatorId", false, "CREATOR_ID");
        public final static Property CreatorName = new Property(14, String.class, "creatorName", false, "CREATOR_NAME");
        public final static Property CreatorAvatar = new Property(15, String.class, "creatorAvatar", false, "CREATOR_AVATAR");
        public final static Property GameId = new Property(16, String.class, "gameId", false, "GAME_ID");
        public final static Property GameName = new Property(17, String.class, "gameName", false, "GAME_NAME");
        public final static Property GameIcon = new Property(18, String.class, "gameIcon", false, "GAME_ICON");
        public final static Property GamePackageName = new Property(19, String.class, "gamePackageName", false, "GAME_PACKAGE_NAME");
        public final static Property AliasId = new Property(20, String.class, "aliasId", false, "ALIAS_ID");
        public final static Property AliasName = new Property(21, String.class, "aliasName", false, "ALIAS_NAME");
        /**
         * AliasAvatar, ordinal 22, is the last column, so the table has 23 columns and bind
         * indices run from 1 to 23.
         */
        public final static Property AliasAvatar = new Property(22, String.class, "aliasAvatar", false, "ALIAS_AVATAR");
    };

    public TopicEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, running this against an existing TOPIC_ENTITY table fails, and
        // execSQL throws an SQLException.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOTIFICATION and UNREAD are declared INTEGER because SQLite has no boolean type;
        // bindValues stores them as 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "'TOPIC_ENTITY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TOPIC_ID' TEXT ," + // 1: topicId
                "'NAME' TEXT ," + // 2: name
                "'IMAGE' TEXT ," + // 3: image
                "'TYPE' TEXT ," + // 4: type
                "'SUB_TYPE' TEXT ," + // 5: subType
                "'PATH_PUB' TEXT ," + // 6: pathPub
                "'PATH_SUB' TEXT ," + // 7: pathSub
                "'QOS' INTEGER ," + // 8: qos
                "'NOTIFICATION' INTEGER ," + // 9: notification
                "'UNREAD' INTEGER ," + // 10: unread
                "'TIME' TEXT ," + // 11: time
                "'LAST_MESSAGE' TEXT ," + // 12: lastMessage
                "'CREATOR_ID' TEXT ," + // 13: creatorId
                "'CREATOR_NAME' TEXT ," + // 14: creatorName
                "'CREATOR_AVATAR' TEXT ," + // 15: creatorAvatar
                "'GAME_ID' TEXT ," + // 16: gameId
                "'GAME_NAME' TEXT ," + // 17: gameName
                "'GAME_ICON' TEXT ," + // 18: gameIcon
                "'GAME_PACKAGE_NAME' TEXT ," + // 19: gamePackageName
                "'ALIAS_ID' TEXT ," + // 20: aliasId
                "'ALIAS_NAME' TEXT ," + // 21: aliasName
                "'ALIAS_AVATAR' TEXT);"); // 22: aliasAvatar
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping loses every stored topic; with ifExists false, a missing table makes execSQL
        // throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TOPIC_ENTITY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TopicEntity entity) {
        // Every parameter is reset to NULL first, so each null field skipped below is stored as
        // NULL instead of a value bound for an earlier entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Skipped when id is null; _id, as INTEGER PRIMARY KEY, then receives a row id chosen
            // by SQLite.
            stmt.bindLong(1, id);
        }

        String topicId = entity.getTopicId();
        if (topicId != null) {
            stmt.bindString(2, topicId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(4, image);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }

        String subType = entity.getSubType();
        if (subType != null) {
            stmt.bindString(6, subType);
        }

        String pathPub = entity.getPathPub();
        if (pathPub != null) {
            stmt.bindString(7, pathPub);
        }

        String pathSub = entity.getPathSub();
        if (pathSub != null) {
            stmt.bindString(8, pathSub);
        }

        Integer qos = entity.getQos();
        if (qos != null) {
            // The Integer unboxes and widens to long for bindLong; for example, qos 1 is stored as
            // INTEGER 1.
            stmt.bindLong(9, qos);
        }

        Boolean notification = entity.getNotification();
        if (notification != null) {
            // true becomes 1 and false becomes 0; a null Boolean binds nothing and so stays NULL,
            // distinct from false.
            stmt.bindLong(10, notification ? 1l: 0l);
        }

        Boolean unread = entity.getUnread();
        if (unread != null) {
            // Same 1/0 encoding as notification, read back by readEntity with getShort.
            stmt.bindLong(11, unread ? 1l: 0l);
        }

        String time = entity.getTime();
        if (time != null) {
            // time is bound as given, with no parsing or formatting.
            stmt.bindString(12, time);
        }

        String lastMessage = entity.getLastMessage();
        if (lastMessage != null) {
            stmt.bindString(13, lastMessage);
        }

        String creatorId = entity.getCreatorId();
        if (creatorId != null) {
            // From here to index 23, the creator, game and alias strings follow column order
            // exactly; inserting a field between them shifts every later index.
            stmt.bindString(14, creatorId);
        }

        String creatorName = entity.getCreatorName();
        if (creatorName != null) {
            stmt.bindString(15, creatorName);
        }

        String creatorAvatar = entity.getCreatorAvatar();
        if (creatorAvatar != null) {
            stmt.bindString(16, creatorAvatar);
        }

        String gameId = entity.getGameId();
        if (gameId != null) {
            stmt.bindString(17, gameId);
        }

        String gameName = entity.getGameName();
        if (gameName != null) {
            stmt.bindString(18, gameName);
        }

        String gameIcon = entity.getGameIcon();
        if (gameIcon != null) {
            stmt.bindString(19, gameIcon);
        }

        String gamePackageName = entity.getGamePackageName();
        if (gamePackageName != null) {
            stmt.bindString(20, gamePackageName);
        }

        String aliasId = entity.getAliasId();
        if (aliasId != null) {
            stmt.bindString(21, aliasId);
        }

        String aliasName = entity.getAliasName();
        if (aliasName != null) {
            stmt.bindString(22, aliasName);
        }

        String aliasAvatar = entity.getAliasAvatar();
        if (aliasAvatar != null) {
            // Index 23 is the last placeholder, matching offset 22 in readEntity.
            stmt.bindString(23, aliasAvatar);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id alone at the given offset; a NULL value gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public TopicEntity readEntity(Cursor cursor, int offset) {
        // Creates a new entity on every call; the four-argument overload does the column work, so
        // both paths read fields identically.
        TopicEntity entity = new TopicEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TopicEntity entity, int offset) {
        // All reads are relative to offset, so the entity's 23 columns may start anywhere in a
        // wider cursor; with offset 10, aliasAvatar comes from column 32.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTopicId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSubType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPathPub(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPathSub(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // getInt suits qos because bindValues wrote it from an Integer.
        entity.setQos(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        // Any nonzero value reads as true, e.g. 1 gives true and 0 gives false; NULL leaves the
        // field null rather than false.
        entity.setNotification(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setUnread(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setTime(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setLastMessage(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setCreatorId(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setCreatorName(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setCreatorAvatar(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        // Offsets 16 to 19 hold the game fields, in the same order as GAME_ID through
        // GAME_PACKAGE_NAME in createTable.
        entity.setGameId(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setGameName(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setGameIcon(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setGamePackageName(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setAliasId(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setAliasName(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setAliasAvatar(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TopicEntity entity, long rowId) {
        // _id is INTEGER PRIMARY KEY and so equals the SQLite row id; storing rowId gives the
        // entity the key that getKey returns.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(TopicEntity entity) {
        // Returns null for a null entity and for an entity not yet inserted whose id was never
        // set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returns true unconditionally, the same value StickerDao, StickerPackDao and StringsDao
        // give.
        return true;
    }

}
