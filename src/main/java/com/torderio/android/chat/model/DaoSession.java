/*
 * Builds one DAO per entity table for a single session and ties each DAO to that session. For each
 * table it clones the configuration registered in DaoMaster, gives the copy an identity scope of
 * the requested type, and then builds the DAO on that copy. Entity caches therefore belong to this
 * session, and the master's templates stay unchanged. registerDao then associates each entity
 * class with its DAO in the base session, and clear empties the caches without touching stored
 * rows.
 */
package com.torderio.android.chat.model;

import android.database.sqlite.SQLiteDatabase;

import com.torderio.android.chat.dao.AbstractDao;
import com.torderio.android.chat.dao.AbstractDaoSession;
import com.torderio.android.chat.dao.identityscope.IdentityScopeType;
import com.torderio.android.chat.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Session-owned copies of the master's configs. Each holds the identity scope that clear
     * empties.
     */
    private final DaoConfig topicEntityDaoConfig;
    private final DaoConfig messageEntityDaoConfig;
    private final DaoConfig userEntityDaoConfig;
    private final DaoConfig stickerPackDaoConfig;
    private final DaoConfig stickerDaoConfig;
    private final DaoConfig imageDaoConfig;
    private final DaoConfig languageDaoConfig;
    private final DaoConfig stringsDaoConfig;
    private final DaoConfig notificationDaoConfig;
    private final DaoConfig notificationMessageDaoConfig;

    /**
     * Created once per session and never replaced. DaoManager caches these same instances through
     * the getters.
     */
    private final TopicEntityDao topicEntityDao;
    private final MessageEntityDao messageEntityDao;
    private final UserEntityDao userEntityDao;
    private final StickerPackDao stickerPackDao;
    private final StickerDao stickerDao;
    private final ImageDao imageDao;
    private final LanguageDao languageDao;
    private final StringsDao stringsDao;
    private final NotificationDao notificationDao;
    private final NotificationMessageDao notificationMessageDao;

    public ImageDao getImageDao() { return imageDao; }

    public LanguageDao getLanguageDao() { return languageDao; }

    public StringsDao getStringsDao() { return stringsDao; }

    /**
     * daoConfigMap must contain every DAO class used here, as DaoMaster's constructor registers
     * them; a missing entry makes get return null and clone throw. Each config is cloned and given
     * its scope before the DAO is created from it. Adding an entity means a config field, a DAO
     * field, clone and scope steps, construction, registerDao, a clear line and a getter here,
     * plus the three lists in DaoMaster.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope off the master's shared config, so two
        // sessions built from one master do not share cached entities.
        topicEntityDaoConfig = daoConfigMap.get(TopicEntityDao.class).clone();
        topicEntityDaoConfig.initIdentityScope(type);

        messageEntityDaoConfig = daoConfigMap.get(MessageEntityDao.class).clone();
        messageEntityDaoConfig.initIdentityScope(type);

        userEntityDaoConfig = daoConfigMap.get(UserEntityDao.class).clone();
        userEntityDaoConfig.initIdentityScope(type);

        stickerPackDaoConfig = daoConfigMap.get(StickerPackDao.class).clone();
        stickerPackDaoConfig.initIdentityScope(type);

        stickerDaoConfig = daoConfigMap.get(StickerDao.class).clone();
        stickerDaoConfig.initIdentityScope(type);

        imageDaoConfig = daoConfigMap.get(ImageDao.class).clone();
        imageDaoConfig.initIdentityScope(type);

        languageDaoConfig = daoConfigMap.get(LanguageDao.class).clone();
        languageDaoConfig.initIdentityScope(type);

        stringsDaoConfig = daoConfigMap.get(StringsDao.class).clone();
        stringsDaoConfig.initIdentityScope(type);

        notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
        notificationDaoConfig.initIdentityScope(type);

        notificationMessageDaoConfig = daoConfigMap.get(NotificationMessageDao.class).clone();
        notificationMessageDaoConfig.initIdentityScope(type);

        topicEntityDao = new TopicEntityDao(topicEntityDaoConfig, this);
        messageEntityDao = new MessageEntityDao(messageEntityDaoConfig, this);
        userEntityDao = new UserEntityDao(userEntityDaoConfig, this);
        stickerPackDao = new StickerPackDao(stickerPackDaoConfig, this);
        stickerDao = new StickerDao(stickerDaoConfig, this);
        imageDao = new ImageDao(imageDaoConfig, this);
        languageDao = new LanguageDao(languageDaoConfig, this);
        stringsDao = new StringsDao(stringsDaoConfig, this);
        notificationDao = new NotificationDao(notificationDaoConfig, this);
        notificationMessageDao = new NotificationMessageDao(notificationMessageDaoConfig, this);

        // Associates each entity class with its DAO in the base session, covering the same ten
        // classes that were built above.
        registerDao(TopicEntity.class, topicEntityDao);
        registerDao(MessageEntity.class, messageEntityDao);
        registerDao(UserEntity.class, userEntityDao);
        registerDao(StickerPack.class, stickerPackDao);
        registerDao(Sticker.class, stickerDao);
        registerDao(Notification.class, notificationDao);
        registerDao(NotificationMessage.class, notificationMessageDao);
        registerDao(Image.class, imageDao);
        registerDao(Language.class, languageDao);
        registerDao(Strings.class, stringsDao);

    }
    
    /**
     * Clears only the in-memory entity caches; rows in the database stay. After this, loading a
     * key reads a fresh object from the database instead of returning one handed out earlier.
     */
    public void clear() {
        topicEntityDaoConfig.getIdentityScope().clear();
        messageEntityDaoConfig.getIdentityScope().clear();
        userEntityDaoConfig.getIdentityScope().clear();
        stickerPackDaoConfig.getIdentityScope().clear();
        stickerDaoConfig.getIdentityScope().clear();
        notificationDaoConfig.getIdentityScope().clear();
        notificationMessageDaoConfig.getIdentityScope().clear();
        imageDaoConfig.getIdentityScope().clear();
        languageDaoConfig.getIdentityScope().clear();
        stringsDaoConfig.getIdentityScope().clear();
    }

    public TopicEntityDao getTopicEntityDao() {
        return topicEntityDao;
    }

    public MessageEntityDao getMessageEntityDao() {
        return messageEntityDao;
    }

    public UserEntityDao getUserEntityDao() {
        return userEntityDao;
    }

    public StickerPackDao getStickerPackDao() {
        return stickerPackDao;
    }

    public StickerDao getStickerDao() {
        return stickerDao;
    }

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public NotificationMessageDao getNotificationMessageDao() {
        return notificationMessageDao;
    }

}
