package com.dratavel.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a search, sent as event 43 in the form "tag=value" joined by ";":
 * 101 first name, 102 last name, 109 company, 121 address, and "<skill id>=1" per skill.
 */
public class RequestData {
    private static final int FIRST_NAME = 101;
    private static final int LAST_NAME = 102;
    private static final int COMPANY = 109;
    private static final int ADDRESS = 121;

    private String mFirstName;
    private String mLastName;
    private String mCompanyName;
    private String mAddress;
    private List<Integer> mSkills = new ArrayList<>();

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void addSkillField(int skillId) {
        mSkills.add(skillId);
    }

    /**
     * True when at least one of first name, last name, company and address is filled.
     */
    public boolean isBasicSet() {
        return isSet(mFirstName) || isSet(mLastName) || isSet(mCompanyName) || isSet(mAddress);
    }

    public String toRequestString() {
        StringBuilder sb = new StringBuilder();
        addField(sb, FIRST_NAME, mFirstName);
        addField(sb, LAST_NAME, mLastName);
        addField(sb, COMPANY, mCompanyName);
        addField(sb, ADDRESS, mAddress);
        for (int skill : mSkills)
            addField(sb, skill, "1");
        return sb.toString();
    }

    /**
     * The stored request with one more "tag=value" chunk, e.g. the search string of a refine option.
     */
    public String buildNewSearchString(String additionalSearchString) {
        return toRequestString() + ";" + additionalSearchString;
    }

    private static boolean isSet(String value) {
        return value != null && value.trim().length() > 0;
    }

    private static void addField(StringBuilder sb, int tag, String value) {
        if (!isSet(value))
            return;
        if (sb.length() > 0)
            sb.append(';');
        sb.append(tag).append('=').append(value.trim());
    }
}
