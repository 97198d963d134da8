// Stand-in of the cloud server for running and testing the app here. It answers the operations
// ApiClient and OrangeAccountApi post to their one endpoint, from its own state: accounts, devices,
// directories with their rollups, files (bytes kept under the data folder) and shared folders. It
// also serves the links getsharedlink hands out and the company logos. Plain JDK only; it listens
// on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

public class CloudServer {

    /** An account. The client's login token ("username" in its requests) is the id in decimal. */
    public static class User {
        public final long id;
        public String email;
        public String password;
        public String firstName;
        public String lastName;
        public String language = "en";
        public boolean company;
        public String companyName = "";
        public long quota = 5L * 1024 * 1024 * 1024;
        public long remainingDays = 365;
        public boolean freemium;
        /** Names the client maps to its denied-permission bits: INSTALL_ANDROID, OFFLINE, WRITE, PRINT, SHARE_FILE. */
        public final Set<String> deniedPermissions = new LinkedHashSet<>();
        public boolean active = true;
        String activationCode;
        String recoveryCode;

        User(final long id) {
            this.id = id;
        }
    }

    public static class Device {
        public final long id;
        public final long ownerId;
        public final String identifier;
        public String name, alias, os, platform, deletionTime, stamp;
        public boolean backupMaster, syncAllowed;
        String syncedStamp;

        Device(final long id, final long ownerId, final String identifier) {
            this.id = id;
            this.ownerId = ownerId;
            this.identifier = identifier;
        }
    }

    public static class Directory {
        public final long id;
        public final long ownerId;
        public String name, lastModificationTime, deletionTime, stamp;

        Directory(final long id, final long ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }
    }

    /** Ties a directory to its parent; thruDate null while the link holds. */
    static class Rollup {
        long directoryId, parentId;
        String fromDate, thruDate;
    }

    public static class StoredFile {
        public final long id;
        public final long ownerId;
        public long parentId, versionId, size;
        public String name, modificationDate, deletionTime, stamp;

        StoredFile(final long id, final long ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }
    }

    static class Share {
        long id, ownerUserId, directoryId, sharedToUserId, deviceId;
        String alias, permissions, deletionTime, stamp, thruDate;
    }

    /** A failed operation: its reply is {"error": error}. */
    static final class Fail extends Exception {
        final Map<String, Object> error;

        Fail(final Map<String, Object> error) {
            super(String.valueOf(error.get("message")));
            this.error = error;
        }
    }

    static final String VERSION = "1.1.0.0";
    /** The text the client's services look for to close a session that is no longer valid. */
    static final String AUTH_FAILED = "Authentication falied";
    private static final String IMAGE = "(?i).*\\.(jpe?g|png|gif|bmp)$";

    private final File dataDir;
    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final Map<Long, Directory> directories = new LinkedHashMap<>();
    private final List<Rollup> rollups = new ArrayList<>();
    private final Map<Long, StoredFile> files = new LinkedHashMap<>();
    private final List<Share> shares = new ArrayList<>();
    private final Map<Long, String> mailed = new HashMap<>();
    private final Map<String, long[]> links = new HashMap<>();
    private long nextId = 1000;
    private long lastMillis;
    private PrivateKey identityKey;

