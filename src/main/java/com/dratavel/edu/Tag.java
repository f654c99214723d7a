/*
 * Describes one selectable profile entry, either a whole category or one of its groups, and
 * derives the push tag that identifies it. The constructor fixes the label, code and kind; the
 * chosen state, groups, auth-code flag and reference are set afterwards. getPushTag passes the
 * label to normalise only for group entries, so a category's label never appears in its tag.
 */
package com.dratavel.edu;

/**
 * A T2 profile entry: a category, or one group of a category. Its push tag is "<code>" for a
 * category and "<code>_<group without spaces>" for a group.
 */
public class Tag {
    private String mLabel;
    private long mCode;
    private boolean mIsCategory;
    private boolean mLockedForProfileScreen;
    private String mFilter;
    private boolean mChosen;
    private String mGroups;
    private boolean mHasAuthCode;
    private int mReference;

    public Tag(String label, long categoryCode, boolean isCategory, boolean lockedForProfileScreen, String filter) {
        mLabel = label;
        mCode = categoryCode;
        mIsCategory = isCategory;
        mLockedForProfileScreen = lockedForProfileScreen;
        mFilter = filter;
    }

    /**
     * A null group yields just the code. Otherwise spaces are removed rather than trimmed, so code
     * 12 with group "Year 7 A" gives "12_Year7A". Other whitespace, such as tabs, is kept.
     */
    public static String normalise(long categoryCode, String groupOrNull) {
        if (groupOrNull == null)
            return String.valueOf(categoryCode);
        return categoryCode + "_" + groupOrNull.replace(" ", "");
    }

    public String getPushTag() {
        return normalise(mCode, mIsCategory ? null : mLabel);
    }

    public String getLabel() {
        return mLabel;
    }

    public long getCode() {
        return mCode;
    }

    public boolean isCategory() {
        return mIsCategory;
    }

    public boolean isLockedForProfileScreen() {
        return mLockedForProfileScreen;
    }

    public boolean isChosen() {
        return mChosen;
    }

    public void setChosen(boolean chosen) {
        mChosen = chosen;
    }

    public void setGroups(String groups) {
        mGroups = groups;
    }

    public boolean hasGroups() {
        return mGroups != null && mGroups.trim().length() > 0;
    }

    public boolean hasAuthCode() {
        return mHasAuthCode;
    }

    public void setHasAuthCode(boolean hasAuthCode) {
        mHasAuthCode = hasAuthCode;
    }

    public int getReference() {
        return mReference;
    }

    public void setReference(int reference) {
        mReference = reference;
    }
}
