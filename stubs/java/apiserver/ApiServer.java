/*
 * Stand-in for the product's account/content API server, which cannot be had here. It answers
 * exactly the calls the app's ApiCalls makes, in the shapes its callers parse, and keeps
 * everything in memory: users, their sessions, notes and bookmarks, the current data version and
 * its zip file. Book registration (a licence check) is always refused; user books answer unpaid
 * unless a test itself calls grantPremium.
 *
 * Start: java -cp <classes>:<gson.jar> apiserver.ApiServer 18089 path/to/data.zip 9
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    /** The book whose ownership the app reads as premium. */
    static final String PREMIUM_BOOK = "8B989D";

    static class Sigl {
        String tome, chapter, verse;
    }

    static class Note {
        int id;
        Sigl sigl;
        String content;
    }

    static class Bookmark {
        int id;
        Sigl sigl;
        String name;
    }

    static class User {
        String id, login, password, accessToken;
        final Map<Integer, Note> notes = new LinkedHashMap<>();
        final Map<Integer, Bookmark> bookmarks = new LinkedHashMap<>();
        final Map<String, Object> books = new TreeMap<>();
    }

    static class ApiError extends Exception {
        final int status, code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private File dataZip;
    private int dataVersion;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, User> usersByLogin = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private int nextId = 1;

    public ApiServer(int port, File dataZip, int dataVersion) throws IOException {
        this.dataZip = dataZip;
        this.dataVersion = dataVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Offers another data version, e.g. a newer one; only a test calls it, never a request. */
    public synchronized void setData(File dataZip, int dataVersion) {
        this.dataZip = dataZip;
        this.dataVersion = dataVersion;
    }

    /** Gives the user with this login the premium book; only a test calls it, never a request. */
    public synchronized boolean grantPremium(String login) {
        User user = usersByLogin.get(login);
        if (user == null) {
            return false;
        }
        Map<String, String> book = new HashMap<>();
        book.put("productCode", PREMIUM_BOOK);
        user.books.put(PREMIUM_BOOK, book);
        return true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String route = exchange.getRequestMethod() + " " + path;
            if (route.equals("GET data/file")) {
                sendFile(exchange, params);
            } else {
                send(exchange, 200, gson.toJson(answer(route, params)));
            }
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("message", e.getMessage());
            error.addProperty("code", e.code);
            JsonObject body = new JsonObject();
            body.add("error", error);
            send(exchange, e.status, body.toString());
        } finally {
            exchange.close();
        }
    }

    private synchronized Object answer(String route, Map<String, String> p) throws ApiError {
        switch (route) {
            case "POST users/register": {
                String login = need(p, "email");
                need(p, "password");
                if (usersByLogin.containsKey(login)) {
                    throw new ApiError(409, 20003, "Konto o adresie " + login + " już istnieje.");
                }
                User user = newUser(login);
                user.password = p.get("password");
                return success();
            }
            case "POST users/login": {
                User user = usersByLogin.get(need(p, "email"));
                if (user == null || user.password == null || !user.password.equals(need(p, "password"))) {
                    throw new ApiError(401, 20001, "Nieprawidłowy e-mail lub hasło.");
                }
                return session(user);
            }
            case "POST users/remind": {
                if (!usersByLogin.containsKey(need(p, "email"))) {
                    throw new ApiError(404, 20004, "Nie znaleziono konta o podanym adresie e-mail.");
                }
                return success();
            }
            case "POST users/social": {
                String login = need(p, "provider") + ":" + need(p, "provider_token");
                User user = usersByLogin.get(login);
                return session(user != null ? user : newUser(login));
            }
            case "GET notes": {
                User user = user(p);
                List<Note> notes = new ArrayList<>();
                for (Note note : user.notes.values()) {
                    if (inRequestedChapter(note.sigl, p)) {
                        notes.add(note);
                    }
                }
                return notes;
            }
            case "POST notes/save": {
                User user = user(p);
                Sigl sigl = sigl(p);
                // a note is kept per verse: saving on a verse that has one edits it
                for (Note note : user.notes.values()) {
                    if (note.sigl.tome.equals(sigl.tome) && note.sigl.chapter.equals(sigl.chapter) && note.sigl.verse.equals(sigl.verse)) {
                        note.content = need(p, "content");
                        return note;
                    }
                }
                Note note = new Note();
                note.id = nextId++;
                note.sigl = sigl;
                note.content = need(p, "content");
                user.notes.put(note.id, note);
                return note;
            }
            case "POST notes/remove": {
                User user = user(p);
                if (user.notes.remove(id(p)) == null) {
                    throw notFound();
                }
                return true;
            }
            case "GET bookmarks": {
                User user = user(p);
                List<Bookmark> bookmarks = new ArrayList<>();
                for (Bookmark bookmark : user.bookmarks.values()) {
                    if (inRequestedChapter(bookmark.sigl, p)) {
                        bookmarks.add(bookmark);
                    }
                }
                return bookmarks;
            }
            case "POST bookmarks/save": {
                User user = user(p);
                int id = p.get("id") == null ? 0 : id(p);
                Bookmark bookmark = id == 0 ? new Bookmark() : user.bookmarks.get(id);
                if (bookmark == null) {
                    throw notFound();
                }
                if (id == 0) {
                    bookmark.id = nextId++;
                    user.bookmarks.put(bookmark.id, bookmark);
                }
                bookmark.sigl = sigl(p);
                bookmark.name = p.getOrDefault("name", "");
                return bookmark;
            }
            case "POST bookmarks/remove": {
                User user = user(p);
                if (user.bookmarks.remove(id(p)) == null) {
                    throw notFound();
                }
                return true;
            }
            case "GET data/version": {
                user(p);
                Map<String, Object> version = new LinkedHashMap<>();
                version.put("version", dataVersion);
                version.put("size", dataZip.length());
                return version;
            }
            case "GET books": {
                User user = user(p);
                Map<String, Object> books = new HashMap<>();
                books.put("books", user.books);
                Map<String, Object> answer = new HashMap<>();
                answer.put(user.id, books);
                return answer;
            }
            case "POST books/register": {
                user(p);
                need(p, "code");
                // a licence check: this stand-in owns no valid codes, so every code is refused
                throw new ApiError(403, 20006, "Kod aktywacyjny jest nieprawidłowy.");
            }
            default:
                throw new ApiError(404, 20007, "Nieznane zapytanie: " + route);
        }
    }

    /** Whether the place is in the request's book and chapter, or the request names none. */
    private static boolean inRequestedChapter(Sigl sigl, Map<String, String> p) {
        return p.get("tome") == null || p.get("chapter") == null
                || sigl.tome.equals(p.get("tome")) && sigl.chapter.equals(p.get("chapter"));
    }

    private void sendFile(HttpExchange exchange, Map<String, String> p) throws ApiError, IOException {
        File dataZip;
        synchronized (this) {
            user(p);
            dataZip = this.dataZip;
            if (p.get("version") != null && !p.get("version").equals(String.valueOf(dataVersion))) {
                throw new ApiError(404, 20008, "Wersja danych " + p.get("version") + " nie jest dostępna.");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, dataZip.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(dataZip.toPath(), out);
        }
    }

    private User newUser(String login) {
        User user = new User();
        user.id = String.valueOf(nextId++);
        user.login = login;
        usersByLogin.put(login, user);
        return user;
    }

    /** Opens a new session: each login gets its own token. */
    private Map<String, String> session(User user) {
        String token = UUID.randomUUID().toString();
        user.accessToken = UUID.randomUUID().toString();
        usersByToken.put(token, user);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("user_id", user.id);
        answer.put("token", token);
        answer.put("accessToken", user.accessToken);
        return answer;
    }

    /** The user the request's token belongs to; a user_id sent with it must be that user's. */
    private User user(Map<String, String> p) throws ApiError {
        User user = p.get("token") == null ? null : usersByToken.get(p.get("token"));
        if (user == null || p.get("user_id") != null && !p.get("user_id").equals(user.id)) {
            throw new ApiError(401, 20002, "Sesja wygasła. Zaloguj się ponownie.");
        }
        return user;
    }

    private Sigl sigl(Map<String, String> p) throws ApiError {
        Sigl sigl = new Sigl();
        sigl.tome = need(p, "tome");
        sigl.chapter = need(p, "chapter");
        sigl.verse = need(p, "verse");
        return sigl;
    }

    private int id(Map<String, String> p) throws ApiError {
        try {
            return Integer.parseInt(need(p, "id"));
        } catch (NumberFormatException e) {
            throw new ApiError(400, 20000, "Nieprawidłowy identyfikator: " + p.get("id"));
        }
    }

    private static String need(Map<String, String> p, String name) throws ApiError {
        if (p.get(name) == null) {
            throw new ApiError(400, 20000, "Brak parametru: " + name);
        }
        return p.get(name);
    }

    private static ApiError notFound() {
        return new ApiError(404, 20005, "Nie znaleziono wpisu.");
    }

    private static Map<String, Boolean> success() {
        Map<String, Boolean> answer = new HashMap<>();
        answer.put("success", true);
        return answer;
    }

    /** Query and form-encoded body parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: ApiServer <port> <data.zip> <data version>");
            System.exit(2);
        }
        new ApiServer(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2])).start();
        System.out.println("ApiServer listening on http://127.0.0.1:" + args[0] + "/");
    }
}
