/*
 * Serializable value object for one stored push message: id, read state, audience mask, texts,
 * date and time strings, an optional password, a start and end date and image and link URLs. Every
 * field starts at its Java default and is written through a setter.
 */
package com.dratavel.edu;

import java.io.Serializable;

/**
 * A push message as kept in the notification store. Status 0 is unread, 2 deleted.
 */
public class Notification implements Serializable {
    /**
     * Fixed, so stored objects still deserialise after compatible changes to the class. Changing
     * it makes earlier serialised notifications unreadable.
     */
    private static final long serialVersionUID = 1L;
    private long mId;
    /**
     * Defaults to 0, so a notification built with the no-argument constructor counts as unread
     * until setStatus changes it.
     */
    private int mStatus;
    private int mUserTypes;
    private String mTitle;
    private String mMessage;
    /**
     * Date and time are kept as text in the form they were given, and nothing here parses them.
     */
    private String mDate;
    private String mTime;
    private String mMsgPassword;
    /**
     * The start and end dates are strings too, so any check of the window has to parse them first.
     */
    private String mStartDate;
    private String mEndDate;
    private String mImageUrl;
    private String mLinkUrl;

    public Notification() {
    }

    public void setId(long id) {
        mId = id;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public void setUserTypes(int userTypes) {
        mUserTypes = userTypes;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public String getMsgPassword() {
        return mMsgPassword;
    }

    public void setMsgPassword(String msgPassword) {
        mMsgPassword = msgPassword;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(String startDate) {
        mStartDate = startDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        mLinkUrl = linkUrl;
    }
}
