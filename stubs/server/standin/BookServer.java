// Stand-in of the servers the app talks to over HTTP, for tests on this machine: the book API
// (api.zhuishushenqi.com, chapter2.zhuishushenqi.com), its image host (statics.zhuishushenqi.com),
// the vendor host (public.vendor.example: licence pages, version file and package, uploads) and the
// feedback gate (/dbgatequery, on whatever host the request names). One HttpServer on 127.0.0.1
// serves them all; start() points the JVM's HTTP proxy at it, so the app keeps its own URLs. The
// books come from catalogue.json beside this file (on the test class path).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BookServer
{
    /** One PUT or POST body received, with the path it was sent to. */
    public static class Upload
    {
        public final String path;
        public final byte[] body;

        Upload(String path, byte[] body)
        {
            this.path = path;
            this.body = body;
        }
    }

    private static final String VENDOR_PATH = "/product/reader/";

    private static HttpServer                   server;
    private static ExecutorService              executor;
    private static Connection                   feedbackDb;

    private static List<String>                 hotWords;
    private static List<Map<String, Object>>    books;
    private static Map<String, Map<String, Object>> chapterByLink;

    private static final List<Upload>           uploads     = new ArrayList<>();
    // > 0: that many more book API requests fail; < 0: all fail; 0: none fail
    private static int                          failCount   = 0;
    private static int                          versionCode = 1000;
    private static String                       lastGateSql;

    /** Starts every stand-in (this one and TimeServer) and sends all HTTP of this JVM to it. */
    public static synchronized void start() throws IOException, SQLException
    {
        if (server != null)
            return;

        loadCatalogue();

        // The driver itself, not DriverManager: under Robolectric this class and the driver may
        // come from a class loader that DriverManager does not trust
        feedbackDb = new org.sqlite.JDBC().connect("jdbc:sqlite::memory:", new Properties());
        try (Statement st = feedbackDb.createStatement())
        {
            // The columns the app's INSERT names
            st.execute("CREATE TABLE feedback(id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT, ver TEXT, commit_time TEXT,"
                    + " machine TEXT, osver TEXT, type TEXT, caption TEXT, content TEXT)");
        }

        executor = Executors.newCachedThreadPool(r ->
        {
            Thread t = new Thread(r, "standin.BookServer");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", BookServer::handle);
        server.setExecutor(executor);
        server.start();

        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        // An empty list (not an absent one) keeps localhost and 127.* on the proxy too
        System.setProperty("http.nonProxyHosts", "");

        TimeServer.start();
    }

    public static synchronized void stop()
    {
        TimeServer.stop();
        if (server == null)
            return;

        server.stop(0);
        executor.shutdownNow();
        try
        {
            feedbackDb.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        server = null;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    public static int port()
    {
        return server.getAddress().getPort();
    }

    /** The next count requests to the book API (api. and chapter2.) answer 500; -1: all do; 0: none. */
    public static synchronized void failBookApi(int count)
    {
        failCount = count;
    }

    public static synchronized List<Upload> uploads()
    {
        return new ArrayList<>(uploads);
    }

    /** The versionCode the version file offers (default 1000, newer than the app). */
    public static synchronized void setVersionCode(int code)
    {
        versionCode = code;
    }

    /** The SQL text of the feedback gate's last request. */
    public static synchronized String lastGateSql()
    {
        return lastGateSql;
    }

    /** The rows the feedback gate has stored, column name to value. */
    public static synchronized List<Map<String, String>> feedbackRows() throws SQLException
    {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Statement st = feedbackDb.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM feedback ORDER BY id"))
        {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next())
            {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    row.put(md.getColumnName(i), rs.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static void loadCatalogue() throws IOException
    {
        String text;
        try (InputStream in = BookServer.class.getResourceAsStream("catalogue.json"))
        {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, Object> root = (Map<String, Object>) new JsonReader(text).value();
        hotWords = (List<String>) root.get("hotWords");
        books = (List<Map<String, Object>>) root.get("books");
        chapterByLink = new HashMap<>();
        for (Map<String, Object> book : books)
        {
            List<Map<String, Object>> chapters = (List<Map<String, Object>>) book.get("chapters");
            for (int i = 0; i < chapters.size(); i++)
            {
                // Chapter links are built here from the book id and the 1-based index, on a host
                // that only this server answers for; chapterByLink maps each link back so
                // chapter() can find the text.
                String link = "http://book.standin/" + book.get("_id") + "/" + (i + 1) + ".html";
                chapters.get(i).put("link", link);
                chapterByLink.put(link, chapters.get(i));
            }
        }
    }

    private static void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null)
                host = ex.getRequestURI().getHost();
            host = host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();

            if (path.equals("/dbgatequery"))
                gate(ex, query);
            else if (method.equals("PUT") || method.equals("POST"))
            {
                // Any PUT or POST, whatever its host or path, is kept whole in uploads and
                // answered 200 with an empty body; nothing about it is checked.
                byte[] body = ex.getRequestBody().readAllBytes();
                synchronized (BookServer.class)
                {
                    uploads.add(new Upload(path, body));
                }
                reply(ex, 200, "text/plain", new byte[0]);
            }
            else if (host.equals("api.zhuishushenqi.com") || host.equals("chapter2.zhuishushenqi.com"))
            {
                // takeFailure runs before the path is looked at, so a counted failure answers 500
                // even for an unknown path, and each such request uses up one failure.
                if (takeFailure())
                    reply(ex, 500, "text/plain", "stand-in failure".getBytes(StandardCharsets.UTF_8));
                else if (host.startsWith("api."))
                    api(ex, path, query);
                else
                    chapter(ex, path);
            }
            else if (host.equals("statics.zhuishushenqi.com"))
                cover(ex, URLDecoder.decode(path, StandardCharsets.UTF_8));
            else if (host.equals("public.vendor.example") && path.startsWith(VENDOR_PATH))
                vendor(ex, path.substring(VENDOR_PATH.length()));
            else
                notFound(ex);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            ex.close();
        }
    }

    /**
     * With failBookApi(2), the first two calls return true and bring the count to 0, after which
     * none fail; a negative count is never changed, so every call returns true.
     */
    private static synchronized boolean takeFailure()
    {
        if (failCount > 0)
        {
            failCount--;
            return true;
        }
        return failCount < 0;
    }

    private static void api(HttpExchange ex, String path, Map<String, String> query) throws IOException
    {
        String q = query.getOrDefault("query", "");
        Map<String, Object> out = new LinkedHashMap<>();

        if (path.equals("/book/fuzzy-search"))
        {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> book : books)
            {
                if (!((String) book.get("title")).contains(q) && !((String) book.get("author")).contains(q))
                    continue;
                Map<String, Object> item = new LinkedHashMap<>();
                for (String key : new String[]{"_id", "title", "author", "shortIntro", "cover", "retentionRatio"})
                    item.put(key, field(book, key));
                found.add(item);
            }
            out.put("books", found);
        }
        else if (path.equals("/book/auto-complete"))
        {
            // Names that start with the text come first, then those that only contain it
            Set<String> keywords = new LinkedHashSet<>();
            for (boolean prefix : new boolean[]{true, false})
                for (Map<String, Object> book : books)
                    for (String key : new String[]{"title", "author"})
                    {
                        String name = (String) book.get(key);
                        if (prefix ? name.startsWith(q) : name.contains(q))
                            keywords.add(name);
                    }
            out.put("keywords", new ArrayList<>(keywords));
        }
        else if (path.equals("/book/hot-word"))
            out.put("hotWords", hotWords);
        else if (path.startsWith("/book/") && findBook(path.substring(6)) != null)
        {
            Map<String, Object> book = findBook(path.substring(6));
            for (String key : new String[]{"_id", "title", "author", "longIntro", "cover", "chaptersCount", "lastChapter", "updated",
                    "latelyFollower", "retentionRatio", "serializeWordCount", "wordCount", "isSerial"})
                out.put(key, field(book, key));
            json(ex, out);
            return;
        }
        else if (path.startsWith("/mix-atoc/") && findBook(path.substring(10)) != null)
        {
            String id = path.substring(10);
            List<Object> toc = new ArrayList<>();
            for (Map<String, Object> chapter : chapters(findBook(id)))
            {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("title", chapter.get("title"));
                item.put("link", chapter.get("link"));
                toc.add(item);
            }
            Map<String, Object> mix = new LinkedHashMap<>();
            mix.put("book", id);
            mix.put("chapters", toc);
            out.put("mixToc", mix);
        }
        else
        {
            notFound(ex);
            return;
        }
        out.put("ok", true);
        json(ex, out);
    }

    private static void chapter(HttpExchange ex, String path) throws IOException
    {
        Map<String, Object> chapter = path.startsWith("/chapter/")
                ? chapterByLink.get(URLDecoder.decode(path.substring(9), StandardCharsets.UTF_8)) : null;
        if (chapter == null)
        {
            notFound(ex);
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("title", chapter.get("title"));
        body.put("body", chapter.get("body"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("chapter", body);
        json(ex, out);
    }

    /** A solid cover whose colour follows the book's place in the catalogue. */
    private static void cover(HttpExchange ex, String path) throws IOException
    {
        for (int i = 0; i < books.size(); i++)
        {
            if (!path.equals(field(books.get(i), "cover")))
                continue;
            BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
            // The cover is a flat 60 x 80 colour, not artwork: its hue is the book's index over
            // the catalogue size, so with four books the third gets hue 0.5.
            int rgb = Color.HSBtoRGB((float) i / books.size(), 0.6f, 0.8f);
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++)
                    img.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            reply(ex, 200, "image/png", png.toByteArray());
            return;
        }
        notFound(ex);
    }

    private static void vendor(HttpExchange ex, String name) throws Exception
    {
        int code;
        synchronized (BookServer.class)
        {
            code = versionCode;
        }
        switch (name)
        {
            case "res/user_license_agreement.html":
                html(ex, "用户许可协议", "欢迎使用本阅读软件。安装或使用即表示您同意本协议的全部条款。本软件仅供个人阅读使用，不得用于商业用途。");
                break;
            case "res/disclaimer_cn.html":
                html(ex, "免责声明", "本软件展示的书籍内容来自第三方，版权归原作者所有。软件不对内容的准确性与合法性承担责任。");
                break;
            case "res/privacy_statement.html":
                html(ex, "隐私声明", "我们只收集改进软件所需的匿名使用统计与崩溃信息，不收集您的姓名、通讯录或位置。");
                break;
            case "version.json":
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("versionCode", code);
                // versionName is read off the code's digits: 1000 gives 1.0.0 and 1234 gives
                // 1.2.34.
                out.put("versionName", code / 1000 + "." + code / 100 % 10 + "." + code % 100);
                out.put("url", "http://public.vendor.example" + VENDOR_PATH + "reader.apk");
                json(ex, out);
                break;
            case "reader.apk":
                reply(ex, 200, "application/vnd.android.package-archive", apk(code));
                break;
            case "reader.apk.md5":
                // The checksum file holds the raw 16-byte MD5 of the package, not hex text.
                reply(ex, 200, "application/octet-stream", MessageDigest.getInstance("MD5").digest(apk(code)));
                break;
            default:
                notFound(ex);
        }
    }

    /** The package offered for a version: some bytes that differ from version to version. */
    private static byte[] apk(int code)
    {
        // The package is 64 lines of plain text naming the version, so its bytes and MD5 change
        // with the version, but it is not an Android package archive.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 64; i++)
            sb.append("stand-in reader package, version ").append(code).append(", block ").append(i).append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void html(HttpExchange ex, String title, String text) throws IOException
    {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>"
                + title + "</h1>\n<p>" + text + "</p></body></html>\n";
        reply(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the request's SQL on the feedback database, binding the parameters p in their order; the
     * answer is an HTML table, or an error page with 500.
     */
    private static void gate(HttpExchange ex, Map<String, String> query) throws IOException
    {
        StringBuilder page = new StringBuilder("<html><body>\n<table>\n");
        synchronized (BookServer.class)
        {
            lastGateSql = query.get("sql");
            try (PreparedStatement st = feedbackDb.prepareStatement(lastGateSql))
            {
                int n = 0;
                for (String pair : ex.getRequestURI().getRawQuery().split("&"))
                    if (pair.startsWith("p="))
                        st.setString(++n, URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8));
                if (st.execute())
                {
                    ResultSet rs = st.getResultSet();
                    ResultSetMetaData md = rs.getMetaData();
                    page.append("<tr>");
                    for (int i = 1; i <= md.getColumnCount(); i++)
                        page.append("<th>").append(escapeHtml(md.getColumnName(i))).append("</th>");
                    page.append("</tr>\n");
                    while (rs.next())
                    {
                        page.append("<tr>");
                        for (int i = 1; i <= md.getColumnCount(); i++)
                            page.append("<td>").append(escapeHtml(rs.getString(i))).append("</td>");
                        page.append("</tr>\n");
                    }
                }
                else
                    page.append("<tr><th>affected_rows</th></tr>\n<tr><td>").append(st.getUpdateCount()).append("</td></tr>\n");
            }
            catch (SQLException e)
            {
                String error = "<html><body>\n<p class=\"error\">" + escapeHtml(e.getMessage()) + "</p>\n</body></html>\n";
                reply(ex, 500, "text/html; charset=utf-8", error.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        page.append("</table>\n</body></html>\n");
        reply(ex, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escapeHtml(String s)
    {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, Object> findBook(String id)
    {
        for (Map<String, Object> book : books)
            if (book.get("_id").equals(id))
                return book;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> chapters(Map<String, Object> book)
    {
        return (List<Map<String, Object>>) book.get("chapters");
    }

    /** A book field as the API gives it; the cover path, chapter figures and word count come from the book itself. */
    private static Object field(Map<String, Object> book, String key)
    {
        List<Map<String, Object>> chapters = chapters(book);
        switch (key)
        {
            case "cover":
                // The cover path comes from the id, not from the catalogue, and cover() matches
                // requests against this same path.
                return "/agent/covers/" + book.get("_id") + ".png";
            // chaptersCount, lastChapter and wordCount all follow the chapter list, so the
            // catalogue does not store them.
            case "chaptersCount":
                return chapters.size();
            case "lastChapter":
                return chapters.get(chapters.size() - 1).get("title");
            case "wordCount":
                int words = 0;
                for (Map<String, Object> chapter : chapters)
                    words += ((String) chapter.get("body")).replace("\n", "").length();
                return words;
            default:
                return book.get(key);
        }
    }

    private static Map<String, String> parseQuery(String raw)
    {
        Map<String, String> query = new HashMap<>();
        if (raw == null)
            return query;
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void json(HttpExchange ex, Map<String, Object> out) throws IOException
    {
        reply(ex, 200, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException
    {
        reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** The JSON the stand-ins read and write: objects, arrays, strings, numbers, true, false, null. */
    private static class Json
    {
        static String write(Object v)
        {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v)
        {
            if (v instanceof Map)
            {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                {
                    sb.append(sep);
                    write(sb, e.getKey());
                    sb.append(':');
                    write(sb, e.getValue());
                    sep = ",";
                }
                sb.append('}');
            }
            else if (v instanceof List)
            {
                sb.append('[');
                String sep = "";
                for (Object item : (List<?>) v)
                {
                    sb.append(sep);
                    write(sb, item);
                    sep = ",";
                }
                sb.append(']');
            }
            else if (v instanceof String)
            {
                // Non-ASCII text stays as it is: the app splits the keywords array as plain text
                sb.append('"');
                for (char c : ((String) v).toCharArray())
                {
                    if (c == '"' || c == '\\')
                        sb.append('\\').append(c);
                    else if (c == '\n')
                        sb.append("\\n");
                    else if (c < 0x20)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
                }
                sb.append('"');
            }
            else
                sb.append(v);
        }
    }

    private static class JsonReader
    {
        private final String text;
        private int pos = 0;

        JsonReader(String text)
        {
            this.text = text;
        }

        Object value()
        {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{')
            {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                while (peek() != '}')
                {
                    String key = (String) value();
                    peek();
                    pos++;   // ':'
                    map.put(key, value());
                    if (peek() == ',')
                        pos++;
                }
                pos++;
                return map;
            }
            if (c == '[')
            {
                List<Object> list = new ArrayList<>();
                pos++;
                while (peek() != ']')
                {
                    list.add(value());
                    if (peek() == ',')
                        pos++;
                }
                pos++;
                return list;
            }
            if (c == '"')
            {
                StringBuilder sb = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++)
                {
                    char ch = text.charAt(pos);
                    if (ch == '\\')
                    {
                        ch = text.charAt(++pos);
                        if (ch == 'n')
                            ch = '\n';
                        else if (ch == 'u')
                        {
                            ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                            pos += 4;
                        }
                    }
                    sb.append(ch);
                }
                pos++;
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(pos)) < 0)
                pos++;
            String word = text.substring(start, pos);
            if (word.equals("true") || word.equals("false"))
                return Boolean.valueOf(word);
            if (word.equals("null"))
                return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private void skipSpace()
        {
            while (Character.isWhitespace(text.charAt(pos)))
                pos++;
        }

        private char peek()
        {
            skipSpace();
            return text.charAt(pos);
        }
    }
}
