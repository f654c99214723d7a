// Stand-in backend (for the app's server): loads the data files, runs the TCP and HTTP services, keeps what clients send.
package backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Usage: {@code java backend.Backend [dataDir [tcpPort [httpPort]]]}, defaults stubs/backend/data, 7000, 8080,
 * both bound to 127.0.0.1. Tests call {@link #startShared()} to get one running instance per JVM.
 */
public class Backend {
    public static final String DEFAULT_DATA_DIR = "stubs/backend/data";
    public static final int DEFAULT_TCP_PORT = 7000;
    public static final int DEFAULT_HTTP_PORT = 8080;

    private static Backend sShared;

    final File mDataDir;
    final int mTcpPort;
    final int mHttpPort;

    Model.Settings mSettings;
    Model.Directory mDirectory;
    Model.T2Categories mT2Categories;
    Model.Logins mLogins;
    Model.Calendars mCalendars;
    Model.Messages mMessages;
    List<Model.Household> mHouseholds;

    private final List<Model.Registration> mRegistrations = new CopyOnWriteArrayList<Model.Registration>();
    private final List<Model.Assistance> mAssistance = new CopyOnWriteArrayList<Model.Assistance>();
    private final List<Model.Message> mSentMessages = new CopyOnWriteArrayList<Model.Message>();
    private final List<Integer> mPhoneIds = new CopyOnWriteArrayList<Integer>();
    private final Set<Long> mKnownHandsets = new HashSet<Long>();
    private int mNextPhoneId;
    private long mNextMessageId;


    public Backend(File dataDir, int tcpPort, int httpPort) {
        mDataDir = dataDir;
        mTcpPort = tcpPort;
        mHttpPort = httpPort;
    }

    /** Starts the backend on the default data dir and ports once per JVM and returns that instance. */
    public static synchronized Backend startShared() throws IOException {
        if (sShared == null) {
            Backend backend = new Backend(new File(DEFAULT_DATA_DIR), DEFAULT_TCP_PORT, DEFAULT_HTTP_PORT);
            backend.start();
            sShared = backend;
        }
        return sShared;
    }

    /** Reads the data files and opens both ports. */
    public synchronized void start() throws IOException {
        mSettings = read("settings.json", Model.Settings.class);
        mDirectory = read("directory.json", Model.Directory.class);
        mT2Categories = read("t2categories.json", Model.T2Categories.class);
        mLogins = read("logins.json", Model.Logins.class);
        mCalendars = read("calendars.json", Model.Calendars.class);
        mMessages = read("messages.json", Model.Messages.class);
        mHouseholds = read("households.json", new TypeToken<List<Model.Household>>() {}.getType());
        mNextPhoneId = mSettings.firstPhoneId;
        for (Model.Message m : mMessages.messages) {
            m.schoolCode = mMessages.schoolCode;
            mNextMessageId = Math.max(mNextMessageId, m.id);
        }
        mNextMessageId++;

        new TcpService(this, mTcpPort).start();
        new HttpService(this, mHttpPort).start();
        log("listening on TCP 127.0.0.1:" + mTcpPort + " and HTTP http://127.0.0.1:" + mHttpPort + " (data "
                + mDataDir.getAbsolutePath() + ")");
    }

    public static void main(String[] args) throws Exception {
        File dataDir = new File(args.length > 0 ? args[0] : DEFAULT_DATA_DIR);
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_TCP_PORT;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_HTTP_PORT;
        new Backend(dataDir, tcpPort, httpPort).start();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- what clients sent

    /** Decrypted registrations received with event 877. */
    public List<Model.Registration> getRegistrations() { return new ArrayList<Model.Registration>(mRegistrations); }

    /** Assistance reports received with event 842. */
    public List<Model.Assistance> getAssistanceReports() { return new ArrayList<Model.Assistance>(mAssistance); }

    /** Messages stored by event 802. */
    public List<Model.Message> getSentMessages() { return new ArrayList<Model.Message>(mSentMessages); }

    /** Phone ids handed out in logon replies to handset 0. */
    public List<Integer> getPhoneIds() { return new ArrayList<Integer>(mPhoneIds); }

    // ---------------------------------------------------------------- used by the services

    void addRegistration(Model.Registration r) { mRegistrations.add(r); }

    void addAssistance(Model.Assistance a) { mAssistance.add(a); }

    /** The phone id for a logon: a new one for handset 0, else the handset id itself. */
    synchronized int phoneIdFor(long handsetId) {
        if (handsetId != 0) {
            mKnownHandsets.add(handsetId);
            return (int) handsetId;
        }
        while (mKnownHandsets.contains((long) mNextPhoneId))
            mNextPhoneId++;
        int id = mNextPhoneId++;
        mKnownHandsets.add((long) id);
        mPhoneIds.add(id);
        return id;
    }

    /** Stores a message sent by event 802 and returns it with its id. */
    synchronized Model.Message storeMessage(Model.Message m) {
        m.id = mNextMessageId++;
        mSentMessages.add(m);
        return m;
    }

    /** Seeded messages followed by the ones stored through 802. */
    List<Model.Message> allMessages() {
        List<Model.Message> all = new ArrayList<Model.Message>(mMessages.messages);
        all.addAll(mSentMessages);
        return all;
    }

    File dataFile(String relative) { return new File(mDataDir, relative); }

    private <T> T read(String name, java.lang.reflect.Type type) throws IOException {
        try (Reader in = new InputStreamReader(Files.newInputStream(dataFile(name).toPath()), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, type);
        }
    }

    static void log(String text) {
        System.out.println("backend: " + text);
    }
}
