/*
 * Plain data holder for one category read from a reply: each setter stores a field and the
 * matching getter returns it, with no validation or parsing. Fields left unset keep Java defaults,
 * which are null for strings and 0 for numbers. The confirm-code flag is held as a short but read
 * back as a boolean. The groups value stays one comma-separated string for callers to split.
 */
package com.dratavel.edu;

/**
 * A T2 category as sent in reply 904. Groups are comma-separated names.
 */
public class T2Category {
    private String mCategoryName;
    private long mCategoryCode;
    private short mCategoryAuthType;
    private String mCategoryGroups;
    private String mCategoryFilter;
    private short mHasConfirmCode;
    private short mCategoryOrder;
    private short mCategoryStatus;

    public T2Category() {
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String categoryName) {
        mCategoryName = categoryName;
    }

    public long getCategoryCode() {
        return mCategoryCode;
    }

    public void setCategoryCode(long categoryCode) {
        mCategoryCode = categoryCode;
    }

    public short getCategoryAuthType() {
        return mCategoryAuthType;
    }

    public void setCategoryAuthType(short categoryAuthType) {
        mCategoryAuthType = categoryAuthType;
    }

    public String getCategoryGroups() {
        return mCategoryGroups;
    }

    public void setCategoryGroups(String categoryGroups) {
        mCategoryGroups = categoryGroups;
    }

    public String getCategoryFilter() {
        return mCategoryFilter;
    }

    public void setCategoryFilter(String categoryFilter) {
        mCategoryFilter = categoryFilter;
    }

    /**
     * Any non-zero value counts as true, so 1 and -1 both report a confirm code; an unset field
     * reads false.
     */
    public boolean hasConfirmCode() {
        return mHasConfirmCode != 0;
    }

    public void setHasConfirmCode(short hasConfirmCode) {
        mHasConfirmCode = hasConfirmCode;
    }

    public short getCategoryOrder() {
        return mCategoryOrder;
    }

    public void setCategoryOrder(short categoryOrder) {
        mCategoryOrder = categoryOrder;
    }

    public short getCategoryStatus() {
        return mCategoryStatus;
    }
}
