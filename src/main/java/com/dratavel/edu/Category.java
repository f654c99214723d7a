/*
 * Holds one user category: its name, group flag, confirmation code, bit code as text, label and an
 * auth type set later. StartActivity looks categories up by exact name to turn the saved profile
 * into a bit mask.
 */
package com.dratavel.edu;

/**
 * A T1 user category from categories.json. The code is the category's bit as text.
 */
public class Category {
    private String mCategoryName;
    private boolean mIsPrivate;
    private boolean mHasGroups;
    private String mConfirmationCode;
    private String mCode;
    private String mLabel;
    /**
     * Stays 0 until setAuthType is called, since the constructor does not take it.
     */
    private int mAuthType = 0;

    public Category(String name, boolean isPrivate, boolean hasGroups, String confirmCode, String code, String label) {
        mCategoryName = name;
        mIsPrivate = isPrivate;
        mHasGroups = hasGroups;
        mConfirmationCode = confirmCode;
        mCode = code;
        mLabel = label;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * Kept as text. StartActivity.getInt parses it, so a malformed code becomes 0 and adds no bit
     * to the mask.
     */
    public String getCode() {
        return mCode;
    }

    public boolean hasGroups() {
        return mHasGroups;
    }

    public String getConfirmationCode() {
        return mConfirmationCode;
    }

    public void setAuthType(int authType) {
        mAuthType = authType;
    }

    public int getAuthType() {
        return mAuthType;
    }
}
