// Stand-in backend (for the app's server): the data records, read with Gson from stubs/backend/data/*.json or kept in memory.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Field names are the JSON keys of the data files. */
public class Model {

    /** settings.json */
    public static class Settings {
        public int contentVersion;
        public int firstPhoneId = 1;
    }

    /** directory.json */
    public static class Directory {
        public List<Firm> firms = new ArrayList<Firm>();
        public List<Person> people = new ArrayList<Person>();
        public List<Country> countries = new ArrayList<Country>();
    }

    public static class Firm {
        public long id;
        public String name, address, city, state, country;
        public double lat, lon;
    }

    public static class Person {
        public long id, firmId;
        public String first, last, phone, mobile, email, url;
        public List<Integer> expertise = new ArrayList<Integer>();
    }

    public static class Country {
        public String name;
        public List<City> cities = new ArrayList<City>();
    }

    public static class City {
        public String name, timeZone;
    }

    /** t2categories.json */
    public static class T2Categories {
        public String schoolCode, filter;
        public List<T2Category> categories = new ArrayList<T2Category>();
    }

    public static class T2Category {
        public String name, groups, filter, password;
        public long code;
        public int authType, order;
        public boolean hasConfirmCode;
    }

    /** logins.json */
    public static class Logins {
        public List<Login> logins = new ArrayList<Login>();
        public List<RegistrationCode> registrationCodes = new ArrayList<RegistrationCode>();
    }

    public static class Login {
        public String user, password, description;
        public int authType;
    }

    public static class RegistrationCode {
        public String code, description, userCode;
    }

    /** calendars.json: calendar id to calendar. */
    public static class Calendars {
        public Map<String, Calendar> calendars;
    }

    public static class Calendar {
        public String name;
        public List<CalendarEvent> events = new ArrayList<CalendarEvent>();
    }

    public static class CalendarEvent {
        public String name, date;
    }

    /** messages.json; also the messages stored by event 802. */
    public static class Messages {
        public String schoolCode;
        public long sendUserTypes;
        public List<String> sendTags = new ArrayList<String>();
        public List<Message> messages = new ArrayList<Message>();
    }

    public static class Message {
        public long id;
        public String schoolCode, title, text, date, time, password = "", imageUrl = "", linkUrl = "", startDate = "",
                endDate = "", groups = "";
        public long userTypes;
    }

    /** households.json: one entry per household and student. */
    public static class Household {
        public String school, login, addr1, otk, password, question, answer;
        public long studentId, householdId;
        public List<Document> documents = new ArrayList<Document>();
    }

    public static class Document {
        public long docId;
        public String docTitle, docPath, docDate, studentName, file;
    }

    /** Event 877, decrypted. */
    public static class Registration {
        public String schoolCode, registrationCode, email, firstName, lastName, contactNo;

        @Override
        public String toString() { return schoolCode + ":" + registrationCode + "/" + email + "/" + firstName + "/" + lastName + "/" + contactNo; }
    }

    /** Event 842. */
    public static class Assistance {
        public String schoolCode, who, what, sender;

        @Override
        public String toString() { return schoolCode + ":" + who + "/" + what + "/" + sender; }
    }
}
