/*
 * Defines the database schema version and the set of tables, and builds the DAO configurations a
 * session needs. SQLiteOpenHelper calls onCreate for a new file, which creates all ten tables. It
 * calls onUpgrade when the stored version is lower than SCHEMA_VERSION, and in DevOpenHelper that
 * drops every table and recreates it, losing all stored rows. createAllTables, dropAllTables and
 * the constructor each list the same ten DAOs, so a new entity must be added in all three places.
 */
package com.torderio.android.chat.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torderio.android.chat.dao.AbstractDaoMaster;
import com.torderio.android.chat.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this number sends every existing database through onUpgrade on its next open, which
     * here wipes all rows.
     */
    public static final int SCHEMA_VERSION = 30;

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TopicEntityDao.createTable(db, ifNotExists);
        MessageEntityDao.createTable(db, ifNotExists);
        UserEntityDao.createTable(db, ifNotExists);
        StickerPackDao.createTable(db, ifNotExists);
        StickerDao.createTable(db,ifNotExists);
        NotificationDao.createTable(db, ifNotExists);
        NotificationMessageDao.createTable(db, ifNotExists);
        ImageDao.createTable(db, ifNotExists);
        LanguageDao.createTable(db, ifNotExists);
        StringsDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        TopicEntityDao.dropTable(db, ifExists);
        MessageEntityDao.dropTable(db, ifExists);
        UserEntityDao.dropTable(db, ifExists);
        StickerPackDao.dropTable(db,ifExists);
        StickerDao.dropTable(db, ifExists);
        NotificationDao.dropTable(db, ifExists);
        NotificationMessageDao.dropTable(db, ifExists);
        ImageDao.dropTable(db, ifExists);
        LanguageDao.dropTable(db, ifExists);
        StringsDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because onCreate runs only when the database is first created.
            createAllTables(db, false);
        }
    }


    public static class DevOpenHelper extends OpenHelper {

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists is true so the drop does not fail when the older schema lacked one of these
            // tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Registration fills daoConfigMap, which newSession passes to DaoSession. A DAO left out
        // here has no config for the session to clone.
        registerDaoClass(TopicEntityDao.class);
        registerDaoClass(MessageEntityDao.class);
        registerDaoClass(UserEntityDao.class);
        registerDaoClass(StickerPackDao.class);
        registerDaoClass(StickerDao.class);
        registerDaoClass(NotificationDao.class);
        registerDaoClass(NotificationMessageDao.class);
        registerDaoClass(ImageDao.class);
        registerDaoClass(LanguageDao.class);
        registerDaoClass(StringsDao.class);
    }

    public DaoSession newSession() {
        // Uses Session scope, so entities loaded through the returned session are cached for as
        // long as that session lives.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
