// Part of the small working replacement of the app's HTTPS backend: a minimal JSON reader/writer.
// Objects are M, arrays List, every scalar a String (numbers keep their text); output is UTF-8.
package backend;

import java.util.*;

final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static M parse(String s) { return (M) new Json(s).val(); }

    private char peek() {
        while (Character.isWhitespace(s.charAt(i))) i++;
        return s.charAt(i);
    }

    private Object val() {
        char c = peek();
        if (c == '{') {
            M m = new M();
            i++;
            if (peek() == '}') { i++; return m; }
            do { peek(); String k = str(); peek(); i++; m.put(k, val()); } while (peek() == ',' && ++i > 0);
            i++;
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            if (peek() == ']') { i++; return l; }
            do l.add(val()); while (peek() == ',' && ++i > 0);
            i++;
            return l;
        }
        if (c == '"') return str();
        int b = i;
        while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
        String t = s.substring(b, i);
        return t.equals("null") ? null : t;
    }

    private String str() {
        if (s.charAt(i++) != '"') throw new IllegalArgumentException("JSON: string expected at " + i);
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(i++);
            if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
        }
        return b.toString();
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        w(b, o);
        return b.toString();
    }

    private static void w(StringBuilder b, Object o) {
        String sep = "";
        if (o instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                q(b, e.getKey().toString());
                b.append(':');
                w(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            for (Object e : (List<?>) o) { b.append(sep); w(b, e); sep = ","; }
            b.append(']');
        } else if (o == null) b.append("null");
        else q(b, o.toString());
    }

    private static void q(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
