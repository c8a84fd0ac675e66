/*
 * Carries one alias profile (ids, names, a number, image strings and flags) between Android
 * components. It writes its fields into a Parcel and rebuilds them through CREATOR. The Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them, because a
 * Parcel is a positional stream with no field names. isChecked is neither written nor read, so any
 * copy rebuilt from a Parcel starts with isChecked false, whatever the sender held.
 */
package com.torderio.android.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Alias implements Parcelable {


    private String aliasId;
    private String aliasName;
    private int aliasNum;
    private String avatar;
    private String gameId;
    private String gameName;
    private String gameIcon;
    private String aliasCover;
    private boolean isMe;
    /**
     * Exists only in memory. It is left out of the Parcel, so it survives only as long as this
     * object does.
     */
    private boolean isChecked;
    private String useAlias;

    public Alias() {
    }

    /**
     * Reads six strings, then an int, then four strings, then the isMe byte, then useAlias,
     * matching writeToParcel step for step. A field added to one method but not at the same
     * position in the other shifts every later value into the wrong field.
     */
    public Alias(Parcel in) {
        aliasId = in.readString();
        aliasName = in.readString();
        aliasNum = in.readInt();
        avatar = in.readString();
        gameId = in.readString();
        gameName = in.readString();
        gameIcon = in.readString();
        aliasCover = in.readString();
        // Any nonzero byte reads as true, matching the 1/0 encoding that writeToParcel produces.
        isMe = in.readByte() != 0;
        useAlias = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aliasId);
        dest.writeString(aliasName);
        dest.writeInt(aliasNum);
        dest.writeString(avatar);
        dest.writeString(gameId);
        dest.writeString(gameName);
        dest.writeString(gameIcon);
        dest.writeString(aliasCover);
        dest.writeByte((byte) (isMe ? 1 : 0));
        dest.writeString(useAlias);
    }

    /**
     * The framework calls this to rebuild instances. createFromParcel delegates to the Parcel
     * constructor, and newArray lets the framework allocate Alias arrays when a parcelled array is
     * read back.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Alias createFromParcel(Parcel in) {
            return new Alias(in);
        }

        @Override
        public Alias[] newArray(int size) {
            return new Alias[size];
        }
    };

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public int getAliasNum() {
        return aliasNum;
    }

    public void setAliasNum(int aliasNum) {
        this.aliasNum = aliasNum;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public String getAliasCover() {
        return aliasCover;
    }

    public void setAliasCover(String aliasCover) {
        this.aliasCover = aliasCover;
    }

    public boolean isMe() {
        return isMe;
    }

    public void setMe(boolean me) {
        isMe = me;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getUseAlias() {
        return useAlias;
    }

    public void setUseAlias(String useAlias) {
        this.useAlias = useAlias;
    }
}
