package com.dratavel.search;

/**
 * A city of reply 708 with its details text (shown next to the name).
 */
public class Cities {
    private String mCity;
    private String mDetails;

    public Cities(String city, String details) {
        mCity = city;
        mDetails = details;
    }

    public String getCity() {
        return mCity;
    }

    public String getCurrDateTime() {
        return mDetails;
    }
}
