/*
 * Stand-in backend (test support, not app code): the state the stand-in server keeps, loaded fresh
 * from seed.json at each start, plus small helpers for building replies from it.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state lives only in memory and is rebuilt from the seed file at each start, so nothing a
 * client changes survives stop() or a restart, unlike a real backend that keeps its data in a
 * database.
 */
final class Store {
    final Map<String, Object> seed;
    final String base;
    final List<Map<String, Object>> users;
    final List<Map<String, Object>> books;
    final List<Map<String, Object>> modules;
    final List<Map<String, Object>> discussions;
    final Map<String, Map<String, Object>> coupons = new HashMap<>();
    final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    final Set<String> publicTokens = new HashSet<>();
    final Map<String, Map<String, Object>> privateTokens = new HashMap<>();
    final Map<Long, String> secrets = new HashMap<>();
    final Map<String, byte[]> pictures = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    long nextUserId, nextAddressId, nextOrderId, nextDiscussionId, nextPostId;

    Store(Path seedFile, String base) throws IOException {
        this.base = base;
        seed = map(Json.parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8).replace("http://127.0.0.1:8080/", base)));
        users = list(seed.get("users"));
        books = list(seed.get("books"));
        modules = list(seed.get("modules"));
        discussions = list(seed.get("forum"));
        for (Map<String, Object> c : list(seed.get("coupons"))) coupons.put(str(c, "code"), c);
        for (Map<String, Object> u : users) {
            nextUserId = Math.max(nextUserId, num(u, "id") + 1);
            for (Map<String, Object> a : list(u.get("addresses"))) nextAddressId = Math.max(nextAddressId, num(a, "id") + 1);
            u.putIfAbsent("social", new ArrayList<>());
            u.putIfAbsent("addresses", new ArrayList<>());
            u.put("cart", new LinkedHashMap<String, Object>());
            u.put("devices", new LinkedHashMap<String, Object>());
        }
        for (Map<String, Object> o : list(seed.get("orders"))) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> it : list(o.get("items"))) items.add(item(product("productid", str(it, "productid")), num(it, "qty")));
            o.put("items", items);
            orders.put(str(o, "id"), o);
            nextOrderId = Math.max(nextOrderId, num(o, "id") + 1);
        }
        for (Map<String, Object> d : discussions) {
            nextDiscussionId = Math.max(nextDiscussionId, num(d, "discussion") + 1);
            for (Map<String, Object> p : list(d.get("posts"))) nextPostId = Math.max(nextPostId, num(p, "id") + 1);
        }
    }

    String token() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 32; i++) b.append("0123456789abcdef".charAt(random.nextInt(16)));
        return b.toString();
    }

    String otp() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    String tokenFor(Map<String, Object> user) {
        for (Map.Entry<String, Map<String, Object>> e : privateTokens.entrySet()) {
            if (e.getValue() == user) return e.getKey();
        }
        String t = token();
        privateTokens.put(t, user);
        return t;
    }

    Map<String, Object> user(String key, String value) {
        for (Map<String, Object> u : users) {
            if (!value.isEmpty() && str(u, key).equalsIgnoreCase(value)) return u;
        }
        return null;
    }

    Map<String, Object> product(String key, String value) {
        for (Map<String, Object> b : books) {
            if (str(b, key).equals(value)) return b;
        }
        return null;
    }

    Map<String, Object> newUser(String username, String password, String email, String first, String last, String phone) {
        long id = nextUserId++;
        Map<String, Object> u = obj("id", id, "username", username, "password", password, "email", email,
                "firstname", first, "lastname", last, "phone1", phone, "religiousbelief", "", "address", "",
                "aim", "", "city", "", "state", "", "icq", "", "picture", "", "confirmed", false,
                "access", false, "forum", "none", "referalcode", "GAR" + (1000 + id), "social", new ArrayList<>(),
                "addresses", new ArrayList<>(), "cart", new LinkedHashMap<String, Object>(),
                "devices", new LinkedHashMap<String, Object>());
        users.add(u);
        return u;
    }

    String picture(Map<String, Object> user) {
        String p = user == null ? "" : str(user, "picture");
        return p.isEmpty() ? str(seed, "defaultavatar") : p;
    }

    String fullName(Map<String, Object> user) {
        return user == null ? "Garrero" : (str(user, "firstname") + " " + str(user, "lastname")).trim();
    }

    Map<String, Object> item(Map<String, Object> product, long qty) {
        return obj("productid", product.get("productid"), "title", product.get("title"), "author", product.get("author"),
                "imageurl", product.get("picture"), "price", product.get("price"), "qty", qty);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> err(String code, String message, String... debuginfo) {
        Map<String, Object> m = obj("exception", "moodle_exception", "errorcode", code, "message", message);
        if (debuginfo.length > 0) m.put("debuginfo", debuginfo[0]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> values(Object o) {
        return (List<Object>) o;
    }

    static String str(Map<String, ?> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString();
    }

    static long num(Map<String, ?> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(str(m, k).trim());
    }

    static double dbl(Map<String, ?> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(str(m, k).trim());
    }

    static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
