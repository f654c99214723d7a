/*
 * A serializable record of one contact: name parts, company, address lines, email, phone, URL,
 * position and a set of expertise labels. Identity rests solely on the match reference: equals and
 * hashCode compare nothing else, so two records with the same reference match in sets and maps
 * whatever their other fields hold. Expertise labels come from the StartActivity.mSKILLS array
 * through the private getString lookup, keyed by an integer field id.
 */
package com.dratavel.edu;

import com.dratavel.lib.diag.Logger;

import java.io.Serializable;
import java.util.Hashtable;

public class ContactDetails implements Serializable {
    /**
     * Most string fields start empty, but first name, last name and mobile start null until set.
     */
    private String mName = "";
    private String mFirstName;
    private String mLastName;
    private String mCompany = "";
    private String mAddress = "";
    private String mEmail = "";
    private String mPhone = "";
    private String mMobile;
    private String mAddress_1 = "";
    private String mCity = "";
    private String mCountry = "";
    private String mUrl = "";
    private String mGeoReference = "";
    private long mMatchRef;
    private float mLong;
    private float mLat;

    /**
     * Keyed by field id, so adding the same id twice keeps one entry, whose label is from the
     * latest call.
     */
    private Hashtable<Integer, String> mExpertises = new Hashtable<Integer, String>();

    private final static String mClass = "ContactsDetails";
    private static final long serialVersionUID = 1L;

    public ContactDetails() {
    }

    public ContactDetails(long matchReference) {
        mMatchRef = matchReference;
    }


    public void setMatchReference(long mr) {
        mMatchRef = mr;
    }

    public long getMatchReference() {
        return mMatchRef;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setFirstName(String fn) {
        mFirstName = fn;
    }

    public void setLastName(String ln) {
        mLastName = ln;
    }

    public void setCompany(String company) {
        mCompany = company;
    }

    public String getCompany() {
        return mCompany;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress_1(String a) {
        mAddress_1 = a;
    }

    public String getAddress_1() {
        return mAddress_1;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getCity() {
        return mCity;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getCountry() {
        return mCountry;
    }

    /**
     * A null email is ignored and the previous value kept; setUrl and setPhone behave the same
     * way.
     */
    public void setEmail(String email) {
        if (email != null)
            mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }


    public void setUrl(String url) {
        if (url != null)
            mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setPhone(String phone) {
        if (phone != null)
            mPhone = phone;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setGeoPoint(float lon, float lat) {
        mLong = lon;
        mLat = lat;
    }

    /*
    *
    * Returned as an Array with 0th element being longitude, 1st being latitude
     */
    public float[] getGeoPointFloats() {
        return new float[]{mLong, mLat};
    }

    /**
     * Unparseable input, such as "abc", is logged and stores 0.0; "51.5" stores 51.5f.
     * Float.parseFloat also throws on null, which the catch turns into 0.0 as well.
     */
    public void setLatitude(String slat) {
        Logger l = new Logger(mClass, "setLatitude");
        float lat = 0.00f;
        try {
            lat = Float.parseFloat(slat);
        } catch (Exception e) {
            l.error("Parse Exc: " + e.getMessage());
        }

        mLat = lat;
    }

    public void setLongitude(String slong) {
        Logger l = new Logger(mClass, "setLongitude");
        float longitude = 0.00F;
        try {
            longitude = Float.parseFloat(slong);
        } catch (Exception e) {
            l.error("Parse Exc: " + e.getMessage());
        }

        mLong = longitude;
    }

    public float getLat() {
        return mLat;
    }

    public float getLong() {
        return mLong;
    }


    /**
     * Expects at least two elements, ordered as getGeoPointFloats returns them: index 0 is
     * longitude, index 1 is latitude.
     */
    public void setGeoPoint(float[] fs) {
        mLong = fs[0];
        mLat = fs[1];
    }

    /**
     * Indexes straight into mSKILLS without a bounds check, so the array must have at least 15
     * entries for addExpertiseField's highest index, 14. When the array is null every label
     * becomes "default".
     */
    private String getString(int id) {
        if (StartActivity.mSKILLS != null) {
            return StartActivity.mSKILLS[id];
        } else {
            return "default";
        }
    }

    /**
     * Maps fixed ids to label indexes in mSKILLS. For example, 224 stores getString(2) under key
     * 224. Ids 220 and 221 map to 0 and 1, and 224 through 236 map to 2 through 14. Any other id,
     * including 222 and 223, is logged and nothing is stored.
     */
    public void addExpertiseField(int field) {
        Logger l = new Logger(mClass, "addExpertiseField");
        switch (field) {
            case 220:
                mExpertises.put(field, getString(0));
                break;
            case 221:
                mExpertises.put(field, getString(1));
                break;
            case 224:
                mExpertises.put(field, getString(2));
                break;
            case 225:
                mExpertises.put(field, getString(3));
                break;
            case 226:
                mExpertises.put(field, getString(4));
                break;
            case 227:
                mExpertises.put(field, getString(5));
                break;
            case 228:
                mExpertises.put(field, getString(6));
                break;
            case 229:
                mExpertises.put(field, getString(7));
                break;
            case 230:
                mExpertises.put(field, getString(8));
                break;
            case 231:
                mExpertises.put(field, getString(9));
                break;
            case 232:
                mExpertises.put(field, getString(10));
                break;
            case 233:
                mExpertises.put(field, getString(11));
                break;
            case 234:
                mExpertises.put(field, getString(12));
                break;
            case 235:
                mExpertises.put(field, getString(13));
                break;
            case 236:
                mExpertises.put(field, getString(14));
                break;

            default:
                l.error("Unexpected field id " + field);
        }

    }

    /**
     * Label order follows Hashtable iteration, not insertion or id order.
     */
    public String[] getExpertiseList() {
        String[] expertises = mExpertises.values().toArray(new String[0]);

        return expertises;
    }

    @Override
    public boolean equals(Object item) {
        if (item instanceof ContactDetails) {
            ContactDetails ccd = (ContactDetails) item;
            return (ccd.getMatchReference() == mMatchRef);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same match reference, keeping the equals/hashCode
        // contract.
        return Long.valueOf(mMatchRef).hashCode();
    }

    public String getGeoReference() {
        return mGeoReference;
    }

    public void setGeoReference(String gr) {
        mGeoReference = gr;
    }

    public void setMobile(String m) {
        mMobile = m;
    }

    public String getMobile() {
        return mMobile;
    }
}
