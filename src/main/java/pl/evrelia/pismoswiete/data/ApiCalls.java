/*
 * Each public call names an HTTP method, a path under api_url and name/value pairs, and hands them
 * to request. request builds the URL and the URL-encoded form on the calling thread, then runs the
 * exchange on AsyncTask's thread pool. open sends the form as the query for GET and as the body
 * otherwise. request reads the whole answer, using the error stream for codes of 400 and above,
 * and onPostExecute passes that text to the listener. downloadVersionFile works the same way but
 * streams to a cache file with progress, and keeps its task in the static downloads list that
 * cancelDownloads walks.
 */
package pl.evrelia.pismoswiete.data;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.pismoswiete.standard.R;

/**
 * Calls to the account and content API whose address is the api_url setting. Answers reach the
 * listeners on the main thread as the server's JSON text; a call that reaches no server answers
 * with an error object of the server's shape ({"error": {"message", "code": 0}}).
 * Calls for the logged-in user carry its user_id and token.
 */
public class ApiCalls {

    /**
     * Called from onPostExecute, so on the main thread; the text is the raw JSON body, or null
     * when even the error object could not be built.
     */
    public interface ResponseListener {
        void onResult(String response);
    }

    /**
     * Both callbacks run on the main thread, fed by publishProgress and onPostExecute of the
     * download task.
     */
    public interface DownloadListener {
        void onProgress(int current, int total);

        void onComplete(File file, String error);
    }

    /**
     * Running download tasks, so cancelDownloads can reach them; each task removes itself in
     * onPostExecute or onCancelled.
     */
    private static final List<AsyncTask<Void, Integer, String>> downloads = new ArrayList<>();

    public static void loginUser(Context context, String email, String password, ResponseListener listener) {
        // The login calls pass false for withUser, so no user_id or token is added to the form.
        request(context, "POST", "users/login", false, listener, "email", email, "password", password);
    }

    public static void registerUser(Context context, String email, String password, ResponseListener listener) {
        request(context, "POST", "users/register", false, listener, "email", email, "password", password);
    }

    public static void recoverPassword(Context context, String email, ResponseListener listener) {
        request(context, "POST", "users/remind", false, listener, "email", email);
    }

    public static void loginWithSocial(Context context, String provider, String token, ResponseListener listener) {
        request(context, "POST", "users/social", false, listener, "provider", provider, "provider_token", token);
    }

    /** Notes of one book and chapter, or all notes when either is null. */
    public static void listNotes(Context context, String tome, String chapter, ResponseListener listener) {
        // Null values are dropped from the form, so with both null the query holds only user_id
        // and token.
        request(context, "GET", "notes", true, listener, "tome", tome, "chapter", chapter);
    }

    public static void saveNote(Context context, String tome, String chapter, String verse, String content, ResponseListener listener) {
        request(context, "POST", "notes/save", true, listener, "tome", tome, "chapter", chapter, "verse", verse, "content", content);
    }

    public static void removeNote(Context context, int id, ResponseListener listener) {
        // The int id is sent as its decimal text.
        request(context, "POST", "notes/remove", true, listener, "id", "" + id);
    }

    /** Bookmarks of one book and chapter, or all bookmarks when either is null. */
    public static void listBookmarks(Context context, String tome, String chapter, ResponseListener listener) {
        request(context, "GET", "bookmarks", true, listener, "tome", tome, "chapter", chapter);
    }

    /** Id "0" adds a bookmark, any other id edits that one. */
    public static void saveBookmark(Context context, String id, String tome, String chapter, String verse, String name, ResponseListener listener) {
        request(context, "POST", "bookmarks/save", true, listener, "id", id, "tome", tome, "chapter", chapter, "verse", verse, "name", name);
    }

    public static void removeBookmark(Context context, int id, ResponseListener listener) {
        request(context, "POST", "bookmarks/remove", true, listener, "id", "" + id);
    }

    public static void fetchCurrentVersion(Context context, ResponseListener listener) {
        // No extra pairs, so the GET query is just user_id and token.
        request(context, "GET", "data/version", true, listener);
    }

    public static void fetchUserBooks(Context context, ResponseListener listener) {
        request(context, "GET", "books", true, listener);
    }

    public static void registerBook(Context context, String code, ResponseListener listener) {
        request(context, "POST", "books/register", true, listener, "code", code);
    }

