package com.dratavel.edu;

import java.util.Vector;

/**
 * One entry of a link tree. mUrlString is the absolute URL (null when the entry has none),
 * mRelativeUrlString and mRelativeIconName the raw values with the folder prefixed, mLinks the
 * children (null when the entry is not a folder). showType: 0 both, 1 text, 2 icon.
 */
public class Link {
    String mName;
    String mIconUrlString;
    String mUrlString;
    String mExtra;
    int mShowType;
    long mSize;
    String mRelativeIconName;
    String mRelativeUrlString;
    int mUserTypes;
    String mDescription;
    String mText;
    Vector<Link> mLinks;
    private boolean mLeaf;
    private boolean mCalendar;

    public Link(String name, String iconUrl, String url, String extra, int showType, long fileSize,
                String relativeIcon, String relativeUrl, int userTypes, String description) {
        mName = name;
        mIconUrlString = iconUrl;
        mUrlString = url;
        mExtra = extra;
        mShowType = showType;
        mSize = fileSize;
        mRelativeIconName = relativeIcon;
        mRelativeUrlString = relativeUrl;
        mUserTypes = userTypes;
        mDescription = description;
    }

    public boolean isLeaf() {
        return mLeaf;
    }

    public void setLeaf(boolean leaf) {
        mLeaf = leaf;
    }

    public boolean isCalendar() {
        return mCalendar;
    }

    public void setCalendar(boolean calendar) {
        mCalendar = calendar;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setLinks(Vector<Link> links) {
        mLinks = links;
    }

    public String getDescription() {
        return mDescription;
    }
}
