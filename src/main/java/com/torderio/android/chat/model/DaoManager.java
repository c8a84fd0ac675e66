/*
 * Gives app code one shared entry point to the local chat database. The first getInstance call
 * opens the file, builds a master and a session, and caches each DAO that session provides. The
 * query helpers run equality queries through those cached DAOs and turn the list result into a
 * boolean, the first row, or a fallback (0, null or an empty string) when nothing matches. The
 * save helpers link child rows to parents by row id: stickers to a pack found by its string id,
 * and strings to a language found by its code, so parents must be stored first. clearAll deletes
 * rows from every table but keeps the schema.
 */
package com.torderio.android.chat.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torderio.android.chat.dao.query.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of one writable "tordeRio.db" database and a single session, so every DAO
 * returned here shares that session's identity scope.
 */
public class DaoManager {

    /**
     * Set once under the class lock and never reset, so every caller shares the same database,
     * session and DAOs.
     */
    private static DaoManager defaultInstance;
    private DaoMaster.DevOpenHelper devOpenHelper;
    private SQLiteDatabase db;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private Context mContext;

    private NotificationDao notificationDao;
    private NotificationMessageDao notificationMessageDao;
    private TopicEntityDao topicEntityDao;
    private MessageEntityDao messageEntityDao;
    private UserEntityDao userEntityDao;
    private StickerPackDao stickerPackDao;
    private StickerDao stickerDao;
    private ImageDao imageDao;
    private LanguageDao languageDao;
    private StringsDao stringsDao;


    /**
     * The outer null test skips locking once the instance exists. The inner test stops two threads
     * that both passed the outer test from each building a manager. Only the first caller's
     * Context is kept, and the argument on later calls is ignored.
     */
    public static DaoManager getInstance(Context mContext) {
        if (defaultInstance == null) {
            synchronized (DaoManager.class) {
                if (defaultInstance == null) {
                    defaultInstance = new DaoManager(mContext);
                }
            }
        }
        return defaultInstance;
    }

    private DaoManager(Context context) {
        this.mContext = context;
        initDao();
    }

    /**
     * Each step needs the one before it. The helper names the file, and getWritableDatabase
     * creates the tables, or on a higher schema version lets DevOpenHelper drop and recreate them.
     * The master wraps that database, and the session hands out the DAOs cached below. The null
     * checks make a repeated call reuse what already exists.
     */
    private void initDao(){
        if (devOpenHelper == null){
            devOpenHelper = new DaoMaster.DevOpenHelper(mContext, "tordeRio.db", null);
        }

        if (db == null){
            db = devOpenHelper.getWritableDatabase();
        }

        if (daoMaster == null){
            daoMaster = new DaoMaster(db);
        }

        if (daoSession == null){
            daoSession = daoMaster.newSession();
        }


        if (notificationDao == null){
            notificationDao = daoSession.getNotificationDao();
        }

        if (notificationMessageDao == null){
            notificationMessageDao = daoSession.getNotificationMessageDao();
        }

        if (topicEntityDao == null){
            topicEntityDao = daoSession.getTopicEntityDao();
        }

        if (messageEntityDao == null){
            messageEntityDao = daoSession.getMessageEntityDao();
        }

        if (userEntityDao == null){
            userEntityDao = daoSession.getUserEntityDao();
        }

        if (stickerPackDao == null){
            stickerPackDao = daoSession.getStickerPackDao();
        }

        if (stickerDao == null){
            stickerDao = daoSession.getStickerDao();
        }

        if (imageDao == null) {
            imageDao = daoSession.getImageDao();
        }

        if (languageDao == null) {
            languageDao = daoSession.getLanguageDao();
        }

        if (stringsDao == null) {
            stringsDao = daoSession.getStringsDao();
        }

    }

    public NotificationDao getNotificationDao(){
        return notificationDao;
    }

    public NotificationMessageDao getNotificationMessageDao(){
        return notificationMessageDao;
    }

