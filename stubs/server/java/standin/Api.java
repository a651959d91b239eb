/*
 * Stand-in backend (test support, not app code): the login pages and the web-service functions of
 * the Moodle-style backend, each reply computed from the request and the Store.
 * A handler returns a Map/List (written as JSON) or a String (sent as is, e.g. "null", "[ ]").
 */
package standin;

import static standin.Store.dbl;
import static standin.Store.err;
import static standin.Store.list;
import static standin.Store.map;
import static standin.Store.money;
import static standin.Store.now;
import static standin.Store.num;
import static standin.Store.obj;
import static standin.Store.str;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Api {
    private static final Set<String> PRIVATE = Set.of("wsapp_me", "wsapp_upload_profile", "wsapp_get_added_address",
            "wsapp_delivery_address", "wsapp_refercode", "core_user_add_user_device", "wsapp_get_course_contents",
            "mod_audio_view", "mod_vmvideo_view", "mod_classnotes_view", "mod_casestudy_view", "mod_bareacts_view",
            "wsapp_bookstore_add_cart", "wsapp_bookstore_cart_items", "wsapp_bookstore_update_cart",
            "wsapp_bookstore_remove_cart", "wsapp_book_discount", "wsapp_bookstore_cart_checkout",
            "wsapp_bookstore_patch_order", "wsapp_book_orders", "mod_forum_get_forum_discussions_paginated",
            "mod_forum_add_discussion", "mod_forum_add_discussion_post");
    private final Store st;

    Api(Store store) {
        st = store;
    }

    synchronized Object publicToken() {
        String t = st.token();
        st.publicTokens.add(t);
        return obj("token", t);
    }

    synchronized Object login(Map<String, String> q) {
        if (!"custom".equals(q.get("service"))) {
            return obj("error", "Web service is not available (it doesn't exist or might be disabled)", "errorcode", "servicenotavailable");
        }
        String name = q.getOrDefault("username", "");
        Map<String, Object> u = st.user("username", name);
        if (u == null) u = st.user("email", name);
        if (u == null || str(u, "password").isEmpty() || !str(u, "password").equals(q.get("password"))) {
            return obj("error", "Invalid login, please try again", "errorcode", "invalidlogin");
        }
        if (!Boolean.TRUE.equals(u.get("confirmed"))) {
            return obj("error", "Could not confirm your account. Please verify your phone number.", "token", st.tokenFor(u), "number", str(u, "phone1"));
        }
        return obj("token", st.tokenFor(u));
    }

    synchronized Object videoConfig(String id) {
        Object file = map(st.seed.get("videos")).get(id);
        if (file == null) return obj("message", "Sorry, this video does not exist.");
        String url = st.base + "media/" + id + ".mp4";
        String mime = file.toString().endsWith(".m4a") ? "audio/mp4" : "video/mp4";
        List<Object> progressive = new ArrayList<>();
        // Both renditions carry the same URL and fixed sizes, whatever the file holds; in Vimeo's
        // player config each progressive entry is its own file and also has quality, fps and other
        // fields.
        progressive.add(obj("profile", 164, "width", 360, "height", 202, "mime", mime, "url", url));
        progressive.add(obj("profile", 165, "width", 640, "height", 360, "mime", mime, "url", url));
        return obj("video", obj("id", id), "request", obj("files", obj("progressive", progressive)));
    }

    synchronized String mediaFile(String id) {
        Object file = map(st.seed.get("videos")).get(id);
        return file == null ? null : file.toString();
    }

    synchronized byte[] picture(String name) {
        return st.pictures.get(name);
    }

    synchronized Object call(Map<String, String> q, byte[] body) {
        String token = q.getOrDefault("wstoken", "");
        Map<String, Object> me = st.privateTokens.get(token);
        if (me == null && !st.publicTokens.contains(token)) return err("invalidtoken", "Invalid token - token not found");
        String fn = q.getOrDefault("wsfunction", "");
        if (fn.isEmpty()) return err("missingparam", "A required parameter (wsfunction) was missing");
        try {
            switch (fn) {
                case "wsapp_social_login": return socialLogin(q);
                case "wsapp_create_users": return createUser(q);
                case "wsapp_request_otp": return requestOtp(q);
                case "wsapp_valid_otp": return validOtp(q);
                case "wsapp_update_users": return updateUser(q);
                case "wsapp_dashboard": return st.seed.get("dashboard");
                case "wsapp_get_categories": return st.seed.get("categories");
                case "mod_constitution_view": return constitution(q);
                case "wsapp_get_courses": return courses(q);
                case "wsapp_get_legal_glossary": return glossary();
                case "wsapp_get_book_contents": return book(q);
                case "wsapp_banner": return banners(q);
                case "wsapp_get_books": return books(q);
                case "wsapp_book_homepage": return bookHome();
                case "wsapp_order_cancel": return cancelOrder(q);
                case "mod_forum_get_forum_discussion_posts": return posts(q);
                default:
            }
            if (!PRIVATE.contains(fn)) return err("invalidrecord", "Can not find data record in database table external_functions.");
            if (me == null) return err("invalidtoken", "Invalid token - token not found");
            if (!Boolean.TRUE.equals(me.get("confirmed"))) return err("usernotconfirmed", "The user account has not been confirmed");
            switch (fn) {
                case "wsapp_me": return profile(me);
                case "wsapp_upload_profile": return uploadPicture(me, q, body);
                case "wsapp_get_added_address": return me.get("addresses");
                case "wsapp_delivery_address": return deliveryAddress(me, q);
                case "wsapp_refercode": return referral(me);
                case "core_user_add_user_device": return addDevice(me, q);
                case "wsapp_get_course_contents": return courseContents(me, q);
                case "mod_audio_view":
                case "mod_vmvideo_view":
                case "mod_classnotes_view":
                case "mod_casestudy_view":
                case "mod_bareacts_view": return moduleFile(me, fn.substring(4, fn.length() - 5), q);
                case "wsapp_bookstore_add_cart": return addToCart(me, q);
                case "wsapp_bookstore_cart_items": return cart(me);
                case "wsapp_bookstore_update_cart": return updateCart(me, q);
                case "wsapp_bookstore_remove_cart": return removeFromCart(me, q);
                case "wsapp_book_discount": return discount(me, q);
                case "wsapp_bookstore_cart_checkout": return checkout(me, q);
                case "wsapp_bookstore_patch_order": return payOrder(me, q);
                case "wsapp_book_orders": return orders(me);
                case "mod_forum_get_forum_discussions_paginated": return discussions(me, q);
                case "mod_forum_add_discussion": return addDiscussion(me, q);
                default: return addPost(me, q);
            }
        } catch (RuntimeException e) {
            return err("invalidparameter", "Invalid parameter value detected");
        }
    }

    // Account

    private Object socialLogin(Map<String, String> q) {
        String key = q.getOrDefault("auth", "") + ":" + q.getOrDefault("token", "");
        if (q.getOrDefault("token", "").isEmpty()) return err("invalidparameter", "Invalid parameter value detected");
        for (Map<String, Object> u : st.users) {
            if (Store.values(u.get("social")).contains(key)) return obj("token", st.tokenFor(u));
        }
        Map<String, Object> u = st.newUser(q.getOrDefault("auth", "social") + st.nextUserId, "", "", "", "", "");
        u.put("confirmed", true);
        Store.values(u.get("social")).add(key);
        return obj("token", st.tokenFor(u));
    }

    private Object createUser(Map<String, String> q) {
        String name = q.getOrDefault("users[0][username]", "").trim().toLowerCase();
        String email = q.getOrDefault("users[0][email]", "").trim();
        String phone = q.getOrDefault("users[0][phone1]", "").trim();
        String bad = "Invalid parameter value detected";
        if (name.isEmpty()) return err("invalidparameter", bad, "Missing required key in single structure: username");
        if (q.getOrDefault("users[0][password]", "").isEmpty()) return err("invalidparameter", bad, "Missing required key in single structure: password");
        if (st.user("username", name) != null) return err("invalidparameter", bad, "Username already exists: " + name);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("invalidparameter", bad, "Email address is invalid: " + email);
        if (st.user("phone1", phone) != null) return err("invalidparameter", bad, "Number already exists: " + phone);
        Map<String, Object> u = st.newUser(name, q.get("users[0][password]"), email, q.getOrDefault("users[0][firstname]", ""),
                q.getOrDefault("users[0][lastname]", ""), phone);
        u.put("religiousbelief", q.getOrDefault("users[0][customfields][0][value]", ""));
        u.put("city", q.getOrDefault("users[0][city]", ""));
        return Collections.singletonList(obj("id", u.get("id"), "username", name));
    }

    private Object requestOtp(Map<String, String> q) {
        Map<String, Object> u = st.user("phone1", q.getOrDefault("phone", "").trim());
        if (u == null) return obj("status", false, "message", "No account uses this phone number");
        String secret = st.otp();
        st.secrets.put(num(u, "id"), secret);
        return obj("status", true, "secret", secret, "userid", u.get("id"));
    }

    synchronized String otpSentTo(String phone) {
        Map<String, Object> u = st.user("phone1", phone);
        return u == null ? null : st.secrets.get(num(u, "id"));
    }

    private Object validOtp(Map<String, String> q) {
        long id = Long.parseLong(q.getOrDefault("userid", "0").trim());
        String secret = st.secrets.get(id);
        Map<String, Object> u = st.user("id", String.valueOf(id));
        if (u == null || secret == null || !secret.equals(q.get("secret"))) return obj("status", false);
        st.secrets.remove(id);
        u.put("confirmed", true);
        return obj("status", true);
    }

    private Object updateUser(Map<String, String> q) {
        Map<String, Object> u = st.user("id", q.getOrDefault("users[0][id]", "").trim());
        if (u == null) return obj("status", false);
        String phone = q.get("users[0][phone1]");
        if (phone != null) {
            Map<String, Object> other = st.user("phone1", phone.trim());
            if (phone.trim().isEmpty() || (other != null && other != u)) return obj("status", false);
        }
        if (q.containsKey("users[0][password]") && q.get("users[0][password]").isEmpty()) return obj("status", false);
        String[][] fields = {{"password", "password"}, {"firstname", "firstname"}, {"lastname", "lastname"},
                {"phone1", "phone1"}, {"email", "email"}, {"icq", "icq"}, {"address", "address"}, {"aim", "aim"},
                {"city", "city"}, {"yahoo", "state"}, {"country", "country"}};
        for (String[] f : fields) {
            String v = q.get("users[0][" + f[0] + "]");
            if (v != null) u.put(f[1], v.trim());
        }
        if ("religiousbelief".equals(q.get("users[0][customfields][0][type]")) && q.containsKey("users[0][customfields][0][value]")) {
            u.put("religiousbelief", q.get("users[0][customfields][0][value]"));
        }
        return obj("status", true);
    }

    // Profile, addresses, referral, devices

    private Object profile(Map<String, Object> u) {
        Map<String, Object> m = obj("id", u.get("id"), "username", u.get("username"), "firstname", u.get("firstname"),
                "lastname", u.get("lastname"), "password", "********", "email", u.get("email"), "phone1", u.get("phone1"),
                "address", u.get("address"), "aim", u.get("aim"), "city", u.get("city"), "state", u.get("state"),
                "religiousbelief", u.get("religiousbelief"), "userpictureurl", st.picture(u));
        if (!str(u, "icq").isEmpty()) m.put("icq", u.get("icq"));
        return m;
    }

    private Object uploadPicture(Map<String, Object> u, Map<String, String> q, byte[] body) {
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(body);
        } catch (IllegalArgumentException e) {
            img = new byte[0];
        }
        boolean jpeg = img.length > 3 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8;
        boolean png = img.length > 8 && img[0] == (byte) 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
        if (!jpeg && !png) return err("invalidimage", "The uploaded file is not an image");
        String name = "u" + u.get("id") + "-" + (st.pictures.size() + 1) + (png ? ".png" : ".jpg");
        st.pictures.put(name, img);
        u.put("picture", st.base + "pictures/" + name);
        return "null";
    }

    private Object deliveryAddress(Map<String, Object> u, Map<String, String> q) {
        Map<String, Object> order = st.orders.get(q.getOrDefault("transactionid", ""));
        if (order == null || num(order, "userid") != num(u, "id") || !"pending".equals(order.get("status"))) return obj("status", false);
        List<Map<String, Object>> addresses = list(u.get("addresses"));
        Map<String, Object> address = null;
        String id = q.getOrDefault("addressid", "");
        if (!id.isEmpty()) {
            for (Map<String, Object> a : addresses) {
                if (str(a, "id").equals(id)) address = a;
            }
            if (address == null) return obj("status", false);
        } else {
            for (String k : new String[] {"address", "city", "pin", "phone"}) {
                if (q.getOrDefault(k, "").trim().isEmpty()) return obj("status", false);
            }
            address = obj("id", st.nextAddressId++, "address", q.get("address").trim(), "city", q.get("city").trim(),
                    "pin", q.get("pin").trim(), "state", q.getOrDefault("state", "").trim(), "country", "India",
                    "phone", q.get("phone").trim());
            addresses.add(address);
        }
        order.put("delivery", address);
        return obj("status", true);
    }

    private Object referral(Map<String, Object> u) {
        Map<String, Object> r = map(st.seed.get("referral"));
        return Collections.singletonList(obj("referalcode", u.get("referalcode"), "validity", r.get("validity"), "referaltitle", r.get("title")));
    }

    private Object addDevice(Map<String, Object> u, Map<String, String> q) {
        Map<String, Object> devices = map(u.get("devices"));
        String uuid = q.getOrDefault("uuid", "");
        if (uuid.isEmpty()) return err("invalidparameter", "Invalid parameter value detected");
        // Ignores appid, platform and version, which Moodle's core_user_add_user_device stores, so
        // here a device is known by its uuid alone.
        if (devices.containsKey(uuid)) {
            return Collections.singletonList(obj("warnings", Collections.singletonList(obj("item", uuid,
                    "warningcode", "existingkeyforthisuser", "message", "This key is already stored for this user"))));
        }
        if (devices.size() >= 3) return err("devicelimit", "Sorry you Can't add more than 3 devices");
        devices.put(uuid, obj("pushid", q.getOrDefault("pushid", ""), "name", q.getOrDefault("name", ""), "model", q.getOrDefault("model", "")));
        return "[ ]";
    }

    // Learning

    private Object constitution(Map<String, String> q) {
        Object url = map(st.seed.get("constitution")).get(q.getOrDefault("id", ""));
        if (url == null) return err("invalidrecord", "Can not find data record in database table constitution.");
        return obj("url", url);
    }

    private Object courses(Map<String, String> q) {
        String category = q.containsKey("options[ids][]") ? q.get("options[ids][]") : q.getOrDefault("options[ids][0]", "");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : list(st.seed.get("courses"))) {
            if (category.isEmpty() || str(c, "category").equals(category.trim())) out.add(c);
        }
        return out;
    }

    private Map<String, Object> course(String id) {
        for (Map<String, Object> c : list(st.seed.get("courses"))) {
            if (str(c, "id").equals(id)) return c;
        }
        return null;
    }

    private boolean mayOpen(Map<String, Object> u, Map<String, Object> course) {
        return num(course, "locked") == 0 || Boolean.TRUE.equals(u.get("access"));
    }

    private Object courseContents(Map<String, Object> u, Map<String, String> q) {
        Map<String, Object> course = course(q.getOrDefault("courseid", "").trim());
        if (course == null) return err("invalidrecord", "Can not find data record in database table course.");
        String format = q.getOrDefault("format", "");
        String query = q.getOrDefault("query", "").trim().toLowerCase();
        boolean open = mayOpen(u, course);
        TreeMap<Long, List<Object>> sections = new TreeMap<>();
        for (Map<String, Object> m : st.modules) {
            if (!str(m, "course").equals(str(course, "id")) || !str(m, "format").equals(format)) continue;
            List<Object> mods = sections.computeIfAbsent(num(m, "section"), k -> new ArrayList<>());
            if (open && str(m, "name").toLowerCase().contains(query)) {
                mods.add(obj("id", m.get("instance"), "name", m.get("name"), "instance", m.get("instance"), "modname", format));
            }
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Long, List<Object>> e : sections.entrySet()) {
            out.add(obj("id", e.getKey(), "section", e.getKey(), "modules", e.getValue()));
        }
        return out;
    }

    private Object moduleFile(Map<String, Object> u, String format, Map<String, String> q) {
        for (Map<String, Object> m : st.modules) {
            if (str(m, "instance").equals(q.getOrDefault("id", "").trim()) && str(m, "format").equals(format)) {
                if (!mayOpen(u, course(str(m, "course")))) return err("requireloginerror", "Course or activity not accessible.");
                return m.containsKey("hash") ? obj("hash", m.get("hash")) : obj("url", m.get("url"));
            }
        }
        return err("invalidrecord", "Can not find data record in database table " + format + ".");
    }

    private Object glossary() {
        TreeMap<String, List<Object>> out = new TreeMap<>();
        for (Map<String, Object> w : list(st.seed.get("glossary"))) {
            String word = str(w, "word");
            out.computeIfAbsent(word.substring(0, 1).toUpperCase(), k -> new ArrayList<>()).add(obj("word", word, "text", w.get("text")));
        }
        return out;
    }

    // Shop

    private Object book(Map<String, String> q) {
        Map<String, Object> b = st.product("id", q.getOrDefault("id", "").trim());
        return b != null ? b : err("invalidrecord", "Can not find data record in database table bookstore.");
    }

    private Object banners(Map<String, String> q) {
        List<Object> out = new ArrayList<>();
        for (Object url : (List<?>) map(st.seed.get("banners")).getOrDefault(q.getOrDefault("section", ""), new ArrayList<>())) {
            out.add(obj("url", url));
        }
        return out;
    }

    private Object books(Map<String, String> q) {
        String category = q.getOrDefault("categoryid", "").trim();
        String search = q.getOrDefault("search", "").trim().toLowerCase();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : st.books) {
            String text = (str(b, "title") + " " + str(b, "author") + " " + str(b, "publisher")).toLowerCase();
            if ((category.isEmpty() || str(b, "category").equals(category)) && text.contains(search)) out.add(b);
        }
        if ("desc".equalsIgnoreCase(q.get("order"))) Collections.reverse(out);
        if (q.containsKey("limit")) {
            int limit = Integer.parseInt(q.get("limit").trim());
            if (limit > 0 && out.size() > limit) out = new ArrayList<>(out.subList(0, limit));
        }
        return out;
    }

    private Object bookHome() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : list(st.seed.get("bookcategories"))) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> b : st.books) {
                if (str(b, "category").equals(str(c, "id"))) items.add(b);
            }
            out.add(obj("id", c.get("id"), "name", c.get("name"), "items", items));
        }
        return out;
    }

    private Map<String, Object> cartOf(Map<String, Object> u) {
        return map(u.get("cart"));
    }

    private Object addToCart(Map<String, Object> u, Map<String, String> q) {
        Map<String, Object> b = st.product("productid", q.getOrDefault("productid", "").trim());
        if (b == null) return obj("status", false, "message", "Product not found");
        cartOf(u).merge(str(b, "productid"), 1L, (a, c) -> (Long) a + (Long) c);
        return obj("status", true);
    }

    private double[] totals(Map<String, Object> u) {
        double sub = 0;
        for (Map.Entry<String, Object> e : cartOf(u).entrySet()) {
            sub += dbl(st.product("productid", e.getKey()), "price") * (Long) e.getValue();
        }
        double tax = money(sub * dbl(st.seed, "taxpercent") / 100);
        return new double[] {money(sub), tax, money(sub + tax)};
    }

    private Object cart(Map<String, Object> u) {
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, Object> e : cartOf(u).entrySet()) {
            Map<String, Object> b = st.product("productid", e.getKey());
            items.add(obj("id", b.get("productid"), "title", b.get("title"), "author", b.get("author"),
                    "picture", b.get("picture"), "price", b.get("price"), "qty", e.getValue()));
        }
        double[] t = totals(u);
        return obj("subtotal", t[0], "tax", t[1], "total", t[2], "items", items);
    }

    private Object updateCart(Map<String, Object> u, Map<String, String> q) {
        String id = q.getOrDefault("productid", "").trim();
        long qty = Long.parseLong(q.getOrDefault("qty", "").trim());
        if (st.product("productid", id) == null) return obj("status", false);
        if (qty <= 0) cartOf(u).remove(id);
        else cartOf(u).put(id, qty);
        return obj("status", true);
    }

    private Object removeFromCart(Map<String, Object> u, Map<String, String> q) {
        return obj("status", cartOf(u).remove(q.getOrDefault("productid", "").trim()) != null);
    }

    private String couponError(Map<String, Object> u, String code) {
        Map<String, Object> c = st.coupons.get(code);
        if (c == null) return "coupon_invalid";
        if (cartOf(u).isEmpty()) return "cart_empty";
        if (LocalDate.now().isAfter(LocalDate.parse(str(c, "expires")))) return "coupon_expired";
        if (num(c, "uses") >= num(c, "limit")) return "limit_expired";
        return "";
    }

    private Object discount(Map<String, Object> u, Map<String, String> q) {
        String code = q.getOrDefault("couponcode", "").trim();
        String error = couponError(u, code);
        if (!error.isEmpty()) return obj("error", error);
        return obj("error", "", "discountprice", str(st.coupons.get(code), "discountprice"));
    }

    private Object checkout(Map<String, Object> u, Map<String, String> q) {
        if (cartOf(u).isEmpty()) return err("cartempty", "Your cart is empty");
        String code = q.getOrDefault("couponcode", "").trim();
        double[] t = totals(u);
        double off = couponError(u, code).isEmpty() ? Math.min(t[2], dbl(st.coupons.get(code), "discountprice")) : 0;
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, Object> e : cartOf(u).entrySet()) {
            items.add(st.item(st.product("productid", e.getKey()), (Long) e.getValue()));
        }
        String id = String.valueOf(st.nextOrderId++);
        double total = money(t[2] - off);
        st.orders.put(id, obj("id", id, "orderid", "GR" + id, "userid", u.get("id"), "status", "pending", "items", items,
                "total", total, "coupon", off > 0 ? code : "", "date", now()));
        return obj("id", id, "total", Json.write(total));
    }

    private Object payOrder(Map<String, Object> u, Map<String, String> q) {
        Map<String, Object> o = st.orders.get(q.getOrDefault("transactionid", "").trim());
        if (o == null || num(o, "userid") != num(u, "id") || !"pending".equals(o.get("status")) || !"1".equals(q.get("status"))) {
            return obj("status", false);
        }
        o.put("status", "confirmed");
        o.put("gateway", q.getOrDefault("gateway", ""));
        o.put("txnid", q.getOrDefault("txnid", ""));
        String date = q.getOrDefault("purchasedate", "").trim();
        o.put("date", date.matches("\\d+") ? Long.parseLong(date) : now());
        for (Map<String, Object> it : list(o.get("items"))) cartOf(u).remove(str(it, "productid"));
        Map<String, Object> coupon = st.coupons.get(str(o, "coupon"));
        if (coupon != null) coupon.put("uses", num(coupon, "uses") + 1);
        return obj("status", true);
    }

    private Object orders(Map<String, Object> u) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> o : st.orders.values()) {
            if (num(o, "userid") == num(u, "id") && !"pending".equals(o.get("status"))) mine.add(o);
        }
        mine.sort((a, b) -> Long.compare(num(b, "date"), num(a, "date")));
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> o : mine) {
            for (Map<String, Object> it : list(o.get("items"))) {
                rows.add(obj("transactionid", o.get("id"), "title", it.get("title"), "author", it.get("author"),
                        "imageurl", it.get("imageurl"), "qty", it.get("qty"), "total", money(dbl(it, "price") * num(it, "qty")),
                        "orderid", o.get("orderid"), "status", o.get("status"), "orderdate", o.get("date")));
            }
        }
        return rows;
    }

    private Object cancelOrder(Map<String, String> q) {
        Map<String, Object> o = st.orders.get(q.getOrDefault("transactionid", "").trim());
        if (o == null) return obj("status", false, "message", "Order not found");
        if (!"confirmed".equals(o.get("status"))) return obj("status", false, "message", "This order can not be cancelled");
        o.put("status", "cancelled");
        return obj("status", true, "message", "Your order cancellation has been successfully processed");
    }

    // Forum 4

    private Map<String, Object> discussion(String id) {
        for (Map<String, Object> d : st.discussions) {
            if (str(d, "discussion").equals(id)) return d;
        }
        return null;
    }

    private Object postOut(Map<String, Object> d, Map<String, Object> p) {
        Map<String, Object> author = st.user("id", str(p, "userid"));
        // Returns only part of the post fields that Moodle's mod_forum_get_forum_discussion_posts
        // gives, with no modified, children, canreply or attachment fields.
        return obj("id", p.get("id"), "discussion", d.get("discussion"), "parent", p.getOrDefault("parent", 0L),
                "userid", p.get("userid"), "userfullname", st.fullName(author), "userpictureurl", st.picture(author),
                "created", p.get("created"), "subject", p.get("subject"), "message", p.get("message"));
    }

    private Object forumDenied(Map<String, Object> u) {
        return "none".equals(u.get("forum"))
                ? err("requireloginerror", "Course or activity not accessible.")
                : err("nopermissions", "Sorry, you are not allowed to post to this forum");
    }

    private Object discussions(Map<String, Object> u, Map<String, String> q) {
        if (!"4".equals(q.getOrDefault("forumid", "").trim())) return err("invalidrecord", "Can not find data record in database table forum.");
        if ("none".equals(u.get("forum"))) return err("notenrolled", "You are not enrolled in this course", "Not enrolled");
        // Ignores sortby, sortdirection, page and perpage and orders by the first post's created
        // time; Moodle's function honours those parameters and by default sorts by last
        // modification, so there a new reply moves a discussion up.
        List<Map<String, Object>> sorted = new ArrayList<>(st.discussions);
        sorted.sort((a, b) -> Long.compare(num(list(b.get("posts")).get(0), "created"), num(list(a.get("posts")).get(0), "created")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : sorted) {
            List<Map<String, Object>> posts = list(d.get("posts"));
            Map<String, Object> first = posts.get(0);
            Map<String, Object> author = st.user("id", str(first, "userid"));
            out.add(obj("id", first.get("id"), "discussion", d.get("discussion"), "name", first.get("subject"),
                    "userfullname", st.fullName(author), "userpictureurl", st.picture(author), "created", first.get("created"),
                    "message", first.get("message"), "numreplies", posts.size() - 1));
        }
        return obj("discussions", out, "warnings", new ArrayList<>());
    }

    private Object addDiscussion(Map<String, Object> u, Map<String, String> q) {
        if (!"4".equals(q.getOrDefault("forumid", "").trim())) return err("invalidrecord", "Can not find data record in database table forum.");
        if (!"post".equals(u.get("forum"))) return forumDenied(u);
        String subject = q.getOrDefault("subject", "").trim();
        String message = q.getOrDefault("message", "").trim();
        if (subject.isEmpty() || message.isEmpty()) return err("invalidparameter", "Invalid parameter value detected");
        long id = st.nextDiscussionId++;
        List<Object> posts = new ArrayList<>();
        posts.add(obj("id", st.nextPostId++, "userid", u.get("id"), "created", now(), "subject", subject, "message", message));
        st.discussions.add(obj("discussion", id, "posts", posts));
        return obj("discussionid", id, "warnings", new ArrayList<>());
    }

    private Object posts(Map<String, String> q) {
        Map<String, Object> d = discussion(q.getOrDefault("discussionid", "").trim());
        if (d == null) return err("invalidrecord", "Can not find data record in database table forum_discussions.");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : list(d.get("posts"))) out.add(0, postOut(d, p));
        return obj("posts", out, "warnings", new ArrayList<>());
    }

    private Object addPost(Map<String, Object> u, Map<String, String> q) {
        String postid = q.getOrDefault("postid", "").trim();
        for (Map<String, Object> d : st.discussions) {
            for (Map<String, Object> p : list(d.get("posts"))) {
                if (!str(p, "id").equals(postid)) continue;
                if (!"post".equals(u.get("forum"))) return forumDenied(u);
                String message = q.getOrDefault("message", "").trim();
                if (message.isEmpty()) return err("invalidparameter", "Invalid parameter value detected");
                String subject = q.getOrDefault("subject", "").trim();
                if (subject.isEmpty()) subject = "Re: " + str(list(d.get("posts")).get(0), "subject");
                long id = st.nextPostId++;
                list(d.get("posts")).add(obj("id", id, "parent", p.get("id"), "userid", u.get("id"), "created", now(),
                        "subject", subject, "message", message));
                return obj("postid", id, "warnings", new ArrayList<>());
            }
        }
        return err("invalidrecord", "Can not find data record in database table forum_posts.");
    }
}
