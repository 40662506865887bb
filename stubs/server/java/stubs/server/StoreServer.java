// Stand-in for the store server, which cannot be had here. It answers the app's form posts to
// /MobileRequest.ashx, serves cover images, EPUB files (with Range) and the update file, the store's
// home, category, search and book pages (linked to each other and, by the app's deep links, to the
// checkout), and the sign-in, create-account and checkout pages, all from the catalogue in stubs/server/catalogue.xml.
// It keeps accounts, libraries and bookmarks while it runs. Purchases answer unpaid: a paid book
// is in nobody's library and downloads only its sample until a test calls markBought.
package stubs.server;

import com.mirivio.samsung.android.data.BookStorage;
import com.mirivio.samsung.android.web.DeepLinkHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.server.Catalogue.Book;
import stubs.server.Catalogue.Tab;

public final class StoreServer {

    static final class Account {
        final String id = UUID.randomUUID().toString();
        final boolean anonymous;
        String email, password;
        final Set<String> library = new LinkedHashSet<>(), bought = new LinkedHashSet<>();
        /** Book id to {EpubContentSource, Anchor, DateBookmarked}. */
        final Map<String, String[]> bookmarks = new HashMap<>();
        Account(boolean anonymous) { this.anonymous = anonymous; }
    }

    /** A user key: the account and the device it was issued to. */
    static final class Session {
        final Account account;
        final String deviceId, key = UUID.randomUUID().toString();
        Session(Account account, String deviceId) { this.account = account; this.deviceId = deviceId; }
    }

    private final Catalogue catalogue;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> anonymousByDevice = new HashMap<>();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    /** Full-book download token to {account id, book id}. */
    private final Map<String, String[]> downloads = new HashMap<>();
    private final Map<String, Account> accountsById = new HashMap<>();
    private byte[] updateFile;
    private HttpServer http;
    private ExecutorService executor;

    /** A server for the catalogue at stubs/server/catalogue.xml under the working directory. */
    public StoreServer() throws Exception {
        this(new File("stubs/server/catalogue.xml"));
    }

    public StoreServer(File catalogueFile) throws Exception {
        catalogue = new Catalogue(catalogueFile);
    }

    /** Binds 127.0.0.1 on a free port and starts answering. */
    public synchronized StoreServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "127.0.0.1:port", the value for the app's manual-server setting. */
    public String getHostAndPort() {
        return "127.0.0.1:" + getPort();
    }

    public String getBaseUrl() {
        return "http://" + getHostAndPort();
    }

    /** A test's own purchase: the book is bought by the user and put in the user's library. */
    public synchronized void markBought(String userId, String bookId) {
        Account account = accountsById.get(userId);
        if (account == null || !catalogue.books.containsKey(bookId)) {
            throw new IllegalArgumentException("No such user or book: " + userId + ", " + bookId);
        }
        account.bought.add(bookId);
        account.library.add(bookId);
    }