    /**
     * Loads every matching row just to count them. Returns true when at least one Notification has
     * this topic id.
     */
    public boolean isNotificationExists(String topicId){
        Query<Notification> query = notificationDao.queryBuilder()
                .where(NotificationDao.Properties.TopicId.eq(topicId))
                .build();
        List<Notification> notifications = query.list();
        return notifications.size() != 0;
    }

    /**
     * Returns the row id of the first match, or 0 when no notification has this topic id, so 0
     * stands for not found.
     */
    public long getNotificationId(String topicId){
        Query<Notification> query = notificationDao.queryBuilder()
                .where(NotificationDao.Properties.TopicId.eq(topicId))
                .build();
        List<Notification> notifications = query.list();
        return notifications.size() > 0 ? notifications.get(0).getId() : 0;
    }

    public Notification getNotificationByTopicId(String topicId){
        Query<Notification> query = notificationDao.queryBuilder()
                .where(NotificationDao.Properties.TopicId.eq(topicId))
                .build();
        List<Notification> notifications = query.list();
        return notifications.size() > 0 ? notifications.get(0) : null;
    }

    /**
     * Collects getId of each NotificationMessage row whose notification id matches, in query
     * order. Returns an empty list when none match.
     */
    public List<Long> getMessageIdByNotificationId(long notificationId){
        Query<NotificationMessage> query = notificationMessageDao.queryBuilder()
                .where(NotificationMessageDao.Properties.NotificationId.eq(notificationId))
                .build();
        List<Long> messages = new ArrayList<>();
        List<NotificationMessage> list = query.list();
        for (NotificationMessage nMessage : list) {
            messages.add(nMessage.getId());
        }
        return messages;
    }

    public TopicEntityDao getTopicEntityDao(){
        return topicEntityDao;
    }

    public MessageEntityDao getMessageEntityDao(){
        return messageEntityDao;
    }

    public UserEntityDao getUserEntityDao(){
        return userEntityDao;
    }

    public StickerPackDao getStickerPackDao(){
        return stickerPackDao;
    }

    public StickerDao getStickerDao(){
        return stickerDao;
    }

    public ImageDao getImageDao() {
        return imageDao;
    }

    /**
     * Reads all packs and all stickers in two queries, then groups them in memory, giving each
     * pack a fresh list of the stickers whose stickerPackId equals the pack's row id. For example,
     * packs 1 and 2 with stickers tagged 1, 2, 1 give pack 1 two stickers and pack 2 one. A pack
     * with no match gets an empty list, and a sticker whose id matches no pack appears in no list.
     * The work grows as packs times stickers.
     */
    public List<StickerPack> getAllStickers(){
        Query<StickerPack> query = stickerPackDao.queryBuilder().build();
        List<StickerPack> stickerPacks = query.list();
        List<Sticker> stickerList = stickerDao.queryBuilder().build().list();
        for (StickerPack stickerPack : stickerPacks) {
            List<Sticker> subStickers = new ArrayList<>();
            for (Sticker sticker : stickerList) {
                // longValue unboxes the pack's id, so the test compares numbers, not Long objects.
                if (stickerPack.getId().longValue() == sticker.getStickerPackId()){
                    subStickers.add(sticker);
                }
            }
            stickerPack.setStickers(subStickers);
        }
        return stickerPacks;
    }

    /**
     * Plain insert with no check for a pack already stored under the same string id.
     */
    public void saveStickerPack(StickerPack stickerPack){
        stickerPackDao.insert(stickerPack);
    }

    /**
     * The pack must already be stored under stickerPackId, because its row id becomes each
     * sticker's stickerPackId. If the lookup finds nothing it returns null, and the first sticker
     * throws a NullPointerException; an empty list returns without touching the pack. Each insert
     * is a separate call, so a failure midway leaves the earlier stickers stored.
     */
    public void saveStickers(List<Sticker> stickers, String stickerPackId){
        StickerPack stickerPack = getStickerPackById(stickerPackId);
        for (Sticker sticker : stickers) {
            sticker.setStickerPackId(stickerPack.getId());
            stickerDao.insert(sticker);
        }
    }

