/*
 * Stand-in for the remote servers the MIDlet talks to: the story API (info, text pages, votes), the version check,
 * the partner link, the tag catalogue, the story lists and search, and the send service. It reads its stories from
 * the data files beside it (stories.txt, texts/ID, partner.txt) and computes every answer from them.
 *
 * Run: java stubs/server/StoryServer.java PORT [NEWEST_VERSION] (the data folder is stubs/server, or -Ddata=DIR).
 * The emulator's JVM reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so every
 * request line holds the whole URL, host included.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.GZIPOutputStream;

public class StoryServer {
    /**
     * entry() is always four lines: id, title, summary and text length. A title or summary holding
     * a newline would shift every later entry.
     */
    record Story(String id, String language, String date, List<String> tags, String title, String summary, String text) {
        String entry() {
            return id + "\n" + title + "\n" + summary + "\n" + text.length();
        }
    }

    /**
     * A LinkedHashMap keeps stories.txt order, which every list and search answer follows.
     */
    static final Map<String, Story> stories = new LinkedHashMap<>();
    static final Map<String, Integer> votes = new HashMap<>();
    static String partner;
    static String newest;

    public static void main(String[] args) throws IOException {
        Path data = Path.of(System.getProperty("data", "stubs/server"));
        // Fields are tab-separated: id, language, date, comma-separated tags, title and summary.
        // The text comes from texts/<id>. Empty lines and lines starting with '#' are skipped.
        for (String line : Files.readAllLines(data.resolve("stories.txt"))) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            stories.put(f[0], new Story(f[0], f[1], f[2], List.of(f[3].split(",")), f[4], f[5],
                    Files.readString(data.resolve("texts").resolve(f[0]))));
        }
        partner = Files.readString(data.resolve("partner.txt")).strip();
        newest = args.length > 1 ? args[1] : "1.2.3";
        // Listens on loopback only. Port 0 picks a free port, which is printed.
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("story server on port " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            // ISO-8859-1 maps each byte to one char, so no request byte can fail to decode.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            // Headers are read up to the blank line and dropped. A request body is never read.
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) { }
            if (requestLine == null) return;
            String target = requestLine.split(" ")[1];
            System.out.println(target);
            byte[] body = answer(target);
            OutputStream out = socket.getOutputStream();
            // Always 200. Failures travel in the body as "ERROR:NNN text".
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The answer to one request; the target is the whole URL, with or without a '/' after the host. */
    static byte[] answer(String target) throws IOException {
        String url = target.startsWith("http://") ? target.substring(7) : target;
        int api = url.indexOf("/api/");
        if (api >= 0) {
            // An /api/ call must carry a '?'. For example, "/api/text?id=101&s=0&l=200" gives the
            // call "text".
            String call = url.substring(api + 5, url.indexOf('?'));
            Map<String, String> query = parameters(url.substring(url.indexOf('?') + 1));
            Story story = stories.get(query.get("id"));
            switch (call) {
                case "info":
                    return utf8(story == null ? notOnServer() : story.title + "\n" + story.text.length() + "\n" + story.summary);
                case "text":
                    // Even the error is gzipped, so a text answer is always compressed.
                    if (story == null) return gzip(notOnServer());
                    // Both ends are clamped to the text. With length 6990, s=6900 and l=200 give
                    // characters 6900 to 6990. A start past the end gives an empty page.
                    int start = Math.min(Integer.parseInt(query.get("s")), story.text.length());
                    int end = Math.min(start + Integer.parseInt(query.get("l")), story.text.length());
                    return gzip(story.text.substring(start, end));
                case "vote":
                    // Counts even ids that are not stories. The answer is always "OK".
                    votes.merge(query.get("id"), 1, Integer::sum);
                    return utf8("OK");
            }
        }
        // With every '/' removed, "catalog.example/101" and "catalog.example101" both give id
        // "101". An unknown /api/ call also lands here.
        url = url.replace("/", "");
        if (url.startsWith("mobile.example")) return utf8(newest);
        if (url.equals("config-host.example")) return utf8(partner);
        if (url.startsWith("catalog.example")) {
            String id = url.substring("catalog.example".length());
            // No id: every tag once, sorted.
            if (id.isEmpty()) {
                TreeSet<String> tags = new TreeSet<>();
                for (Story s : stories.values()) tags.addAll(s.tags);
                return utf8(String.join("\n", tags));
            }
            Story story = stories.get(id);
            List<Story> related = new ArrayList<>();
            // Related stories share at least one tag, excluding the story itself. An unknown id
            // gives "nothing found".
            for (Story s : stories.values())
                if (story != null && s != story && !Collections.disjoint(s.tags, story.tags)) related.add(s);
            return utf8(entries(related));
        }
        if (url.startsWith("stories.example")) {
            String rest = url.substring("stories.example".length());
            // "&num=" marks a send. The id is before it, and the decoded number is after it.
            if (rest.contains("&num=")) {
                Story story = stories.get(rest.substring(0, rest.indexOf("&num=")));
                String number = URLDecoder.decode(rest.substring(rest.indexOf("&num=") + 5), StandardCharsets.UTF_8);
                return utf8(story == null ? notOnServer() : "\"" + story.title + "\" was sent to " + number + ".");
            }
            Map<String, String> query = parameters(rest.substring(rest.indexOf('&') + 1));
            String category = rest.substring(0, rest.indexOf('&'));
            String term = URLDecoder.decode(query.getOrDefault("search", ""), StandardCharsets.UTF_8);
            String language = query.getOrDefault("language", "0");
            List<Story> list = new ArrayList<>();
            for (Story s : stories.values()) {
                // Language "0" matches all.
                if (!language.equals("0") && !language.equals(s.language)) continue;
                if (category.equals("3")) {
                    String needle = term.toLowerCase();
                    if (s.title.toLowerCase().contains(needle) || s.summary.toLowerCase().contains(needle)) list.add(s);
                } else if (term.isEmpty() || s.tags.contains(term)) {
                    list.add(s);
                }
            }
            // Dates are compared as text, so they must sort as text.
            if (category.equals("2")) list.sort((a, b) -> b.date.compareTo(a.date));
            int page = Integer.parseInt(query.getOrDefault("page", "0"));
            // Pages of ten. With 25 matches, page 2 gives 20 to 25, and a later page gives
            // "nothing found".
            return utf8(entries(list.subList(Math.min(10 * page, list.size()), Math.min(10 * page + 10, list.size()))));
        }
        return utf8("ERROR:110 unknown request");
    }

    static String entries(List<Story> list) {
        if (list.isEmpty()) return "ERROR:110 nothing found";
        List<String> entries = new ArrayList<>();
        for (Story s : list) entries.add(s.entry());
        return String.join("\n", entries);
    }

    static String notOnServer() {
        return "ERROR:105 story not on the server";
    }

    static Map<String, String> parameters(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are dropped. A repeated name keeps its last
            // value. Values stay URL-encoded.
            if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return map;
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are only read after the try.
        try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write(utf8(text));
        }
        return bytes.toByteArray();
    }
}
