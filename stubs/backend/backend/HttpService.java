// Stand-in backend (for the app's server): HTTP service, static files under /content/ and the family-documents REST calls.
package backend;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

class HttpService {
    static final String CONTENT = "/content/";
    static final String DOCS = "/api/rest/docs/";

    private final Backend mBackend;
    private final int mPort;
    private HttpServer mServer;

    HttpService(Backend backend, int port) {
        mBackend = backend;
        mPort = port;
    }

    void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 0);
        mServer.createContext(CONTENT, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { content(ex); }
        });
        mServer.createContext(DOCS, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { docs(ex); }
        });
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        Backend.log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        if (contentType != null)
            ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void text(HttpExchange ex, String contentType, String body) throws IOException {
        send(ex, 200, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- static files

    private static String typeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json; charset=UTF-8";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=UTF-8";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /** GET /content/<path>: the file data/content/<path>, 404 when missing. */
    private void content(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(CONTENT.length());
        File root = mBackend.dataFile("content").getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!"GET".equals(ex.getRequestMethod()))
            send(ex, 405, null, new byte[0]);
        else if (!file.toPath().startsWith(root.toPath()) || !file.isFile())
            send(ex, 404, null, new byte[0]);
        else
            send(ex, 200, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
    }

    // ---------------------------------------------------------------- REST

    /** The household of the Basic credentials "school/login/addr1:phoneid/version", or null. */
    private Model.Household household(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return null;
        String plain;
        try {
            plain = new String(Base64.getDecoder().decode(auth.substring("Basic ".length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = plain.indexOf(':');
        String[] user = plain.substring(0, colon < 0 ? plain.length() : colon).split("/", 3);
        if (colon < 0 || user.length != 3)
            return null;
        for (Model.Household h : mBackend.mHouseholds)
            if (h.school.equals(user[0]) && h.login.equalsIgnoreCase(user[1].trim()) && h.addr1.equalsIgnoreCase(user[2].trim()))
                return h;
        return null;
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static boolean sameId(HttpExchange ex, String name, long id) {
        return header(ex, name).trim().equals(String.valueOf(id));
    }

    private static String documents(Model.Household h) {
        List<Map<String, Object>> docs = new ArrayList<Map<String, Object>>();
        for (Model.Document d : h.documents) {
            Map<String, Object> doc = new LinkedHashMap<String, Object>();
            doc.put("docId", d.docId);
            doc.put("docTitle", d.docTitle);
            doc.put("docPath", d.docPath);
            doc.put("docDate", d.docDate);
            doc.put("studentName", d.studentName);
            docs.add(doc);
        }
        return new GsonBuilder().disableHtmlEscaping().create().toJson(docs);
    }

    /** /api/rest/docs/<call>; 401 when the credentials or the call's headers do not match. */
    private void docs(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath().substring(DOCS.length());
        String method = ex.getRequestMethod();
        if (!method.equals("setPasswordQuestionAnswer".equals(call) ? "PUT" : "GET")) {
            send(ex, 405, null, new byte[0]);
            return;
        }
        Model.Household h = household(ex);
        if (h == null) {
            denied(ex);
            return;
        }
        synchronized (h) {
            boolean student = sameId(ex, "householdid", h.householdId) && sameId(ex, "studentid", h.studentId);
            switch (call) {
            case "login1": {
                String status = h.password == null || h.password.isEmpty() ? "OTK" : "PWD";
                String question = h.question == null || h.question.isEmpty() ? "none" : h.question;
                text(ex, "text/plain", status + "/" + h.studentId + "/" + h.householdId + "/" + question);
                return;
            }
            case "password":
                if (student && h.password != null && !h.password.isEmpty() && h.password.equals(header(ex, "password"))) {
                    text(ex, "application/json", documents(h));
                    return;
                }
                break;
            case "setPasswordQuestionAnswer": {
                // A blank one-time key is the reset of a password already set.
                String otk = header(ex, "otk").trim();
                boolean passwordSet = h.password != null && !h.password.isEmpty();
                if (sameId(ex, "householdid", h.householdId) && (otk.isEmpty() ? passwordSet : otk.equals(h.otk))
                        && !header(ex, "password").isEmpty()) {
                    h.password = header(ex, "password");
                    h.question = header(ex, "question");
                    h.answer = header(ex, "answer");
                    text(ex, "application/json", documents(h));
                    return;
                }
                break;
            }
            case "checkAnswer":
                if (student && h.answer != null && !h.answer.isEmpty() && h.answer.trim().equalsIgnoreCase(header(ex, "answer").trim())) {
                    text(ex, "application/json", "[]");
                    return;
                }
                break;
            case "getdoc":
                if (student) {
                    for (Model.Document d : h.documents) {
                        if (sameId(ex, "docid", d.docId) && d.docPath.equals(header(ex, "docpath"))) {
                            ex.getResponseHeaders().set("Content-Disposition", d.docPath);
                            send(ex, 200, "application/pdf", Files.readAllBytes(mBackend.dataFile("docs/" + d.file).toPath()));
                            return;
                        }
                    }
                }
                break;
            default:
                send(ex, 404, null, new byte[0]);
                return;
            }
        }
        denied(ex);
    }

    /** 401 with a body: Volley's HurlStack fails on an error reply without one and loses the status. */
    private static void denied(HttpExchange ex) throws IOException {
        send(ex, 401, "text/plain; charset=UTF-8", "Unauthorized".getBytes(StandardCharsets.UTF_8));
    }
}
