// Stand-in backend (for the app's server): the TCP event service, one thread per connection, replies computed from the data.
package backend;

import com.google.gson.GsonBuilder;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

class TcpService {
    static final String CRYPT_PASSWORD = "CRYPT_PASSWORD_PLACEHOLDER";
    static final int MAX_MATCHES = 10;
    static final int MAX_NEAREST = 10;
    static final int[] EXPERTISE = {220, 221, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236};

    private final Backend mBackend;
    private final int mPort;
    private ServerSocket mServer;

    TcpService(Backend backend, int port) {
        mBackend = backend;
        mPort = port;
    }

    void start() throws IOException {
        mServer = new ServerSocket(mPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            public void run() { acceptLoop(); }
        }, "backend-tcp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptLoop() {
        while (true) {
            try {
                final Socket socket = mServer.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() { serve(socket); }
                }, "backend-tcp-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                Backend.log("accept: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        try {
            Wire.Reader reader = new Wire.Reader(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Wire.Event event;
            while ((event = reader.next()) != null) {
                List<Object> reply = new ArrayList<Object>();
                int replyId;
                try {
                    replyId = handle(event, reply);
                } catch (RuntimeException e) {
                    Backend.log(event + " failed: " + e);
                    continue;
                }
                Backend.log(event + " -> " + (replyId > 0 ? "reply " + replyId : "no reply"));
                if (replyId > 0)
                    Wire.write(out, event.handsetId, replyId, event.commsId, reply);
            }
        } catch (IOException e) {
            if (!socket.isClosed())
                Backend.log("connection: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Backend.log("close: " + e);
            }
        }
    }

    /** Fills the reply attributes and returns the reply event id, or 0 for no reply. */
    private int handle(Wire.Event e, List<Object> r) {
        switch (e.eventId) {
        case 50: return logon(e, r);
        case 43: return search(e.string(0), r);
        case 45: return retrieve(e.lng(0), r);
        case 49: return countries(r);
        case 58: return cities(e.string(0), r);
        case 82: return firms(e.string(0), e.string(1), r);
        case 84: return partners(e.string(0), e.string(1), e.string(2), r);
        case 88: return nearest(e.flt(0), e.flt(1), r);
        case 90: return state(e.string(0), r);
        case 800: return messages(e.string(0), e.integer(2), e.string(3), r);
        case 802: return sendPush(e.string(0), e.string(1), e.string(2), e.lng(3), e.string(4), r);
        case 842: return assistance(e.string(0), e.string(1), e.string(2), e.string(3));
        case 854: return login(e.string(0), e.string(1), e.integer(2), r);
        case 869: return calendar(e.string(0), r);
        case 877: return registration(e);
        case 903: return t2Categories(e.string(0), e.string(1), r);
        case 905: return t2Login(e.string(0), e.lng(1), r);
        default: return 0;
        }
    }

    // ---------------------------------------------------------------- logon

    /** 11: bit 4 phone id, bit 6 content version (and content flags 0) when the client's version differs. */
    private int logon(Wire.Event e, List<Object> r) {
        int clientVersion = -1;
        for (Object a : e.attrs)
            if (a instanceof Integer)
                clientVersion = (Integer) a;
        int phoneId = mBackend.phoneIdFor(e.handsetId);
        int serverVersion = mBackend.mSettings.contentVersion;
        boolean newContent = clientVersion != serverVersion;
        r.add(0x10 | (newContent ? 0x40 : 0));
        r.add(String.valueOf(phoneId));
        if (newContent) {
            r.add(serverVersion);
            r.add(0);
        }
        return 11;
    }

    // ---------------------------------------------------------------- directory

    private Model.Firm firm(long id) {
        for (Model.Firm f : mBackend.mDirectory.firms)
            if (f.id == id)
                return f;
        return null;
    }

    private Model.Person person(long id) {
        for (Model.Person p : mBackend.mDirectory.people)
            if (p.id == id)
                return p;
        return null;
    }

    private static boolean startsWith(String value, String prefix) {
        return value != null && value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }

    private static boolean contains(String value, String part) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** One "tag=value" chunk of the search string against a person and their firm. */
    private static boolean matches(Model.Person p, Model.Firm f, int tag, String value) {
        switch (tag) {
        case 101: return startsWith(p.first, value);
        case 102: return startsWith(p.last, value);
        case 109: return contains(f.name, value);
        case 121: return contains(f.address, value) || contains(f.city, value) || contains(f.country, value);
        case 122: return value.equalsIgnoreCase(f.city);
        case 125: return value.equalsIgnoreCase(f.country);
        case 221: return true;
        default:
            if (tag >= 220 && tag <= 236)
                return !"1".equals(value) || p.expertise.contains(tag);
            return true;
        }
    }

    /** 44 with the matches, or 47 with one option per country when more than 10 match across several countries. */
    private int search(String request, List<Object> r) {
        List<Integer> tags = new ArrayList<Integer>();
        List<String> values = new ArrayList<String>();
        for (String chunk : request.split(";")) {
            int eq = chunk.indexOf('=');
            if (eq <= 0 || chunk.substring(eq + 1).trim().isEmpty())
                continue;
            try {
                tags.add(Integer.parseInt(chunk.substring(0, eq).trim()));
                values.add(chunk.substring(eq + 1).trim());
            } catch (NumberFormatException ex) {
                Backend.log("search: bad chunk " + chunk);
            }
        }
        List<Model.Person> found = new ArrayList<Model.Person>();
        Map<String, Integer> perCountry = new TreeMap<String, Integer>();
        for (Model.Person p : mBackend.mDirectory.people) {
            Model.Firm f = firm(p.firmId);
            boolean ok = f != null;
            for (int i = 0; ok && i < tags.size(); i++)
                ok = matches(p, f, tags.get(i), values.get(i));
            if (ok) {
                found.add(p);
                Integer n = perCountry.get(f.country);
                perCountry.put(f.country, n == null ? 1 : n + 1);
            }
        }
        if (found.size() > MAX_MATCHES && perCountry.size() > 1) {
            r.add((short) perCountry.size());
            for (Map.Entry<String, Integer> c : perCountry.entrySet()) {
                r.add(c.getKey() + " (" + c.getValue() + ")");
                r.add("125=" + c.getKey());
            }
            return 47;
        }
        Collections.sort(found, new Comparator<Model.Person>() {
            public int compare(Model.Person a, Model.Person b) {
                int c = a.last.compareToIgnoreCase(b.last);
                return c != 0 ? c : a.first.compareToIgnoreCase(b.first);
            }
        });
        addPeople(found, r);
        return 44;
    }

    /** {SHORT n, n x (LONG id, STRING first, STRING last, STRING "firm\ncity, country", FLOAT lat, FLOAT lon)} */
    private void addPeople(List<Model.Person> people, List<Object> r) {
        r.add((short) people.size());
        for (Model.Person p : people) {
            Model.Firm f = firm(p.firmId);
            r.add(p.id);
            r.add(p.first);
            r.add(p.last);
            r.add(f.name + "\n" + f.city + ", " + f.country);
            r.add((float) f.lat);
            r.add((float) f.lon);
        }
    }

    /** 46: (SHORT tag, SHORT 0, STRING value) per non-empty field, then the expertise flags. */
    private int retrieve(long id, List<Object> r) {
        Model.Person p = person(id);
        Model.Firm f = p == null ? null : firm(p.firmId);
        List<Object> fields = new ArrayList<Object>();
        if (f != null) {
            String[] values = {p.first, p.last, f.name, f.address, f.city, f.country, p.phone, p.mobile, p.email, p.url};
            int[] ids = {101, 102, 109, 121, 122, 125, 171, 172, 180, 190};
            for (int i = 0; i < ids.length; i++) {
                if (values[i] != null && !values[i].isEmpty())
                    Collections.addAll(fields, (short) ids[i], (short) 0, values[i]);
            }
            for (int tag : EXPERTISE)
                Collections.addAll(fields, (short) tag, (short) 0, String.valueOf(p.expertise.contains(tag)));
        }
        r.add((short) (fields.size() / 3));
        r.addAll(fields);
        return 46;
    }

    /** 57: the distinct countries of the firms. */
    private int countries(List<Object> r) {
        Set<String> names = new TreeSet<String>();
        for (Model.Firm f : mBackend.mDirectory.firms)
            names.add(f.country);
        r.add((short) names.size());
        r.addAll(names);
        return 57;
    }

    /** 59: the country's cities, each with its current local time. */
    private int cities(String country, List<Object> r) {
        Model.Country found = null;
        for (Model.Country c : mBackend.mDirectory.countries)
            if (c.name.equalsIgnoreCase(country))
                found = c;
        r.add(found != null ? found.name : country);
        List<Model.City> cities = found != null ? found.cities : Collections.<Model.City>emptyList();
        r.add((short) cities.size());
        Date now = new Date();
        for (Model.City c : cities) {
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm EEE", Locale.UK);
            fmt.setTimeZone(TimeZone.getTimeZone(c.timeZone));
            r.add(c.name);
            r.add(fmt.format(now));
        }
        return 59;
    }

    /** 83: firms in the city, name and address on two lines. */
    private int firms(String country, String city, List<Object> r) {
        List<Model.Firm> found = new ArrayList<Model.Firm>();
        for (Model.Firm f : mBackend.mDirectory.firms)
            if (f.country.equalsIgnoreCase(country) && f.city.equalsIgnoreCase(city))
                found.add(f);
        r.add((short) found.size());
        for (Model.Firm f : found) {
            r.add(f.id);
            r.add(f.name + "\n" + f.address);
            r.add((float) f.lat);
            r.add((float) f.lon);
        }
        return 83;
    }

    /** 85: the people of the named firm in the city. */
    private int partners(String country, String city, String firmName, List<Object> r) {
        List<Model.Person> found = new ArrayList<Model.Person>();
        for (Model.Person p : mBackend.mDirectory.people) {
            Model.Firm f = firm(p.firmId);
            if (f != null && f.country.equalsIgnoreCase(country) && f.city.equalsIgnoreCase(city)
                    && f.name.trim().equalsIgnoreCase(firmName.trim()))
                found.add(p);
        }
        addPeople(found, r);
        return 85;
    }

    /** {SHORT n, n x (LONG id, STRING "name\naddress", FLOAT lat, FLOAT lon, STRING city, STRING country)} */
    private static void addFirms(List<Model.Firm> firms, List<Object> r) {
        r.add((short) firms.size());
        for (Model.Firm f : firms) {
            r.add(f.id);
            r.add(f.name + "\n" + f.address);
            r.add((float) f.lat);
            r.add((float) f.lon);
            r.add(f.city);
            r.add(f.country);
        }
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** 89: the firms nearest to the position, nearest first. */
    private int nearest(final float lat, final float lon, List<Object> r) {
        List<Model.Firm> firms = new ArrayList<Model.Firm>(mBackend.mDirectory.firms);
        Collections.sort(firms, new Comparator<Model.Firm>() {
            public int compare(Model.Firm a, Model.Firm b) {
                return Double.compare(distanceKm(lat, lon, a.lat, a.lon), distanceKm(lat, lon, b.lat, b.lon));
            }
        });
        addFirms(firms.subList(0, Math.min(MAX_NEAREST, firms.size())), r);
        return 89;
    }

    /** 91: the firms in the state. */
    private int state(String state, List<Object> r) {
        List<Model.Firm> found = new ArrayList<Model.Firm>();
        for (Model.Firm f : mBackend.mDirectory.firms)
            if (f.state != null && f.state.equalsIgnoreCase(state.trim()))
                found.add(f);
        addFirms(found, r);
        return 91;
    }

    // ---------------------------------------------------------------- school events

    private static Set<String> list(String commaSeparated) {
        Set<String> set = new HashSet<String>();
        for (String s : commaSeparated == null ? new String[0] : commaSeparated.split(","))
            if (!s.trim().isEmpty())
                set.add(s.trim().toLowerCase(Locale.ROOT));
        return set;
    }

    /** dd-MM-yyyy text as a day; blank gives null. */
    private static Date day(String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        try {
            return new SimpleDateFormat("dd-MM-yyyy", Locale.UK).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 801: the school's messages that have started, have not ended and are addressed to the caller: under T1
     * (userTypes != 0) by a shared user-type bit (mask 0 = everyone) and, when the message has groups, a shared
     * group; under T2 (userTypes 0) by a shared tag, messages without groups and mask going to everyone.
     */
    private int messages(String schoolCode, int userTypes, String groups, List<Object> r) {
        Date today = day(new SimpleDateFormat("dd-MM-yyyy", Locale.UK).format(new Date()));
        Set<String> callerGroups = list(groups);
        List<Model.Message> found = new ArrayList<Model.Message>();
        for (Model.Message m : mBackend.allMessages()) {
            Date start = day(m.startDate), end = day(m.endDate);
            if (!schoolCode.equalsIgnoreCase(m.schoolCode) || (start != null && start.after(today))
                    || (end != null && end.before(today)))
                continue;
            Set<String> shared = list(m.groups);
            boolean noGroups = shared.isEmpty();
            shared.retainAll(callerGroups);
            boolean ok;
            if (userTypes != 0)
                ok = (m.userTypes == 0 || (m.userTypes & userTypes) != 0) && (noGroups || !shared.isEmpty());
            else
                ok = noGroups ? m.userTypes == 0 : !shared.isEmpty();
            if (ok)
                found.add(m);
        }
        r.add((short) found.size());
        if (found.isEmpty())
            return 801;
        for (Model.Message m : found) {
            Collections.addAll(r, m.id, m.title, m.text, m.date, m.time, m.password, m.imageUrl, m.linkUrl,
                    m.startDate, m.endDate, (int) m.userTypes);
        }
        Set<String> senderTags = new HashSet<String>();
        for (String t : mBackend.mMessages.sendTags)
            senderTags.add(t.toLowerCase(Locale.ROOT));
        senderTags.retainAll(callerGroups);
        boolean allowSend = (userTypes & mBackend.mMessages.sendUserTypes) != 0 || (userTypes == 0 && !senderTags.isEmpty());
        r.add(allowSend ? 1 : 0);
        return 801;
    }

    /** 803: stores the message for the user types and groups given, dated today without an end date. */
    private int sendPush(String schoolCode, String title, String text, long userTypes, String groups, List<Object> r) {
        Date now = new Date();
        Model.Message m = new Model.Message();
        m.schoolCode = schoolCode;
        m.title = title;
        m.text = text;
        m.date = new SimpleDateFormat("dd-MM-yyyy", Locale.UK).format(now);
        m.time = new SimpleDateFormat("HH:mm", Locale.UK).format(now);
        m.startDate = m.date;
        m.userTypes = userTypes;
        m.groups = groups;
        mBackend.storeMessage(m);
        r.add(0);
        r.add("Message " + m.id + " stored");
        return 803;
    }

    private int assistance(String schoolCode, String who, String what, String sender) {
        Model.Assistance a = new Model.Assistance();
        a.schoolCode = schoolCode;
        a.who = who;
        a.what = what;
        a.sender = sender;
        mBackend.addAssistance(a);
        return 0;
    }

    /** 855: INT result, STRING description, STRING user code (auth type 5: user is a registration code). */
    private int login(String user, String password, int authType, List<Object> r) {
        String description = null, userCode = "";
        if (authType == 5) {
            for (Model.RegistrationCode c : mBackend.mLogins.registrationCodes)
                if (c.code.equalsIgnoreCase(user.trim())) {
                    description = c.description;
                    userCode = c.userCode;
                }
        } else {
            for (Model.Login l : mBackend.mLogins.logins)
                if (l.authType == authType && l.user.equalsIgnoreCase(user.trim()) && l.password.equals(password))
                    description = l.description != null ? l.description : "";
        }
        r.add(description != null ? 1 : 0);
        r.add(description != null ? description : "");
        r.add(description != null ? userCode : "");
        return 855;
    }

    /** 870: the calendar's events as a link tree of "Calendar" rows, the date text in "icon". */
    private int calendar(String id, List<Object> r) {
        Model.Calendar cal = mBackend.mCalendars.calendars.get(id);
        Map<String, Object> tree = new LinkedHashMap<String, Object>();
        tree.put("Version", "1");
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        if (cal != null) {
            tree.put("desc", "<p>" + cal.name + "</p>");
            for (Model.CalendarEvent ev : cal.events) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                row.put("name", ev.name);
                row.put("Calendar", "true");
                row.put("icon", ev.date);
                rows.add(row);
            }
        }
        tree.put("level1", rows);
        r.add(new GsonBuilder().disableHtmlEscaping().create().toJson(tree));
        return 870;
    }

    /** 877: school code and five JNCryptor ciphertexts; stored decrypted, no reply. */
    private int registration(Wire.Event e) {
        String[] plain = new String[5];
        AES256JNCryptor cryptor = new AES256JNCryptor();
        for (int i = 0; i < 5; i++) {
            try {
                plain[i] = new String(cryptor.decryptData(e.bytes(i + 1), CRYPT_PASSWORD.toCharArray()), StandardCharsets.UTF_8);
            } catch (CryptorException ex) {
                Backend.log("877: field " + (i + 1) + " not decrypted: " + ex.getMessage());
                return 0;
            }
        }
        Model.Registration reg = new Model.Registration();
        reg.schoolCode = e.string(0);
        reg.registrationCode = plain[0];
        reg.email = plain[1];
        reg.firstName = plain[2];
        reg.lastName = plain[3];
        reg.contactNo = plain[4];
        mBackend.addRegistration(reg);
        return 0;
    }

    /** 904: {SHORT n, STRING filter, n x category} for the school, in category order. */
    private int t2Categories(String schoolCode, String ref, List<Object> r) {
        Model.T2Categories t2 = mBackend.mT2Categories;
        List<Model.T2Category> cats = new ArrayList<Model.T2Category>();
        if (schoolCode.equalsIgnoreCase(t2.schoolCode))
            cats.addAll(t2.categories);
        Collections.sort(cats, new Comparator<Model.T2Category>() {
            public int compare(Model.T2Category a, Model.T2Category b) { return a.order - b.order; }
        });
        r.add((short) cats.size());
        r.add(cats.isEmpty() ? "" : t2.filter);
        for (Model.T2Category c : cats) {
            Collections.addAll(r, c.name, c.code, (short) c.authType, c.groups != null ? c.groups : "",
                    c.filter != null ? c.filter : "", (short) (c.hasConfirmCode ? 1 : 0), (short) c.order);
        }
        Backend.log("903 ref " + ref + ": " + cats.size() + " categories");
        return 904;
    }

    /** 906: INT 1 when the password is the category's. */
    private int t2Login(String password, long code, List<Object> r) {
        boolean ok = false;
        for (Model.T2Category c : mBackend.mT2Categories.categories)
            if (c.code == code && c.password != null && c.password.equals(password))
                ok = true;
        r.add(ok ? 1 : 0);
        return 906;
    }
}
