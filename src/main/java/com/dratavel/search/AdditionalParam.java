/*
 * A serializable pair of a display field and a search string, so it can travel in an Intent extra
 * or a Bundle. Both values can be replaced after construction.
 */
package com.dratavel.search;

import java.io.Serializable;

public class AdditionalParam implements Serializable {
    /**
     * A fixed version keeps stored forms readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
    private String mDisplayField;
    private String mSearchString;

    public AdditionalParam(String displayField, String searchString) {
        mDisplayField = displayField;
        mSearchString = searchString;
    }

    public void setDisplayField(String displayField) {
        this.mDisplayField = displayField;
    }
    public String getDisplayField() {
        return mDisplayField;
    }
    public void setSearchString(String searchString) {
        this.mSearchString = searchString;
    }

    public String getSearchString() {
        return mSearchString;
    }
}
