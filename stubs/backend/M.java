// Part of the small working replacement of the app's HTTPS backend: a JSON object of the store.
package backend;

import java.util.*;

/** A JSON object; missing keys read as "" (s), as a new empty object (m) or list (l). */
public class M extends LinkedHashMap<String, Object> {
    String s(String k) { Object v = get(k); return v instanceof String ? (String) v : ""; }

    M m(String k) { Object v = get(k); if (v == null) put(k, v = new M()); return (M) v; }

    @SuppressWarnings("unchecked")
    List<M> l(String k) { Object v = get(k); if (v == null) put(k, v = new ArrayList<>()); return (List<M>) v; }

    M p(Object... kv) { for (int i = 0; i < kv.length; i += 2) put((String) kv[i], kv[i + 1]); return this; }
}