    /**
     * Matches on the pack's string id column, not its row id. Returns the first match, or null.
     */
    public StickerPack getStickerPackById(String stickerPackId){
        Query<StickerPack> query = stickerPackDao.queryBuilder()
                .where(StickerPackDao.Properties.StickerPackId.eq(stickerPackId)).build();
        List<StickerPack> stickerPacks = query.list();
        return stickerPacks.size() > 0 ? stickerPacks.get(0) : null;
    }

    /**
     * Returns the stored value of the first image with this name, or null when none exists.
     */
    public String getImageByName(String name){
        Query<Image> query = imageDao.queryBuilder()
                .where(ImageDao.Properties.Name.eq(name)).build();
        List<Image> imageList = query.list();
        return imageList.size() > 0 ? imageList.get(0).getValue() : null;
    }

    /**
     * True when any Language row has this code.
     */
    public boolean checkLangExists(String code){
        Query<Language> query = languageDao.queryBuilder()
                .where(LanguageDao.Properties.Code.eq(code)).build();
        List<Language> languages = query.list();
        return languages.size() > 0;
    }

    /**
     * Matches the key across every language, so a key stored for only one language still counts.
     */
    private boolean checkStringExists(String key){
        Query<Strings> query = stringsDao.queryBuilder()
                .where(StringsDao.Properties.Key.eq(key)).build();
        List<Strings> stringsList = query.list();
        return stringsList.size() > 0;
    }

    /**
     * Skips a language whose code is already stored, so that row keeps its stored values. Each
     * check runs after the previous insert, so a code repeated in the list is stored once, from
     * its first occurrence.
     */
    public void addLanguageToDB(List<Language> languages) {
        for (Language language : languages) {
            if (!checkLangExists(language.getCode())) {
                languageDao.insertOrReplace(language);
            }
        }
    }

    public List<Language> getListLanguage() {
        return languageDao.loadAll();
    }

    private Language getLanguageByCode(String code) {
        Query<Language> query = languageDao.queryBuilder()
                .where(LanguageDao.Properties.Code.eq(code)).build();
        List<Language> languages = query.list();
        return languages.size() > 0 ? languages.get(0) : null;
    }

    /**
     * Does nothing when the code is unknown, so addLanguageToDB must have stored that code first.
     * Each string gets the language's row id and is inserted without checking for an existing key,
     * so a second call for the same code inserts the list again.
     */
    public void addStringsToDB(String code, List<Strings> stringsList) {
        Language language = getLanguageByCode(code);
        if (language != null) {
            for (Strings strings : stringsList) {
                strings.setLanguageId(language.getId());
                stringsDao.insert(strings);
            }
        }
    }

    /**
     * Filters on the Strings rows' own code column rather than through languageId. Returns the
     * first match's value, or an empty string instead of null when nothing matches.
     */
    public String getStringByKey(String key, String code) {
        Query<Strings> query = stringsDao.queryBuilder()
                .where(StringsDao.Properties.Key.eq(key),
                        StringsDao.Properties.Code.eq(code)).build();
        List<Strings> stringsList = query.list();
        return stringsList.size() > 0 ? stringsList.get(0).getValue() : "";
    }

    /**
     * Deletes rows only; tables and schema stay in place. Stickers go before packs and strings
     * before languages, so child rows are removed before the rows they reference by id.
     */
    public void clearAll(){
        notificationDao.deleteAll();
        notificationMessageDao.deleteAll();
        topicEntityDao.deleteAll();
        messageEntityDao.deleteAll();
        userEntityDao.deleteAll();
        stickerDao.deleteAll();
        stickerPackDao.deleteAll();
        imageDao.deleteAll();
        stringsDao.deleteAll();
        languageDao.deleteAll();
    }

}
