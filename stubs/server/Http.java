// Stand-in for the app's backend: reads the three request
// forms the app sends (URL-encoded form, {"clientPara":{...}} JSON, multipart with a user_file part),
// builds {"Result":{...}} replies and sends files.
package com.weldeno.talk.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
final class Http {

    private Http() {
    }

    /** One endpoint: the reply's Result object for a request. */
    interface Endpoint {
        JSONObject call(Req q) throws Exception;
    }

    /** A multipart part sent with a filename. */
    static final class Upload {
        final String filename;
        final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        String host = "talk.example";

        /** Trimmed text of a field, "" when absent. */
        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double d(String k, double def) {
            try {
                return Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        Upload file() {
            return files.get("user_file");
        }
    }

    static Req parse(HttpExchange ex) throws IOException {
        Req q = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null) q.host = host.replaceFirst(":443$", "");
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ex.getRequestURI().getRawQuery() != null) form(q, ex.getRequestURI().getRawQuery());
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.toLowerCase().startsWith("multipart/")) {
            multipart(q, body, type);
        } else if (text.trim().startsWith("{")) {
            Object o = JSONValue.parse(text);
            if (o instanceof JSONObject) {
                Object para = ((JSONObject) o).get("clientPara");
                Map<?, ?> m = para instanceof JSONObject ? (JSONObject) para : (JSONObject) o;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    q.p.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : e.getValue().toString());
                }
            }
        } else {
            form(q, text);
        }
        return q;
    }

    private static void form(Req q, String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** Each part with a filename is a file, whatever its own Content-Type; the rest are fields. */
    private static void multipart(Req q, byte[] body, String type) {
        Matcher bm = BOUNDARY.matcher(type);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            int head = indexOf(body, crlf2, start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            Matcher nm = NAME.matcher(headers);
            if (nm.find()) {
                Matcher fm = FILENAME.matcher(headers);
                if (fm.find()) q.files.put(nm.group(1), new Upload(fm.group(1), content));
                else q.p.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** {"isSuccess":"01"} */
    static JSONObject ok() {
        return result("01");
    }

    static JSONObject result(String isSuccess) {
        JSONObject r = new JSONObject();
        r.put("isSuccess", isSuccess);
        return r;
    }

    /** {"isSuccess":"00","errorCode":code} */
    static JSONObject fail(String errorCode) {
        JSONObject r = result("00");
        r.put("errorCode", errorCode);
        return r;
    }

    /** "01" with result = rows. */
    static JSONObject list(String key, List<JSONObject> rows) {
        JSONObject r = ok();
        JSONArray a = new JSONArray();
        a.addAll(rows);
        r.put(key, a);
        return r;
    }

    /** An object from key, value pairs; a null value becomes "". */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return o;
    }

    /** r with the key, value pairs put in. */
    static JSONObject put(JSONObject r, Object... kv) {
        r.putAll(obj(kv));
        return r;
    }

    /** Page pageNum (from 1) of size rows; past the end an empty list. */
    static <T> List<T> page(List<T> all, int pageNum, int size) {
        int from = Math.max(pageNum - 1, 0) * size;
        if (from >= all.size()) return List.of();
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static String type(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