    private CloudServer(final int port, final File dataDir) throws IOException {
        this.dataDir = dataDir;
        new File(dataDir, "files").mkdirs();
        new File(dataDir, "logos").mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "cloud-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/api", this::handleApi);
        http.createContext("/link/", this::handleLink);
        http.createContext("/logos/", this::handleLogo);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) keeping file bytes under dataDir. */
    public static CloudServer start(final int port, final File dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        final CloudServer server = new CloudServer(port, dataDir);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The endpoint to put in AppConfig.serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/api";
    }

    /** The logo base to put in AppConfig.logoUrl. */
    public String logoUrl() {
        return "http://127.0.0.1:" + port() + "/logos/";
    }

    // ---- API for tests ----------------------------------------------------------------------

    /** Adds an active, non-company account with its website device. */
    public synchronized User addUser(final String email, final String password, final String firstName,
            final String lastName) {
        return addUser(email, password, firstName, lastName, "");
    }

    /** Adds an active account with its website device; a non-empty company makes it a company account. */
    public synchronized User addUser(final String email, final String password, final String firstName,
            final String lastName, final String company) {
        final User u = new User(nextId++);
        u.company = !company.isEmpty();
        u.companyName = company;
        u.email = email;
        u.password = password;
        u.firstName = firstName;
        u.lastName = lastName;
        users.put(u.id, u);
        final Device web = newDevice(u, "Website", "Website", "Website", "", "Website", false, false);
        final Directory webDir = directories.get(web.id);
        newDirectory(u.id, "Belrarex-Sync", webDir.id, null);
        newDirectory(u.id, "Belrarex-Share", webDir.id, null);
        return u;
    }

    /** Adds an account that must be activated first; returns the activation code it mailed. */
    public synchronized String addInactiveUser(final String email, final String firstName, final String lastName) {
        final User u = addUser(email, null, firstName, lastName);
        u.active = false;
        u.activationCode = mail(u, "activation");
        return u.activationCode;
    }

    /** Finds an account by email or by its login token (the id in decimal). */
    public synchronized User user(final String login) {
        if (login == null) {
            return null;
        }
        for (final User u : users.values()) {
            if (login.equalsIgnoreCase(u.email) || login.equals(String.valueOf(u.id))) {
                return u;
            }
        }
        return null;
    }

    /** The last activation or recovery code "mailed" to the user, or null. */
    public synchronized String mailedCode(final String login) {
        final User u = user(login);
        return u == null ? null : mailed.get(u.id);
    }

    public synchronized Device device(final String login, final String identifier) {
        final User u = user(login);
        return u == null ? null : findDevice(u, identifier);
    }

    /** Id of a live directory by path from the account's top, e.g. "ANDROID_ID/Belrarex-Root/Camera"; 0 if none. */
    public synchronized long folderId(final String login, final String path) {
        final User u = user(login);
        if (u == null) {
            return 0;
        }
        long current = 0;
        for (final String part : path.split("/")) {
            long found = 0;
            for (final Directory d : directories.values()) {
                if (d.ownerId == u.id && d.deletionTime == null && d.name.equals(part)
                        && (current == 0 ? parentOf(d.id) == 0 : parentOf(d.id) == current)) {
                    found = d.id;
                }
            }
            if (found == 0) {
                return 0;
            }
            current = found;
        }
        return current;
    }

    public synchronized Directory directory(final long id) {
        return directories.get(id);
    }

    /** Names of the live directories directly under directoryId. */
    public synchronized List<String> folderNames(final long directoryId) {
        final List<String> names = new ArrayList<>();
        for (final long id : children(directoryId)) {
            if (directories.get(id).deletionTime == null) {
                names.add(directories.get(id).name);
            }
        }
        return names;
    }

    /** Names of the live files directly under directoryId. */
    public synchronized List<String> fileNames(final long directoryId) {
        final List<String> names = new ArrayList<>();
        for (final StoredFile f : files.values()) {
            if (f.parentId == directoryId && f.deletionTime == null) {
                names.add(f.name);
            }
        }
        return names;
    }

    public synchronized StoredFile file(final long directoryId, final String name) {
        for (final StoredFile f : files.values()) {
            if (f.parentId == directoryId && f.deletionTime == null && f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    public synchronized byte[] fileBytes(final long directoryId, final String name) throws IOException {
        final StoredFile f = file(directoryId, name);
        return f == null ? null : Files.readAllBytes(blob(f).toPath());
    }

    /** Shares a directory of owner with another account; the share shows under its Belrarex-Share. */
    public synchronized long shareFolder(final String ownerLogin, final long directoryId, final String toLogin,
            final String permissions) {
        final Share s = newShare(user(ownerLogin).id, directoryId, user(toLogin), permissions);
        link(directoryId, folderId(toLogin, "Website/Belrarex-Share"), s.stamp);
        // What the recipient now sees must be newer than its last sync.
        final Set<Long> tree = subtree(directoryId);
        for (final long id : tree) {
            directories.get(id).stamp = s.stamp;
        }
        for (final StoredFile f : files.values()) {
            if (tree.contains(f.parentId)) {
                f.stamp = s.stamp;
            }
        }
        return s.id;
    }

    /** A share of a directory to an account, shown under that account's website device. */
    private Share newShare(final long ownerId, final long directoryId, final User to, final String permissions) {
        final Share s = new Share();
        s.id = nextId++;
        s.ownerUserId = ownerId;
        s.directoryId = directoryId;
        s.sharedToUserId = to.id;
        s.deviceId = findDevice(to, "Website").id;
        s.alias = directories.get(directoryId).name;
        s.permissions = permissions;
        s.stamp = stamp();
        shares.add(s);
        return s;
    }

    /** Where a company logo is read from: GET logoUrl() + company + "/" + name serves this file. */
    public File logoFile(final String company, final String name) {
        return new File(new File(new File(dataDir, "logos"), company), name);
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private void handleApi(final HttpExchange ex) throws IOException {
        final byte[] body = ex.getRequestBody().readAllBytes();
        final Map<String, String> p = new HashMap<>();
        final String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] upload = null;
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            upload = parseMultipart(body, type, p);
        } else {
            for (final String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                } else if (!pair.isEmpty()) {
                    p.put(decode(pair), "");
                }
            }
        }
        final String op = String.valueOf(p.get("op"));
        Object reply;
        try {
            synchronized (this) {
                reply = dispatch(op, p, upload);
            }
        } catch (final Fail f) {
            reply = map("error", f.error);
        } catch (final RuntimeException e) {
            e.printStackTrace();
            reply = map("error", map("code", 500, "message", "Internal error: " + e));
        }
        System.out.println("[cloud-server] " + op + " -> "
                + (reply instanceof byte[] ? ((byte[]) reply).length + " bytes" : Json.write(reply)));
        if (reply instanceof byte[]) {
            send(ex, 200, "image/jpeg", (byte[]) reply);
        } else {
            send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleLink(final HttpExchange ex) throws IOException {
        final String[] parts = ex.getRequestURI().getPath().split("/");
        byte[] out = null;
        String contentType = "application/octet-stream";
        synchronized (this) {
            final long[] link = parts.length > 2 ? links.get(parts[2]) : null;
            final StoredFile f = link == null ? null : files.get(link[0]);
            if (f != null && f.deletionTime == null) {
                out = Files.readAllBytes(blob(f).toPath());
                if (link[1] == 3 && f.name.matches(IMAGE)) {
                    final byte[] preview = scaled(out, 1024);
                    if (preview != null) {
                        out = preview;
                        contentType = "image/jpeg";
                    }
                }
            }
        }
        if (out == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, contentType, out);
        }
    }

    private void handleLogo(final HttpExchange ex) throws IOException {
        final String rest = ex.getRequestURI().getPath().substring("/logos/".length());
        final String[] parts = rest.split("/");
        final File f = parts.length == 2 && !rest.contains("..") ? logoFile(parts[0], parts[1]) : null;
        if (f != null && f.isFile()) {
            send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(final HttpExchange ex, final int status, final String type, final byte[] out)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Text parts go into params (their values arrive URL-encoded); returns the "file" part's bytes. */
    private static byte[] parseMultipart(final byte[] body, final String type, final Map<String, String> params) {
        final Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) {
            return null;
        }
        final String delimiter = "--" + bm.group(1);
        final String all = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int start = all.indexOf(delimiter);
        while (start >= 0) {
            final int next = all.indexOf("\r\n" + delimiter, start + delimiter.length());
            if (next < 0) {
                break;
            }
            final String part = all.substring(start + delimiter.length() + 2, next);
            final int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                final String headers = part.substring(0, headerEnd);
                final String content = part.substring(headerEnd + 4);
                final Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (nm.find()) {
                    if (headers.contains("filename=")) {
                        file = content.getBytes(StandardCharsets.ISO_8859_1);
                        final Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                        if (fm.find()) {
                            params.put("file.name", decode(fm.group(1)));
                        }
                    } else {
                        params.put(nm.group(1), decode(new String(content.getBytes(StandardCharsets.ISO_8859_1),
                                StandardCharsets.UTF_8)));
                    }
                }
            }
            start = next + 2;
        }
        return file;
    }

    private static String decode(final String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- operations -------------------------------------------------------------------------

    private Object dispatch(final String op, final Map<String, String> p, final byte[] upload) throws Fail {
        switch (op) {
            case "ping": {
                final User u = auth(p);
                final Device d = findDevice(u, p.get("password"));
                final String newest = newestVisibleStamp(u);
                final boolean out = d == null || d.syncedStamp == null
                        || (newest != null && newest.compareTo(d.syncedStamp) > 0);
                return map("outofsync", String.valueOf(out), "result", map());
            }
            case "printlog":
                System.out.println("[cloud-server] client log from " + p.get("username") + ": " + p.get("info"));
                return map("result", map());
            case "loginwithdevice":
                return login(p);
            case "createuser": {
                final String email = p.get("email");
                if (email == null || email.isEmpty() || p.get("password") == null || p.get("password").isEmpty()) {
                    throw fail(101, "Email and password are required");
                }
                if (user(email) != null) {
                    throw fail(103, "User already exists");
                }
                final User u = addUser(email, p.get("password"), p.get("firstname"), p.get("lastname"));
                if (p.get("language") != null) {
                    u.language = p.get("language");
                }
                return map("result", map("id", u.id));
            }
            case "getaccountinfo": {
                final User u = auth(p);
                return map("result", map("remainingDays", u.remainingDays, "accountQuote", u.quota,
                        "remainingQuote", Math.max(0, u.quota - used(u.id)), "isFreemium", u.freemium,
                        "email", u.email, "userInfo", map("name", nz(u.firstName), "surname", nz(u.lastName),
                                "language", nz(u.language)),
                        "permissionsDenied", new ArrayList<Object>(u.deniedPermissions)));
            }
            case "setdevicesynched": {
                final User u = auth(p);
                final Device d = findDevice(u, p.get("deviceId"));
                if (d != null) {
                    d.syncedStamp = lastStamp();
                }
                return map("result", map());
            }
            case "getallsyncmetadata":
                return syncMetadata(auth(p), p);
            case "adddirectory": {
                final User u = writer(p);
                final Directory parent = visibleDirectory(u, p.get("parentId"));
                final String name = p.get("directoryName");
                if (name == null || name.isEmpty()) {
                    throw fail(101, "Folder name is required");
                }
                final Directory d = newDirectory(parent.ownerId, name, parent.id, p.get("time"));
                // A sync folder is shared by its owner to the owner: the row the client lists at its root.
                if ("true".equals(p.get("syncFolder"))) {
                    newShare(d.ownerId, d.id, users.get(d.ownerId), "rw");
                }
                return map("result", map("id", d.id, "timestamp", d.stamp, "ownerId", d.ownerId));
            }
            case "renamefolder": {
                final Directory d = visibleDirectory(writer(p), p.get("folderId"));
                d.name = required(p, "name");
                d.stamp = stamp();
                d.lastModificationTime = plain(d.stamp);
                for (final Share s : shares) {
                    if (s.directoryId == d.id && s.sharedToUserId == s.ownerUserId) {
                        s.alias = d.name;
                        s.stamp = d.stamp;
                    }
                }
                return map("result", map("timestamp", d.stamp));
            }
            case "renamefile": {
                final StoredFile f = visibleFile(writer(p), p.get("fileId"));
                f.name = required(p, "name");
                f.stamp = stamp();
                return map("result", map("timestamp", f.stamp));
            }
            case "filemarkasdeleted": {
                final StoredFile f = visibleFile(writer(p), p.get("file"));
                f.stamp = stamp();
                f.deletionTime = "true".equals(p.get("delete")) ? f.stamp : null;
                return map("result", map("timestamp", f.stamp));
            }
            case "foldermarkasdeleted": {
                final Directory d = visibleDirectory(writer(p), p.get("folder"));
                final String st = stamp();
                final String deletion = "true".equals(p.get("delete")) ? st : null;
                final Set<Long> tree = subtree(d.id);
                for (final long id : tree) {
                    directories.get(id).deletionTime = deletion;
                    directories.get(id).stamp = st;
                }
                for (final StoredFile f : files.values()) {
                    if (tree.contains(f.parentId)) {
                        f.deletionTime = deletion;
                        f.stamp = st;
                    }
                }
                for (final Share s : shares) {
                    if (tree.contains(s.directoryId) && s.sharedToUserId == s.ownerUserId) {
                        s.deletionTime = deletion;
                        s.stamp = st;
                    }
                }
                return map("result", map("timestamp", st));
            }
            case "getthumbnailbin": {
                final StoredFile f = liveFile(auth(p), p.get("fileId"));
                final int size = "4".equals(p.get("thumbSize")) ? 128 : "2".equals(p.get("thumbSize")) ? 480 : 256;
                final byte[] thumb = f.name.matches(IMAGE) ? scaled(read(f), size) : null;
                if (thumb == null) {
                    throw fail(106, "No thumbnail for this file");
                }
                return thumb;
            }
            case "getsharedlink": {
                final StoredFile f = liveFile(auth(p), p.get("fileId"));
                final String type = p.get("linkType");
                if (!"2".equals(type) && !"3".equals(type)) {
                    throw fail(101, "Unknown link type");
                }
                final String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                links.put(token, new long[] {f.id, Long.parseLong(type)});
                return map("result", map("link", "http://127.0.0.1:" + port() + "/link/" + token + "/"
                        + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20")));
            }
            case "uploadfilebin":
                return upload(writer(p), p, upload);
            case "recoverypasswordrequest": {
                final User u = account(p);
                u.recoveryCode = mail(u, "password recovery");
                return map("result", map());
            }
            case "activateuser": {
                final User u = account(p);
                if (u.activationCode == null || !u.activationCode.equals(p.get("activationcode"))) {
                    throw everilion("ActivationCodeERR", "Wrong activation code");
                }
                u.active = true;
                u.activationCode = null;
                u.password = required(p, "newpassword");
                return map("result", map());
            }
            case "recoverypasswordconfirm": {
                final User u = account(p);
                if (u.recoveryCode == null || !u.recoveryCode.equals(p.get("recoverycode"))) {
                    throw everilion("RecoveryCodeERR", "Wrong recovery code");
                }
                u.recoveryCode = null;
                u.password = required(p, "newpassword");
                return map("result", map());
            }
            case "changepassword": {
                final User u = account(p);
                if (u.password == null || !u.password.equals(p.get("currentpassword"))) {
                    throw everilion("CurrentPasswordERR", "Wrong current password");
                }
                u.password = required(p, "newpassword");
                return map("result", map());
            }
            default:
                throw fail(101, "Unknown operation " + op);
        }
    }

    private Object login(final Map<String, String> p) throws Fail {
        String email = p.get("email");
        String password = p.get("password");
        if ("panda".equalsIgnoreCase(p.get("product")) || email == null || email.isEmpty()) {
            final String[] clear = decrypt(password);
            if (clear != null) {
                email = clear[0];
                password = clear[1];
            }
        }
        final User u = user(email);
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw fail(100, "Invalid email or password");
        }
        if (!u.active) {
            throw fail(105, "User is not activated");
        }
        final String identifier = required(p, "deviceId");
        Device d = findDevice(u, identifier);
        final String name = nz(p.get("deviceName"));
        final String alias = p.get("alias") == null ? name : p.get("alias");
        final String os = nz(p.get("os"));
        final String platform = p.get("platform") == null ? "Android" : p.get("platform");
        final boolean backup = "true".equals(p.get("backupMaster"));
        final boolean sync = !"false".equals(p.get("syncAllowed"));
        if (d == null) {
            d = newDevice(u, identifier, name, alias, os, platform, backup, sync);
            newDirectory(u.id, "Belrarex-Root", d.id, null);
        } else if (!name.equals(d.name) || !alias.equals(d.alias) || !os.equals(d.os) || !platform.equals(d.platform)
                || backup != d.backupMaster || sync != d.syncAllowed) {
            d.name = name;
            d.alias = alias;
            d.os = os;
            d.platform = platform;
            d.backupMaster = backup;
            d.syncAllowed = sync;
            d.stamp = stamp();
        }
        return map("result", map("username", String.valueOf(u.id), "isCompany", u.company,
                "companyName", nz(u.companyName)));
    }

    private Object syncMetadata(final User u, final Map<String, String> p) {
        final String deviceTime = nz(p.get("devicetime"));
        final String folderTime = nz(p.get("foldertime"));
        final String fileTime = nz(p.get("filetime"));
        final String shareTime = nz(p.get("sharedfoldertime"));
        final Set<Long> visible = visibleDirectories(u);
        final List<Object> devs = new ArrayList<>();
        for (final Device d : devices.values()) {
            if (d.ownerId == u.id && d.stamp.compareTo(deviceTime) >= 0) {
                devs.add(map("id", v(d.id), "name", v(d.name), "belrarexVersion", v(VERSION),
                        "deletionTime", v(d.deletionTime), "internalLastModificationTime", v(d.stamp),
                        "ownerUserId", v(d.ownerId), "deviceIdentifier", v(d.identifier), "os", v(d.os),
                        "platform", v(d.platform), "backupMaster", v(d.backupMaster),
                        "syncAllowed", v(d.syncAllowed), "alias", v(d.alias)));
            }
        }
        final List<Object> dirs = new ArrayList<>();
        final Set<Long> sent = new HashSet<>();
        for (final long id : visible) {
            final Directory d = directories.get(id);
            if (d.stamp.compareTo(folderTime) >= 0) {
                sent.add(id);
                dirs.add(map("id", v(d.id), "name", v(d.name), "belrarexVersion", v(VERSION),
                        "deletionTime", v(d.deletionTime), "internalLastModificationTime", v(d.stamp),
                        "ownerId", v(d.ownerId), "lastModificationTime", v(d.lastModificationTime),
                        "deletionTimeIrreversible", v(null)));
            }
        }
        final List<Object> ups = new ArrayList<>();
        for (final Rollup r : rollups) {
            if (sent.contains(r.directoryId) && visible.contains(r.parentId)) {
                ups.add(map("fromDate", v(r.fromDate), "directoryId", v(r.directoryId), "parentId", v(r.parentId),
                        "thruDate", v(r.thruDate)));
            }
        }
        final List<Object> fs = new ArrayList<>();
        for (final StoredFile f : files.values()) {
            if (visible.contains(f.parentId) && f.stamp.compareTo(fileTime) >= 0) {
                fs.add(map("id", v(f.id), "name", v(f.name), "belrarexVersion", v(VERSION),
                        "deletionTime", v(f.deletionTime), "internalLastModificationTime", v(f.stamp),
                        "lastFileVersionId", v(f.versionId), "lastFileVersionModificationDate", v(f.modificationDate),
                        "lastFileVersionSize", v(f.size), "parentId", v(f.parentId), "deletionTimeIrreversible", v(null)));
            }
        }
        final List<Object> sh = new ArrayList<>();
        for (final Share s : shares) {
            if ((s.ownerUserId == u.id || s.sharedToUserId == u.id) && s.stamp.compareTo(shareTime) >= 0) {
                sh.add(map("id", v(s.id), "ownerUserId", v(s.ownerUserId), "directoryId", v(s.directoryId),
                        "alias", v(s.alias), "sharedToUserId", v(s.sharedToUserId),
                        "sharedToPermissions", v(s.permissions), "deviceId", v(s.deviceId),
                        "belrarexVersion", v(VERSION), "deletionTime", v(s.deletionTime),
                        "internalLastModificationTime", v(s.stamp), "thruDate", v(s.thruDate)));
            }
        }
        return map("result", map("syncState", 1, "syncData", map("devices", devs, "directories", dirs,
                "directoryRollups", ups, "files", fs, "sharedFolders", sh)));
    }

    private Object upload(final User u, final Map<String, String> p, final byte[] bytes) throws Fail {
        final Directory parent = visibleDirectory(u, p.get("parentId"));
        if (bytes == null) {
            throw fail(101, "No file was sent");
        }
        final String name = p.get("fileName") != null ? p.get("fileName") : p.get("file.name");
        if (name == null || name.isEmpty()) {
            throw fail(101, "File name is required");
        }
        StoredFile f = file(parent.id, name);
        final User owner = users.get(parent.ownerId);
        if (used(owner.id) - (f == null ? 0 : f.size) + bytes.length > owner.quota) {
            throw fail(118, "Quota exceeded");
        }
        if (f == null) {
            f = new StoredFile(nextId++, owner.id);
            f.parentId = parent.id;
            f.name = name;
            files.put(f.id, f);
        }
        f.versionId = nextId++;
        f.size = bytes.length;
        f.stamp = stamp();
        f.modificationDate = p.get("lastModificationTime") != null ? p.get("lastModificationTime") : plain(f.stamp);
        try {
            Files.write(blob(f).toPath(), bytes);
        } catch (final IOException e) {
            throw fail(500, "Cannot store the file: " + e);
        }
        return map("result", map("fileId", String.valueOf(f.id)));
    }

    // ---- state helpers ----------------------------------------------------------------------

    /** The account named by "username" whose "password" is its password or one of its devices' identifiers. */
    private User auth(final Map<String, String> p) throws Fail {
        final User u = user(p.get("username"));
        final String pw = p.get("password");
        if (u == null || pw == null) {
            throw fail(117, AUTH_FAILED);
        }
        boolean ok = pw.equals(u.password);
        final Device d = findDevice(u, pw);
        ok = ok || (d != null && !"Website".equalsIgnoreCase(d.platform));
        if (!ok) {
            final String[] clear = decrypt(pw);
            ok = clear != null && u == user(clear[0]) && clear[1].equals(u.password);
        }
        if (!ok) {
            throw fail(117, AUTH_FAILED);
        }
        if (!u.active) {
            throw fail(105, "User is not activated");
        }
        return u;
    }

    private User writer(final Map<String, String> p) throws Fail {
        final User u = auth(p);
        if (u.deniedPermissions.contains("WRITE")) {
            throw fail(120, "The user has no write permissions");
        }
        return u;
    }

    /** The account named by "userid" of the account ops. */
    private User account(final Map<String, String> p) throws Fail {
        final User u = user(p.get("userid"));
        if (u == null) {
            throw everilion("UserNotExistERR", "The user does not exist");
        }
        return u;
    }

    private Device findDevice(final User u, final String identifier) {
        for (final Device d : devices.values()) {
            if (d.ownerId == u.id && d.deletionTime == null && d.identifier.equals(identifier)) {
                return d;
            }
        }
        return null;
    }

    /** A device with its top directory, which has the device's id and is named by its identifier. */
    private Device newDevice(final User u, final String identifier, final String name, final String alias,
            final String os, final String platform, final boolean backup, final boolean sync) {
        final Device d = new Device(nextId++, u.id, identifier);
        d.name = name;
        d.alias = alias;
        d.os = os;
        d.platform = platform;
        d.backupMaster = backup;
        d.syncAllowed = sync;
        d.stamp = stamp();
        devices.put(d.id, d);
        final Directory top = new Directory(d.id, u.id);
        top.name = identifier;
        top.stamp = d.stamp;
        top.lastModificationTime = plain(d.stamp);
        directories.put(top.id, top);
        return d;
    }

    private Directory newDirectory(final long ownerId, final String name, final long parentId, final String time) {
        final Directory d = new Directory(nextId++, ownerId);
        d.name = name;
        d.stamp = stamp();
        d.lastModificationTime = time != null && !time.isEmpty() ? time : plain(d.stamp);
        directories.put(d.id, d);
        if (parentId != 0) {
            link(d.id, parentId, d.stamp);
        }
        return d;
    }

    private void link(final long directoryId, final long parentId, final String from) {
        final Rollup r = new Rollup();
        r.directoryId = directoryId;
        r.parentId = parentId;
        r.fromDate = plain(from);
        rollups.add(r);
    }

    /** The parent in the owner's own tree (a share link under another account is not counted). */
    private long parentOf(final long directoryId) {
        for (final Rollup r : rollups) {
            if (r.directoryId == directoryId && r.thruDate == null
                    && directories.get(r.parentId).ownerId == directories.get(directoryId).ownerId) {
                return r.parentId;
            }
        }
        return 0;
    }

    private List<Long> children(final long parentId) {
        final List<Long> ids = new ArrayList<>();
        for (final Rollup r : rollups) {
            if (r.parentId == parentId && r.thruDate == null) {
                ids.add(r.directoryId);
            }
        }
        return ids;
    }

    private Set<Long> subtree(final long id) {
        final Set<Long> set = new LinkedHashSet<>();
        final List<Long> todo = new ArrayList<>(List.of(id));
        while (!todo.isEmpty()) {
            final long next = todo.remove(todo.size() - 1);
            if (set.add(next)) {
                todo.addAll(children(next));
            }
        }
        return set;
    }

    /** The account's own directories plus the trees shared to it. */
    private Set<Long> visibleDirectories(final User u) {
        final Set<Long> set = new LinkedHashSet<>();
        for (final Directory d : directories.values()) {
            if (d.ownerId == u.id) {
                set.add(d.id);
            }
        }
        for (final Share s : shares) {
            if (s.sharedToUserId == u.id && s.thruDate == null && s.deletionTime == null) {
                set.addAll(subtree(s.directoryId));
            }
        }
        return set;
    }

    private String newestVisibleStamp(final User u) {
        String newest = null;
        final Set<Long> visible = visibleDirectories(u);
        final List<String> stamps = new ArrayList<>();
        for (final long id : visible) {
            stamps.add(directories.get(id).stamp);
        }
        for (final StoredFile f : files.values()) {
            if (visible.contains(f.parentId)) {
                stamps.add(f.stamp);
            }
        }
        for (final Device d : devices.values()) {
            if (d.ownerId == u.id) {
                stamps.add(d.stamp);
            }
        }
        for (final Share s : shares) {
            if (s.ownerUserId == u.id || s.sharedToUserId == u.id) {
                stamps.add(s.stamp);
            }
        }
        for (final String s : stamps) {
            if (newest == null || s.compareTo(newest) > 0) {
                newest = s;
            }
        }
        return newest;
    }

    private Directory visibleDirectory(final User u, final String id) throws Fail {
        final Directory d = directories.get(parseId(id));
        if (d == null || d.deletionTime != null || !visibleDirectories(u).contains(d.id)) {
            throw fail(104, "Folder not found");
        }
        return d;
    }

    private StoredFile visibleFile(final User u, final String id) throws Fail {
        final StoredFile f = files.get(parseId(id));
        if (f == null || !visibleDirectories(u).contains(f.parentId)) {
            throw fail(104, "File not found");
        }
        return f;
    }

    /** A visible file not marked deleted. */
    private StoredFile liveFile(final User u, final String id) throws Fail {
        final StoredFile f = visibleFile(u, id);
        if (f.deletionTime != null) {
            throw fail(104, "File not found");
        }
        return f;
    }

    private long used(final long ownerId) {
        long sum = 0;
        for (final StoredFile f : files.values()) {
            if (f.ownerId == ownerId && f.deletionTime == null) {
                sum += f.size;
            }
        }
        return sum;
    }

    private File blob(final StoredFile f) {
        return new File(new File(dataDir, "files"), String.valueOf(f.id));
    }

    private byte[] read(final StoredFile f) throws Fail {
        try {
            return Files.readAllBytes(blob(f).toPath());
        } catch (final IOException e) {
            throw fail(104, "File content not found");
        }
    }

    /** Makes a random code, "mails" it (prints it) and keeps it for mailedCode. */
    private String mail(final User u, final String what) {
        final String code = String.format("%06d", random.nextInt(1000000));
        mailed.put(u.id, code);
        System.out.println("[cloud-server] mail to " + u.email + ": your " + what + " code is " + code);
        return code;
    }

    /** Decrypts the encrypted-login edition's base64 "email=..;password=.." or returns null. */
    private String[] decrypt(final String base64) {
        try {
            if (identityKey == null) {
                final String pem = new String(Files.readAllBytes(new File(System.getProperty("clouddrive.identitykey",
                        "stubs/server/identity-key.pk8")).toPath()), StandardCharsets.US_ASCII);
                final String b64 = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27,
                        pem.indexOf("-----END PRIVATE KEY-----")).replaceAll("\\s", "");
                identityKey = KeyFactory.getInstance("RSA").generatePrivate(
                        new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
            }
            final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, identityKey);
            final String clear = new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
            final int sep = clear.indexOf(";password=");
            if (!clear.startsWith("email=") || sep < 0) {
                return null;
            }
            return new String[] {clear.substring(6, sep), clear.substring(sep + 10)};
        } catch (final Exception e) {
            return null;
        }
    }

    /** A JPEG no larger than max on its longer side, or null when the bytes are no image. */
    private static byte[] scaled(final byte[] source, final int max) {
        try {
            final BufferedImage in = ImageIO.read(new ByteArrayInputStream(source));
            if (in == null) {
                return null;
            }
            final double k = Math.min(1.0, (double) max / Math.max(in.getWidth(), in.getHeight()));
            final int w = Math.max(1, (int) Math.round(in.getWidth() * k));
            final int h = Math.max(1, (int) Math.round(in.getHeight() * k));
            final BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(in, 0, 0, w, h, null);
            g.dispose();
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(out, "jpg", bos);
            return bos.toByteArray();
        } catch (final IOException e) {
            return null;
        }
    }

    /** A new modification mark, later than every earlier one: UTC "yyyy-MM-dd HH:mm:ss.SSS". */
    private String stamp() {
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        return lastStamp();
    }

    private String lastStamp() {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(lastMillis));
    }

    /** A stamp without its milliseconds, for the dates the client reads as "yyyy-MM-dd HH:mm:ss". */
    private static String plain(final String stamp) {
        return stamp.substring(0, 19);
    }

    private static long parseId(final String id) {
        try {
            return Long.parseLong(id);
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    private static String required(final Map<String, String> p, final String key) throws Fail {
        final String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw fail(101, "Missing " + key);
        }
        return value;
    }

    private static String nz(final String s) {
        return s == null ? "" : s;
    }

    static Fail fail(final int code, final String message) {
        return new Fail(map("code", code, "message", message));
    }

    static Fail everilion(final String name, final String message) {
        return new Fail(map("everilioninfo", name, "message", message));
    }

    /** A field of getallsyncmetadata: {"value": .., "isNull": ..}. */
    private static Map<String, Object> v(final Object value) {
        return map("value", value, "isNull", value == null);
    }

    private static Map<String, Object> map(final Object... kv) {
        final Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Usage: server.CloudServer [port (8089)] [data folder (cloud-data)] [email:password[:company] ...] */
    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        final File data = new File(args.length > 1 ? args[1] : "cloud-data");
        final CloudServer server = start(port, data);
        for (int i = 2; i < args.length; i++) {
            final String[] account = args[i].split(":", 3);
            server.addUser(account[0], account[1], "", "", account.length > 2 ? account[2] : "");
        }
        System.out.println("Cloud server stand-in at " + server.url() + ", logos at " + server.logoUrl()
                + ", data in " + data.getAbsolutePath());
        new CountDownLatch(1).await();
    }
}
