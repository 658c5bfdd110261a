/*
 * Stand-in for the app's lesson server (grammar, listening, picture vocabulary, idioms, votes,
 * audio/image files and the dictionary look-up), which can't be had here. It serves the routes and
 * fields of ../shared/SERVER.md on 127.0.0.1 port 80, going by path alone; stubs/hosts maps every
 * host name of the code (lessons.example, lessons-api.example, api.lessons.example,
 * api.audio-host.example, api.vocabulary-app.example, api.vocab-images.example, dictionary.example)
 * to 127.0.0.1, so no URL of the code changes. Every answer is computed from the request and
 * stubs/lessonserver/data.txt (format described at its top); media come from stubs/lessonserver/files/.
 * Both paths are relative to the working directory (the project root). Only the JDK is used.
 * Run alone from the project root: java stubs/lessonserver/LessonServer.java
 */
package lessonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class LessonServer {
    static final Path DATA = Path.of("stubs/lessonserver/data.txt");
    static final Path FILES = Path.of("stubs/lessonserver/files");
    static final int PER_PAGE = 15;
    /** Section of a vote URL -> record type it votes on. */
    static final Map<String, String> VOTED = Map.of("grammar", "lesson", "listening", "dialog", "picvoc", "voc", "idiom", "idiom");
    /** Record type -> column holding its starting like total. */
    static final Map<String, Integer> LIKE_COLUMN = Map.of("lesson", 4, "dialog", 4, "voc", 10, "idiom", 3);

    private static LessonServer running;

    /** Records by type word; each record is its fields after the type word (field 0 the id). */
    private final Map<String, List<String[]>> data = new HashMap<>();
    /** Like totals by "type:id", changed by votes. */
    private final Map<String, Integer> likes = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;

    record Reply(int code, String type, byte[] body) {
        static Reply text(int code, String s) {
            return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Reply NOT_FOUND = Reply.text(404, "Not found");

    /** Starts the server on 127.0.0.1:80, or returns the one already running in this JVM. */
    public static synchronized LessonServer start() {
        try {
            if (running == null) running = new LessonServer();
            return running;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Lesson server on http://127.0.0.1:80/ (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    private LessonServer() throws IOException {
        for (String line : Files.readAllLines(DATA, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            String[] rec = Arrays.copyOfRange(f, 1, f.length);
            data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(rec);
            Integer col = LIKE_COLUMN.get(f[0]);
            if (col != null) likes.put(f[0] + ":" + rec[0], Integer.parseInt(rec[col]));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lesson-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
        } catch (NumberFormatException e) {
            reply = Reply.text(400, String.valueOf(e));
        } catch (RuntimeException e) {
            reply = Reply.text(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(String path, Map<String, String> q) throws IOException {
        String[] g;
        if ((g = match("/apiv1/api/(grammar|listening|picvoc|idiom)/vote", path)) != null) return vote(VOTED.get(g[0]), q);
        // grammar
        if (match("/apiv1/api/grammar/cats", path) != null)
            return json(all("gcat").stream().map(this::grammarCat).collect(Collectors.toList()));
        if ((g = match("/apiv1/api/grammar/lessons/(\\d+)", path)) != null)
            return find("gcat", g[0]) == null ? NOT_FOUND : json(children("lesson", g[0]).stream().map(this::lesson).collect(Collectors.toList()));
        if ((g = match("/apiv1/api/grammar/lesson/(\\d+)", path)) != null)
            return find("lesson", g[0]) == null ? NOT_FOUND : json(lesson(find("lesson", g[0])));
        if ((g = match("/apiv1/api/grammar/numb-cat-questions/(\\d+)", path)) != null)
            return find("gcat", g[0]) == null ? NOT_FOUND : Reply.text(200, String.valueOf(children("gq", g[0]).size()));
        if ((g = match("/apiv1/api/grammar/questions/(\\d+)/(\\d+)", path)) != null) {
            if (find("gcat", g[0]) == null) return NOT_FOUND;
            List<String[]> qs = children("gq", g[0]);
            int from = Math.min(qs.size(), Integer.parseInt(g[1]) * PER_PAGE);
            return json(qs.subList(from, Math.min(qs.size(), from + PER_PAGE)).stream().map(r -> question(r, 3)).collect(Collectors.toList()));
        }
        if (match("/apiv1/api/grammar/random-questions", path) != null) {
            String cat = q.getOrDefault("category", "0"), level = q.getOrDefault("level", "0");
            List<String[]> qs = all("gq").stream()
                    .filter(r -> (cat.equals("0") || r[1].equals(cat)) && (level.equals("0") || r[2].equals(level)))
                    .collect(Collectors.toList());
            Collections.shuffle(qs);
            int n = Math.max(0, Math.min(qs.size(), Integer.parseInt(q.getOrDefault("number", "15"))));
            return json(qs.subList(0, n).stream().map(r -> question(r, 3)).collect(Collectors.toList()));
        }
        // listening
        if (match("/apiv1/api/listening/cats", path) != null)
            return json(all("lcat").stream().map(r -> obj("id", num(r[0]), "title", r[1], "status", num(r[2]))).collect(Collectors.toList()));
        if ((g = match("/apiv1/api/listening/dialogs/(\\d+)", path)) != null) {
            if (find("lcat", g[0]) == null) return NOT_FOUND;
            String after = q.getOrDefault("max_date", "");
            return json(children("dialog", g[0]).stream().filter(r -> after.isEmpty() || r[6].compareTo(after) > 0)
                    .map(this::dialog).collect(Collectors.toList()));
        }
        // vocabulary
        if (match("/apiv1/api/picvoc/cats", path) != null)
            return json(all("pcat").stream().map(r -> obj("id", num(r[0]), "img", r[1], "title", r[2],
                    "num_voc", children("voc", r[0]).size(), "status", num(r[3]))).collect(Collectors.toList()));
        if ((g = match("/apiv1/api/picvoc/vocs/(\\d+)", path)) != null)
            return find("pcat", g[0]) == null ? NOT_FOUND : json(children("voc", g[0]).stream().map(this::voc).collect(Collectors.toList()));
        // idioms
        if (match("/apiv1/api/idiom/cats", path) != null)
            return json(all("icat").stream().map(r -> obj("id", num(r[0]), "title", r[1],
                    "num_idiom", children("idiom", r[0]).size(), "status", num(r[2]))).collect(Collectors.toList()));
        if ((g = match("/apiv1/api/idiom/idioms/(\\d+)", path)) != null)
            return find("icat", g[0]) == null ? NOT_FOUND : json(children("idiom", g[0]).stream()
                    .map(r -> obj("id", num(r[0]), "idiom", r[2], "liked", liked("idiom", r[0]), "status", num(r[4]))).collect(Collectors.toList()));
        // media and dictionary
        if ((g = match("/(?:audio|audio/picvoc|image/picvoc)/(\\w[\\w.-]*)", path)) != null) return file(g[0]);
        if (match("/translate", path) != null) {
            String word = q.getOrDefault("word", "").trim();
            return all("word").stream().filter(r -> r[0].equalsIgnoreCase(word)).findFirst()
                    .map(r -> Reply.text(200, r[1])).orElse(NOT_FOUND);
        }
        return NOT_FOUND;
    }

    private Reply vote(String type, Map<String, String> q) {
        String id = q.getOrDefault("id", ""), vote = q.getOrDefault("vote", "");
        if (find(type, id) == null) return NOT_FOUND;
        if (!vote.equals("1") && !vote.equals("0")) return Reply.text(400, "vote must be 1 or 0");
        synchronized (likes) {
            int total = Math.max(0, likes.get(type + ":" + id) + (vote.equals("1") ? 1 : -1));
            likes.put(type + ":" + id, total);
            return Reply.text(200, String.valueOf(total));
        }
    }

    private Reply file(String name) throws IOException {
        Path p = FILES.resolve(name);
        if (!Files.isRegularFile(p)) return NOT_FOUND;
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg"
                : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(p));
    }

    // records -> JSON objects

    private Map<String, Object> grammarCat(String[] r) {
        return obj("id", num(r[0]), "name", r[1], "published", num(r[2]), "questions", children("gq", r[0]).size());
    }

    private Map<String, Object> lesson(String[] r) {
        return obj("id", num(r[0]), "title", r[2], "intro_img", r[3], "content", r[7], "vote", liked("lesson", r[0]),
                "published", num(r[5]), "date_edit", r[6]);
    }

    /** A question record: answers start after column textAt; the right one is marked with a leading '*'. */
    private Map<String, Object> question(String[] r, int textAt) {
        List<String> answers = new ArrayList<>();
        String correct = "";
        for (int i = textAt + 1; i < r.length; i++) {
            String a = r[i].startsWith("*") ? r[i].substring(1) : r[i];
            if (r[i].startsWith("*")) correct = a;
            answers.add(a);
        }
        return obj("id", num(r[0]), "question", r[textAt], "answers", answers, "correct", correct);
    }

    private Map<String, Object> dialog(String[] r) {
        List<String[]> qs = children("lq", r[0]);
        String ids = qs.stream().map(x -> x[0]).collect(Collectors.joining(",", "[", "]"));
        return obj("id", num(r[0]), "title", r[2], "audio", r[3], "dialog", r[9], "grammars", r[7], "vocabulary", r[8],
                "question", ids, "questions", qs.stream().map(x -> question(x, 2)).collect(Collectors.toList()),
                "liked", liked("dialog", r[0]), "status", num(r[5]), "updated", r[6]);
    }

    private Map<String, Object> voc(String[] r) {
        return obj("id", num(r[0]), "en_us", r[2], "en_us_audio", r[3], "en_uk_audio", r[4], "image", r[5],
                "en_us_type", r[6], "en_us_pr", r[7], "en_us_mean", r[8], "en_us_ex", r[9],
                "liked", liked("voc", r[0]), "status", num(r[11]), "updated", r[12]);
    }

    // data access

    private List<String[]> all(String type) {
        return data.getOrDefault(type, List.of());
    }

    private String[] find(String type, String id) {
        return all(type).stream().filter(r -> r[0].equals(id)).findFirst().orElse(null);
    }

    /** Records of a child type whose parent column (field 1) is parentId, in file order. */
    private List<String[]> children(String type, String parentId) {
        return all(type).stream().filter(r -> r[1].equals(parentId)).collect(Collectors.toList());
    }

    private int liked(String type, String id) {
        synchronized (likes) {
            return likes.get(type + ":" + id);
        }
    }

    // small helpers: URL matching, query parsing, JSON writing

    private static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount()];
        for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
        return g;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static long num(String s) {
        return Long.parseLong(s);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return new Reply(200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes strings, numbers, lists and maps as JSON. */
    private static void write(StringBuilder sb, Object v) {
        if (v instanceof Number) {
            sb.append(v);
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                write(sb, e.getKey().toString());
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object o : c) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char ch : v.toString().toCharArray()) {
                switch (ch) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                }
            }
            sb.append('"');
        }
    }
}
