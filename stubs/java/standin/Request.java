/*
 * Part of the stand-in API server (see ApiServer): the fields and uploaded files of one request.
 * Bodies are read the way the app's HttpUtil writes them: "k=v&k=v" split on '&' and the first
 * '=', never percent-decoded (repeated keys such as message_ids[] keep every value), or
 * multipart/form-data. Query strings of GET pages are percent-decoded as usual.
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Request {

    /** One uploaded file part. */
    static final class Upload {
        final String filename;
        final String contentType;
        final byte[] data;

        Upload(String filename, String contentType, byte[] data) {
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    final Map<String, List<String>> fields = new LinkedHashMap<>();
    final Map<String, List<Upload>> files = new LinkedHashMap<>();
    /** The auth_key of the body, or else the one in the Authorization header ("" when none). */
    String authKey = "";

    /** The first value of a field as sent; "" when the field is absent. */
    String get(String key) {
        List<String> values = fields.get(key);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    boolean has(String key) {
        return fields.containsKey(key);
    }

    List<String> all(String key) {
        List<String> values = fields.get(key);
        return values == null ? new ArrayList<>() : values;
    }

    List<Upload> files(String key) {
        List<Upload> list = files.get(key);
        return list == null ? new ArrayList<>() : list;
    }

    /** An int field, or def when absent or not a number. */
    int getInt(String key, int def) {
        try {
            return Integer.parseInt(get(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void add(String key, String value) {
        fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    static Request parse(String contentType, String authorization, String rawQuery, byte[] body) {
        Request r = new Request();
        if (rawQuery != null) {
            r.addPairs(rawQuery, true);
        }
        String ct = contentType == null ? "" : contentType;
        if (ct.toLowerCase().startsWith("multipart/form-data")) {
            r.addMultipart(ct, body);
        } else {
            r.addPairs(new String(body, StandardCharsets.UTF_8), false);
        }
        r.authKey = r.get("auth_key");
        if (r.authKey.isEmpty() && authorization != null && authorization.startsWith("Basic ")) {
            try {
                String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8);
                int colon = decoded.indexOf(':');
                r.authKey = colon >= 0 ? decoded.substring(0, colon) : decoded;
            } catch (IllegalArgumentException e) {
                // not base64: no key
            }
        }
        return r;
    }

    private void addPairs(String text, boolean decode) {
        if (text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (decode) {
                try {
                    key = URLDecoder.decode(key, StandardCharsets.UTF_8);
                    value = URLDecoder.decode(value, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    // keep the raw text
                }
            }
            add(key, value);
        }
    }

    private void addMultipart(String contentType, byte[] body) {
        String boundary = null;
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase().startsWith("boundary=")) {
                boundary = param.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) return;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after the delimiter ends the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            // the part's content ends with the CRLF before the next delimiter
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            addPart(body, start, Math.max(start, end));
            pos = next;
        }
    }

    private void addPart(byte[] body, int start, int end) {
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, sep, start);
        int dataStart;
        if (headerEnd < 0 || headerEnd > end) {
            sep = "\n\n".getBytes(StandardCharsets.ISO_8859_1);
            headerEnd = indexOf(body, sep, start);
            if (headerEnd < 0 || headerEnd > end) return;
        }
        dataStart = headerEnd + sep.length;
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String filename = null;
        String type = "application/octet-stream";
        for (String line : headers.split("\r?\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                name = headerParam(line, "name");
                filename = headerParam(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = line.substring(line.indexOf(':') + 1).trim();
            }
        }
        if (name == null) return;
        int len = Math.max(0, end - dataStart);
        if (filename == null) {
            add(name, new String(body, dataStart, len, StandardCharsets.UTF_8));
        } else {
            byte[] data = new byte[len];
            System.arraycopy(body, dataStart, data, 0, len);
            files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Upload(filename, type, data));
        }
    }

    /** The value of a quoted parameter such as name="x" in a Content-Disposition line. */
    private static String headerParam(String line, String param) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(param + "=")) {
                String v = piece.substring(param.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