    /**
     * Streams the data file of this version into the cache directory. Progress counts bytes of the
     * Content-Length (total -1 when the server sends none). onComplete gets the file, or null and
     * the error text; a cancelled download calls neither.
     */
    public static void downloadVersionFile(Context context, int version, final DownloadListener listener) {
        // The query carries version, user_id and token: version 5 gives
        // "data/file?version=5&user_id=…&token=…" after the api_url prefix.
        final String url = context.getString(R.string.api_url) + "data/file?" + form(context, true, "version", "" + version);
        // FileOutputStream truncates, so a new download of the same version overwrites an earlier
        // data-N.zip.
        final File file = new File(context.getCacheDir(), "data-" + version + ".zip");
        AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... nothing) {
                try {
                    HttpURLConnection connection = open(url, "GET", null);
                    // On an error code nothing is written, and the listener gets "HTTP " plus the
                    // code, for example "HTTP 404".
                    if (connection.getResponseCode() >= 400) {
                        return "HTTP " + connection.getResponseCode();
                    }
                    // getContentLength returns an int, -1 when the length is missing or does not
                    // fit an int.
                    int total = connection.getContentLength();
                    int current = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        // isCancelled is checked after every chunk, so cancel stops the copy at
                        // the next read and leaves a partial file for the check below.
                        for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                            out.write(buffer, 0, count);
                            current += count;
                            // current and total arrive at onProgressUpdate as values[0] and
                            // values[1].
                            publishProgress(current, total);
                        }
                    }
                    if (isCancelled()) {
                        file.delete();
                    }
                    // Null here means success only for a task that was not cancelled, because a
                    // cancelled task gets onCancelled instead of onPostExecute.
                    return null;
                } catch (IOException e) {
                    // Drops any partial file after a failed connect or read, for example a read
                    // timeout from open.
                    file.delete();
                    return e.toString();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                listener.onProgress(values[0], values[1]);
            }

            @Override
            protected void onPostExecute(String error) {
                downloads.remove(this);
                // The file is passed only when the error is null, so the listener gets exactly one
                // of the two arguments.
                listener.onComplete(error == null ? file : null, error);
            }

            @Override
            protected void onCancelled() {
                downloads.remove(this);
            }
        };
        // Added before execution so a cancelDownloads call that follows at once already sees it.
        downloads.add(task);
        // The thread pool lets a download run in parallel with request calls instead of queuing
        // behind them on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void cancelDownloads() {
        // A copy is iterated because tasks remove themselves from downloads when they end.
        for (AsyncTask<Void, Integer, String> task : new ArrayList<>(downloads)) {
            // true also interrupts the worker thread, so a blocked read can end with an
            // IOException.
            task.cancel(true);
        }
    }

    private static void request(Context context, final String method, String path, boolean withUser,
                                final ResponseListener listener, String... params) {
        // The URL, form and error text are resolved here on the caller's thread; doInBackground
        // then uses only these final values.
        final String url = context.getString(R.string.api_url) + path;
        final String form = form(context, withUser, params);
        final String noConnection = context.getString(R.string.no_connection_error);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... nothing) {
                try {
                    // GET appends the form as the query and sends no body; any other method posts
                    // it. A GET without pairs or a user still ends with "?" and an empty query.
                    HttpURLConnection connection = method.equals("GET") ? open(url + "?" + form, method, null) : open(url, method, form);
                    // error answers carry the server's error object in their body
                    InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    try {
                        for (int count; (count = in.read(buffer)) != -1; ) {
                            body.write(buffer, 0, count);
                        }
                    } finally {
                        in.close();
                    }
                    // The body is decoded as UTF-8, whatever charset the server names.
                    return body.toString("UTF-8");
                } catch (IOException e) {
                    try {
                        // Any IOException, including connect and read timeouts from open, becomes
                        // {"error":{"message":<no_connection_error>,"code":0}}.
                        return new JSONObject().put("error", new JSONObject().put("message", noConnection).put("code", 0)).toString();
                    } catch (JSONException je) {
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(String response) {
                listener.onResult(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Opens the connection; a form, when given, is posted as the request body. */
    private static HttpURLConnection open(String url, String method, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // The connect timeout is 15 s and the read timeout 30 s; expiry throws an IOException that
        // the callers catch.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Writing and closing the body stream sends the form; the response is read later by
            // the caller.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        return connection;
    }

    /** Name/value pairs URL-encoded, with the user's id and token when asked; null values are left out. */
    private static String form(Context context, boolean withUser, String... params) {
        // copyOf pads the copy with four nulls, which the user pairs then fill.
        String[] pairs = Arrays.copyOf(params, params.length + (withUser ? 4 : 0));
        if (withUser) {
            pairs[params.length] = "user_id";
            // A null id or token leaves that value null, so the loop below drops the pair.
            pairs[params.length + 1] = AppSettings.getUserId(context);
            pairs[params.length + 2] = "token";
            pairs[params.length + 3] = AppSettings.getUserToken(context);
        }
        StringBuilder form = new StringBuilder();
        try {
            // Pairs are read as name, value, so params needs an even count or pairs[i + 1] runs
            // past the end.
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    // Only values are encoded, names go out as they are: ("email", "a b@x") gives
                    // "email=a+b%40x", and "&" comes only before pairs after the first.
                    form.append(form.length() > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this wraps a case that is not expected to
            // occur.
            throw new RuntimeException(e);
        }
        return form.toString();
    }
}
