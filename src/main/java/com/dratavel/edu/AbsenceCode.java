package com.dratavel.edu;

/**
 * An absence reason from srcsettings.json: code and description.
 */
public class AbsenceCode {
    private String mCode;
    private String mDescription;

    public AbsenceCode(String code, String description) {
        mCode = code;
        mDescription = description;
    }
}
