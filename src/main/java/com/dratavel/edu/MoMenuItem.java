/*
 * Plain holder for one menu button's settings: icon name, title, type, layout flags and an
 * optional url. MenuViewActivity reads it to size, style and place a button. On a click it uses
 * the type to pick a screen or content list, and the url as the file name.
 */
package com.dratavel.edu;

/**
 * One main-menu button from the key<N>... entries of defaults.json.
 */
public class MoMenuItem {
    private String mIconName;
    private String mTitle;
    /**
     * Decides what a click does. Values 10 to 21 open a content list, 40 to 47 particular screens,
     * and any other value is only logged.
     */
    private int mItemType;
    /**
     * A double button fills a whole row alone.
     */
    private boolean mDouble;
    private String mUrl;
    private boolean mLineAbove;
    private boolean mLineBelow;
    private boolean mFillButton;

    public MoMenuItem() {
    }

    public String getIconName() {
        return mIconName;
    }

    public void setIconName(String iconName) {
        mIconName = iconName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getItemType() {
        return mItemType;
    }

    public void setItemType(int itemType) {
        mItemType = itemType;
    }

    public boolean isDouble() {
        return mDouble;
    }

    public void setDouble(boolean isDouble) {
        mDouble = isDouble;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public boolean isLineAbove() {
        return mLineAbove;
    }

    public void setLineAbove(boolean lineAbove) {
        mLineAbove = lineAbove;
    }

    public boolean isLineBelow() {
        return mLineBelow;
    }

    public void setLineBelow(boolean lineBelow) {
        mLineBelow = lineBelow;
    }

    public boolean isFillButton() {
        return mFillButton;
    }

    public void setFillButton(boolean fillButton) {
        mFillButton = fillButton;
    }
}