    public static void main(String[] args) throws Exception {
        StoreServer server = args.length > 0 ? new StoreServer(new File(args[0])) : new StoreServer();
        server.start();
        System.out.println("Store server at " + server.getBaseUrl()
                + " (set the app's manual server to " + server.getHostAndPort() + ")");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if (path.equals("/MobileRequest.ashx") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 200, "text/xml; charset=utf-8", mobileRequest(form).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/images")) {
                image(ex, query);
            } else if (path.startsWith("/books/")) {
                book(ex, path.substring("/books/".length()), query);
            } else if (path.equals("/update.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", updateFile());
            } else if (path.startsWith("/store/") || path.equals("/eula.html")) {
                if (ex.getRequestMethod().equals("POST")) {
                    query.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                page(ex, path, query);
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                result.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private void image(HttpExchange ex, Map<String, String> query) throws IOException {
        // ImageID is a book's image id (its content id here); ContentID names the book directly.
        String id = query.containsKey("ImageID") ? query.get("ImageID") : query.get("ContentID");
        Book b = id == null ? null : catalogue.books.get(id);
        if (b == null) {
            send(ex, 404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
        } else {
            String type = String.valueOf(query.get("Type")).toLowerCase();
            send(ex, 200, "image/png", catalogue.cover(b, type.contains("cover")));
        }
    }

    /** /books/<id>/sample.epub for anyone; /books/<id>/full.epub?t=<token> for an entitled user. */
    private void book(HttpExchange ex, String rest, Map<String, String> query) throws IOException {
        String[] parts = rest.split("/");
        Book b = catalogue.books.get(parts[0]);
        byte[] file = null;
        if (b != null && parts.length == 2 && parts[1].equals("sample.epub")) {
            file = b.sampleEpub;
        } else if (b != null && parts.length == 2 && parts[1].equals("full.epub")) {
            synchronized (this) {
                String[] grant = downloads.get(query.get("t"));
                if (grant != null && grant[1].equals(b.id) && entitled(accountsById.get(grant[0]), b)) {
                    file = b.fullEpub;
                }
            }
            if (file == null) {
                send(ex, 403, "text/plain", "Not bought".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if (file == null) {
            send(ex, 404, "text/plain", "No such book".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(ex, 200, "application/epub+zip", file);
            return;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        long start = m.matches() ? Long.parseLong(m.group(1)) : file.length;
        long end = m.matches() && !m.group(2).isEmpty() ? Math.min(Long.parseLong(m.group(2)), file.length - 1) : file.length - 1;
        if (start >= file.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        send(ex, 206, "application/epub+zip", java.util.Arrays.copyOfRange(file, (int) start, (int) end + 1));
    }

    /** A small zip that stands for the newest app package. */
    private synchronized byte[] updateFile() throws IOException {
        if (updateFile == null) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(catalogue.latestVersion.getBytes(StandardCharsets.UTF_8));
            }
            updateFile = bytes.toByteArray();
        }
        return updateFile;
    }

    // ---- mobile requests ----

    private static final String NS = " xmlns=\"http://mirivio.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

    /** A request refused with one of the codes of the app's response.ErrorCode. */
    static final class StoreError extends Exception {
        final int code;
        StoreError(int code, String message) { super(message); this.code = code; }
    }

    synchronized String mobileRequest(Map<String, String> form) {
        String type = String.valueOf(form.get("MobileRequestType"));
        String root = type.replace("Request", "Response");
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + NS + ">");
        try {
            String data = form.get("MobileRequestData");
            if (data == null || data.trim().isEmpty()) {
                throw new StoreError(44, "Empty request body");
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
            if (!type.equals(doc.getDocumentElement().getLocalName())) {
                throw new StoreError(40, "Request type " + type + " does not match its body " + doc.getDocumentElement().getLocalName());
            }
            switch (type) {
                case "AnonymousAuthenticationRequest": anonymousAuthentication(doc, out); break;
                case "ConfigurationRequest": configuration(doc, out); break;
                case "TabRequest": tab(doc, session(doc), out); break;
                case "SearchRequest": search(doc, session(doc), out); break;
                case "KEpubRequest": kepub(doc, session(doc), out); break;
                case "BookmarkRequest": bookmark(doc, session(doc)); break;
                case "KEpubBookmarkRequest": kepubBookmark(doc, session(doc)); break;
                default: throw new StoreError(40, "Unknown request type " + type);
            }
        } catch (StoreError e) {
            out.append(error(e.code, e.getMessage()));
        } catch (Exception e) {
            out.append(error(999, String.valueOf(e)));
        }
        return out.append("</").append(root).append(">").toString();
    }

    private static String error(int code, String message) {
        return "<Error><ErrorMessage>" + code + "</ErrorMessage><ErrorData TypeID=\"0\">"
                + Catalogue.xml(message) + "</ErrorData></Error>";
    }

    private static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    private static String text(Document doc, String name) {
        return text(doc.getDocumentElement(), name);
    }

    private static int number(Document doc, String name) throws StoreError {
        try {
            return Integer.parseInt(text(doc, name));
        } catch (RuntimeException e) {
            throw new StoreError(45, "Bad " + name);
        }
    }

    private Session session(Document doc) throws StoreError {
        Session s = sessions.get(text(doc, "UserKey"));
        if (s == null || !s.account.id.equals(text(doc, "UserID"))) {
            throw new StoreError(21, "Unknown user key");
        }
        return s;
    }

    private void anonymousAuthentication(Document doc, StringBuilder out) throws StoreError {
        String device = text(doc, "DeviceID");
        if (device == null || device.isEmpty() || device.startsWith("@")) {
            throw new StoreError(5, "Bad device id");
        }
        Session s = anonymousByDevice.get(device);
        if (s == null) {
            s = newSession(new Account(true), device);
            anonymousByDevice.put(device, s);
        }
        out.append("<User><UserID>").append(s.account.id).append("</UserID><UserKey>").append(s.key).append("</UserKey></User>");
    }

    private Session newSession(Account account, String device) {
        Session s = new Session(account, device);
        sessions.put(s.key, s);
        accountsById.put(account.id, account);
        return s;
    }

    private void configuration(Document doc, StringBuilder out) {
        String base = getBaseUrl();
        String[][] params = {
            {"ImageHandlerURL", base + "/images"}, {"WebstoreURL", base + "/store"},
            {"WebstoreProxyURL", base + "/store"}, {"PurchaseURL", base + "/store/checkout.html"},
            {"EulaURL", base + "/eula.html"}, {"RegistrationPageURL", base + "/store/create.html"},
            {"PasswordRetrievalURL", base + "/store/password.html"}, {"ThankYouURL", base + "/store/home.html"},
            {"WebsiteURL", base + "/store/home.html"}, {"ContactUsURL", base + "/store/home.html"},
            {"Version", catalogue.latestVersion}};
        out.append("<Parameters>");
        for (String[] p : params) {
            out.append("<Parameter Key=\"").append(p[0]).append("\" Value=\"").append(Catalogue.xml(p[1])).append("\"/>");
        }
        // 1 = supported, 2 = an update is recommended, 3 = an update is required.
        String version = String.valueOf(text(doc, "ApplicationVersion"));
        int status = compareVersions(version, catalogue.minimumVersion) < 0 ? 3
                : compareVersions(version, catalogue.latestVersion) < 0 ? 2 : 1;
        out.append("</Parameters><HasBillingInfo>false</HasBillingInfo><Currency>").append(catalogue.currency)
                .append("</Currency><ApplicationSupportStatus>").append(status).append("</ApplicationSupportStatus>");
        if (status != 1) {
            out.append("<UpdateURL>").append(base).append("/update.apk</UpdateURL>");
        }
        out.append("<Tab TabID=\"root\">");
        for (Tab t : catalogue.tabs) {
            appendTree(out, t);
        }
        out.append("</Tab>");
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseLeadingInt(x[i]) : 0, q = i < y.length ? parseLeadingInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parseLeadingInt(String s) {
        String digits = s.replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static void openTab(StringBuilder out, Tab t) {
        out.append("<Tab TabID=\"").append(Catalogue.xml(t.id)).append("\"><DisplayTitle>").append(Catalogue.xml(t.title))
                .append("</DisplayTitle>");
    }

    private static void appendTree(StringBuilder out, Tab t) {
        openTab(out, t);
        for (Tab c : t.children) {
            appendTree(out, c);
        }
        out.append("</Tab>");
    }

    private void tab(Document doc, Session s, StringBuilder out) throws StoreError {
        String id = String.valueOf(text(doc, "TabID"));
        int perPage = number(doc, "ItemsPerPage"), page = number(doc, "PageNumber");
        if (perPage < 1 || page < 1) {
            throw new StoreError(45, "Bad paging");
        }
        Tab tab = catalogue.tabsById.get(id);
        if (tab == null) {
            throw new StoreError(80, "No tab " + id);
        }
        openTab(out, tab);
        if (!tab.children.isEmpty()) {
            // A tab of tabs lists its child tabs with how many books each holds.
            out.append("<TotalResults>").append(tab.children.size()).append("</TotalResults>");
            for (Tab c : tab.children) {
                openTab(out, c);
                out.append("<TotalResults>").append(catalogue.booksIn(c.id).size()).append("</TotalResults>");
                // a category of categories nests its own tree, which the app opens in place
                for (Tab g : c.children) {
                    appendTree(out, g);
                }
                out.append("</Tab>");
            }
        } else {
            List<Book> books = new ArrayList<>();
            if (id.equals(BookStorage.RESERVED_ID_ONE)) {
                // the library tab: the account's own books
                for (String bookId : s.account.library) {
                    books.add(catalogue.books.get(bookId));
                }
            } else {
                books = catalogue.booksIn(id);
            }
            appendPage(out, books, page, perPage, s);
        }
        out.append("</Tab>");
    }

    private void appendPage(StringBuilder out, List<Book> books, int page, int perPage, Session s) {
        out.append("<TotalResults>").append(books.size()).append("</TotalResults><Contents>");
        for (int i = (page - 1) * perPage; i < Math.min(books.size(), page * perPage); i++) {
            Book b = books.get(i);
            out.append("<MobileContent xsi:type=\"MobileBook\" ContentID=\"").append(b.id).append("\">")
                    .append("<Image ID=\"").append(b.id).append("\"/>");
            appendDetails(out, b, s.account);
            String[] mark = s.account.bookmarks.get(b.id);
            if (mark != null) {
                appendBookmark(out, mark);
            }
            appendEpubs(out, b, s.account);
            out.append("</MobileContent>");
        }
        out.append("</Contents>");
    }

    private static void appendBookmark(StringBuilder out, String[] mark) {
        out.append("<IsBookmarked>true</IsBookmarked><EpubContentSource>").append(Catalogue.xml(mark[0]))
                .append("</EpubContentSource><Anchor>").append(Catalogue.xml(mark[1])).append("</Anchor><DateLastRead>")
                .append(Catalogue.xml(mark[2])).append("</DateLastRead>");
    }

    private void appendDetails(StringBuilder out, Book b, Account a) {
        // Monetization: 0 not monetized (free), 2 purchased, 4 not purchased. Accessibility: 0 none, 2 fee.
        int monetization = b.isFree() ? 0 : a.bought.contains(b.id) ? 2 : 4;
        // LastModified: when the account last moved its reading position in the book, else the catalogue's date
        String[] mark = a.bookmarks.get(b.id);
        out.append("<Title>").append(Catalogue.xml(b.title)).append("</Title><Attribution>").append(Catalogue.xml(b.author))
                .append("</Attribution><Publisher>").append(Catalogue.xml(b.publisher)).append("</Publisher><Description>")
                .append(Catalogue.xml(b.description)).append("</Description><LastModified>").append(mark == null ? b.modified : Catalogue.xml(mark[2]))
                .append("</LastModified><AverageRating>").append(b.rating).append("</AverageRating><Monetization>")
                .append(monetization).append("</Monetization><Accessibility>").append(b.isFree() ? 0 : 2)
                .append("</Accessibility><CurrencyCode>").append(catalogue.currency).append("</CurrencyCode><PriceBeforeTax>")
                .append(b.price).append("</PriceBeforeTax>");
    }

    private boolean entitled(Account a, Book b) {
        return a != null && (b.isFree() || a.bought.contains(b.id));
    }

    /** EpubType 3 is the sample, 1 the full book (only for a user who may have it). */
    private void appendEpubs(StringBuilder out, Book b, Account a) {
        String base = getBaseUrl() + "/books/" + b.id;
        out.append("<EpubList><EpubInfo><EpubType>3</EpubType><EpubSize>").append(b.sampleEpub.length)
                .append("</EpubSize><DownloadURL>").append(base).append("/sample.epub</DownloadURL></EpubInfo>");
        if (entitled(a, b)) {
            String token = null;
            for (Map.Entry<String, String[]> e : downloads.entrySet()) {
                if (e.getValue()[0].equals(a.id) && e.getValue()[1].equals(b.id)) {
                    token = e.getKey();
                }
            }
            if (token == null) {
                token = UUID.randomUUID().toString();
                downloads.put(token, new String[] {a.id, b.id});
            }
            out.append("<EpubInfo><EpubType>1</EpubType><EpubSize>").append(b.fullEpub.length)
                    .append("</EpubSize><DownloadURL>").append(base).append("/full.epub?t=").append(token)
                    .append("</DownloadURL></EpubInfo>");
        }
        out.append("</EpubList>");
    }

    private void search(Document doc, Session s, StringBuilder out) throws StoreError {
        int perPage = number(doc, "ItemsPerPage"), page = number(doc, "PageNumber");
        if (perPage < 1 || page < 1) {
            throw new StoreError(45, "Bad paging");
        }
        appendPage(out, catalogue.search(String.valueOf(text(doc, "Query"))), page, perPage, s);
    }

    private void kepub(Document doc, Session s, StringBuilder out) throws Exception {
        Book b = catalogue.books.get(text(doc, "ContentID"));
        if (b == null) {
            throw new StoreError(43, "No book " + text(doc, "ContentID"));
        }
        out.append("<ImageID>").append(b.id).append("</ImageID>");
        appendDetails(out, b, s.account);
        String[] mark = s.account.bookmarks.get(b.id);
        if (mark != null) {
            out.append("<Bookmark>");
            appendBookmark(out, mark);
            out.append("</Bookmark>");
        }
        appendEpubs(out, b, s.account);
        // Keys for the encrypted files of the full book, wrapped for the user's device.
        if (entitled(s.account, b)) {
            for (String path : b.encryptedPaths) {
                out.append("<EpubContentKey><ContentPath>").append(path).append("</ContentPath><Key>")
                        .append(Catalogue.wrapKey(b, s.deviceId, s.key)).append("</Key></EpubContentKey>");
            }
        }
    }

    /** Adds a book to the library (a paid book only once bought) or, with Delete true, removes it. */
    private void bookmark(Document doc, Session s) throws StoreError {
        NodeList marks = doc.getElementsByTagNameNS("*", "Bookmark");
        for (int i = 0; i < marks.getLength(); i++) {
            Element mark = (Element) marks.item(i);
            Book b = catalogue.books.get(text(mark, "ContentID"));
            if (b == null) {
                throw new StoreError(43, "No book " + text(mark, "ContentID"));
            }
            if (Boolean.parseBoolean(text(mark, "Delete"))) {
                s.account.library.remove(b.id);
            } else if (entitled(s.account, b)) {
                s.account.library.add(b.id);
            }
        }
    }

    /** Keeps each book's reading position. */
    private void kepubBookmark(Document doc, Session s) throws StoreError {
        NodeList marks = doc.getElementsByTagNameNS("*", "KEpubBookmark");
        for (int i = 0; i < marks.getLength(); i++) {
            Element mark = (Element) marks.item(i);
            Book b = catalogue.books.get(text(mark, "ContentID"));
            if (b == null) {
                throw new StoreError(43, "No book " + text(mark, "ContentID"));
            }
            s.account.bookmarks.put(b.id, new String[] {
                text(mark, "EpubContentSource"), text(mark, "Anchor"), text(mark, "DateBookmarked")});
        }
    }

    // ---- web pages ----

    private void page(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String body;
        String name = path.substring(path.lastIndexOf('/') + 1);
        synchronized (this) {
            switch (name) {
                case "login.html":
                case "create.html": {
                    boolean create = name.equals("create.html");
                    String device = q.getOrDefault("pwsdid", ""), email = q.getOrDefault("email", "").trim();
                    String password = q.getOrDefault("password", ""), message = "";
                    if (ex.getRequestMethod().equals("POST")) {
                        Account a = accountsByEmail.get(email.toLowerCase());
                        if (device.isEmpty()) {
                            message = "The app did not name this device.";
                        } else if (!email.contains("@") || password.isEmpty()) {
                            message = "Enter an e-mail address and a password.";
                        } else if (create && a != null) {
                            message = "That e-mail address is already in use.";
                        } else if (!create && (a == null || !a.password.equals(password))) {
                            message = "The e-mail address or password is wrong.";
                        } else {
                            if (create) {
                                a = new Account(false);
                                a.email = email;
                                a.password = password;
                                accountsByEmail.put(email.toLowerCase(), a);
                            }
                            Session s = newSession(a, device);
                            redirect(ex, deepLink(create ? DeepLinkHandler.ACTION_CREATED : DeepLinkHandler.ACTION_AUTHENTICATED,
                                    "userId", a.id, "userKey", s.key, "email", a.email, "currency", catalogue.currency));
                            return;
                        }
                    }
                    body = "<h1>" + (create ? "Create an account" : "Sign in") + "</h1><p>" + Catalogue.xml(message) + "</p>"
                            + "<form method=\"post\"><input type=\"hidden\" name=\"pwsdid\" value=\"" + Catalogue.xml(device) + "\"/>"
                            + "<p>E-mail <input name=\"email\" value=\"" + Catalogue.xml(email) + "\"/></p>"
                            + "<p>Password <input name=\"password\" type=\"password\"/></p>"
                            + "<p><input type=\"submit\" value=\"" + (create ? "Create account" : "Sign in") + "\"/></p></form>";
                    break;
                }
                case "checkout.html": {
                    Session s = sessions.get(q.get("wsukey"));
                    Book b = catalogue.books.get(q.get("id"));
                    if (s == null || b == null || s.account.anonymous) {
                        body = "<h1>Checkout</h1><p>Sign in and choose a book first.</p>";
                    } else if (entitled(s.account, b)) {
                        s.account.library.add(b.id);
                        redirect(ex, deepLink(DeepLinkHandler.ACTION_PURCHASED, "contentID", b.id,
                                "returnUrl", deepLink(DeepLinkHandler.ACTION_LIBRARY_SYNC)));
                        return;
                    } else {
                        body = "<h1>" + Catalogue.xml(b.title) + "</h1><p>" + b.price + " " + catalogue.currency
                                + "</p><p>This store takes no payment, so the book is not bought.</p>";
                    }
                    break;
                }
                case "eula.html":
                    body = "<h1>Terms of use</h1><p>" + Catalogue.xml(catalogue.eula) + "</p>";
                    break;
                case "password.html":
                    body = "<h1>Password</h1><p>Passwords cannot be reset here; create a new account.</p>";
                    break;
                case "home.html":
                case "category.html":
                case "search.html": {
                    List<Book> books = name.equals("home.html") ? new ArrayList<>(catalogue.books.values())
                            : name.equals("category.html") ? catalogue.booksIn(q.getOrDefault("id", ""))
                            : catalogue.search(q.getOrDefault("q", ""));
                    StringBuilder list = new StringBuilder();
                    if (name.equals("home.html")) {
                        list.append("<h1>Categories</h1><ul>");
                        for (Tab t : catalogue.tabsById.values()) {
                            if (!catalogue.booksIn(t.id).isEmpty()) {
                                list.append("<li><a href=\"category.html?id=").append(Catalogue.xml(t.id))
                                        .append("\">").append(Catalogue.xml(t.title)).append("</a></li>");
                            }
                        }
                        list.append("</ul>");
                    }
                    list.append("<h1>Books</h1><ul>");
                    for (Book b : books) {
                        list.append("<li><a href=\"book.html?id=").append(Catalogue.xml(b.id))
                                .append("\">").append(Catalogue.xml(b.title)).append("</a>, ").append(Catalogue.xml(b.author))
                                .append(": ").append(b.isFree() ? "free" : b.price + " " + catalogue.currency).append("</li>");
                    }
                    body = list.append("</ul>").toString();
                    break;
                }
                case "book.html": {
                    // the app takes the purchase request, adds the user's key and opens the checkout, which answers
                    Book b = catalogue.books.get(q.get("id"));
                    if (b == null) {
                        send(ex, 404, "text/plain", "No such book".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    String purchase = deepLink(DeepLinkHandler.ACTION_PURCHASE_REQUEST, "contentID", b.id, "purchaseUrl",
                            getBaseUrl() + "/store/checkout.html?id=" + b.id);
                    body = "<h1>" + Catalogue.xml(b.title) + "</h1><p>" + Catalogue.xml(b.author) + "</p><p>"
                            + Catalogue.xml(b.description) + "</p><p><a href=\"" + Catalogue.xml(purchase) + "\">"
                            + (b.isFree() ? "Get it free" : "Buy for " + b.price + " " + catalogue.currency) + "</a></p>";
                    break;
                }
                default:
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
        }
        send(ex, 200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", new byte[0]);
    }

    /** A link into the app, in the scheme and with the actions web.DeepLinkHandler reads. */
    private static String deepLink(String action, String... params) {
        StringBuilder link = new StringBuilder(DeepLinkHandler.SCHEME_KOBO + "://" + action);
        for (int i = 0; i < params.length; i += 2) {
            link.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return link.toString();
    }
}
