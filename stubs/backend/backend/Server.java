/*
 * Stands in for the app's own server, which can't be had: the PHP service under /Services1/index.php/<name>
 * (with register.php and unregister.php for push keys), its file store under /Services1/<path> and the storage
 * service under /webapi/<name>. A small working replacement: seed data from stubs/backend/backend/seed.json,
 * everything users change (accounts, addresses, orders and their history, stored files, subscriptions, push
 * registrations) kept in memory. Listens on 127.0.0.1 ports 80, 1000 and 3000 and routes by path whatever the
 * Host header says. Every reply is computed from that state and the request.
 */
package backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public final class Server implements HttpHandler {

    public static final String SEED = "stubs/backend/backend/seed.json";
    public static final int[] PORTS = {80, 1000, 3000};

    private final JsonObject seed;
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> addresses = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> stored = new ArrayList<>();
    private final Map<String, JsonObject> activePlans = new HashMap<>();
    private final Map<String, JsonObject> pendingPlans = new HashMap<>();
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final Set<String> cutFiles = new HashSet<>();
    private final Random random = new Random();
    private int nextId = 1;
    private int nextOrder = 1001;

    /** A request refused with a message; becomes {"status":"fail","message":..}. */
    private static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    private static final class Req {
        final Map<String, String> f = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final Map<String, byte[]> fileData = new HashMap<>();
    }

    private Server(JsonObject seed) {
        this.seed = seed;
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("files").entrySet()) {
            files.put(e.getKey(), Base64.getDecoder().decode(e.getValue().getAsString()));
        }
        for (JsonElement u : seed.getAsJsonArray("users")) {
            users.add(u.getAsJsonObject().deepCopy());
        }
    }

    // ---- start and test hooks ----

    /** The test hooks, published through the platform MBean server so every class loader of the JVM reaches them. */
    public interface Control {
        boolean markPaid(String userId);

        Map<String, String> registration(String gcmKey);

        boolean cutDownloads(String path);
    }

    /** Starts the server once per JVM (idempotent, also across class loaders); throws if a port can't be bound. */
    public static synchronized void start() throws IOException {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        if (mbs.isRegistered(control())) {
            return;
        }
        File dir = new File("").getAbsoluteFile();
        File file = new File(dir, SEED);
        while (!file.exists() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
            file = new File(dir, SEED);
        }
        JsonObject seed;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        final Server server = new Server(seed);
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }
        });
        List<HttpServer> started = new ArrayList<>();
        try {
            for (int port : PORTS) {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                http.createContext("/", server);
                http.setExecutor(pool);
                http.start();
                started.add(http);
            }
            mbs.registerMBean(new StandardMBean(new Control() {
                @Override
                public boolean markPaid(String userId) {
                    synchronized (server) {
                        return server.markPaidNow(userId);
                    }
                }

                @Override
                public Map<String, String> registration(String gcmKey) {
                    synchronized (server) {
                        return server.devices.get(gcmKey);
                    }
                }

                @Override
                public boolean cutDownloads(String path) {
                    synchronized (server) {
                        return server.cutFiles.add(path) || !server.cutFiles.remove(path);
                    }
                }
            }, Control.class), control());
        } catch (IOException | JMException e) {
            for (HttpServer http : started) {
                http.stop(0);
            }
            throw new IOException("backend: cannot listen on 127.0.0.1 ports " + Arrays.toString(PORTS) + ": " + e, e);
        }
    }

    private static ObjectName control() {
        try {
            return new ObjectName("backend:type=Server");
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(String operation, String arg) {
        try {
            return ManagementFactory.getPlatformMBeanServer().invoke(control(), operation, new Object[]{arg},
                    new String[]{String.class.getName()});
        } catch (JMException e) {
            throw new IllegalStateException("backend server not started", e);
        }
    }

    /** Test hook only: the user's pending paid storage plan counts as paid and becomes active; false when none is pending. */
    public static boolean markPaid(String userId) {
        return (Boolean) invoke("markPaid", userId);
    }

    /** Test hook only: the fields register.php keeps for a push key, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> registration(String gcmKey) {
        return (Map<String, String>) invoke("registration", gcmKey);
    }

    /**
     * Test hook only: every download of this stored file (its path under /Services1/) breaks off midway, as on a
     * dropped connection, until it is called again for the same path; returns whether downloads now break off.
     */
    public static boolean cutDownloads(String path) {
        return (Boolean) invoke("cutDownloads", path);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend: listening on 127.0.0.1 ports " + Arrays.toString(PORTS));
        Thread.currentThread().join();
    }

    private boolean markPaidNow(String userId) {
        JsonObject p = pendingPlans.remove(userId);
        if (p == null) {
            return false;
        }
        p.addProperty("paid", "1");
        activePlans.put(userId, p);
        return true;
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            Req r = new Req();
            parseForm(ex.getRequestURI().getRawQuery(), r);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(body, type, r);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), r);
            }
            String name = null;
            if (path.startsWith("/Services1/index.php/")) {
                name = path.substring("/Services1/index.php/".length());
            } else if (path.startsWith("/webapi/")) {
                name = path.substring("/webapi/".length());
            } else if (path.startsWith("/Services1/")) {
                byte[] data;
                boolean cut;
                synchronized (this) {
                    data = files.get(path.substring("/Services1/".length()));
                    cut = cutFiles.contains(path.substring("/Services1/".length()));
                }
                if (data != null && cut) { // half the file, then the connection closes before the reply ends
                    ex.sendResponseHeaders(200, 0);
                    ex.getResponseBody().write(data, 0, data.length / 2);
                    ex.getResponseBody().flush();
                    throw new IOException("connection dropped midway through " + path);
                }
                send(ex, data == null ? 404 : 200, data == null ? "text/plain" : contentType(path),
                        data == null ? ("Not found: " + path).getBytes(StandardCharsets.UTF_8) : data);
                return;
            }
            JsonObject reply;
            if (name == null) {
                reply = fail("Unknown path " + path);
            } else {
                synchronized (this) {
                    try {
                        reply = call(name, r);
                    } catch (Fail e) {
                        reply = fail(e.getMessage());
                    }
                }
            }
            send(ex, 200, "application/json; charset=utf-8", new GsonBuilder().disableHtmlEscaping().create().toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject call(String name, Req r) {
        switch (name) {
            case "loginConsumer": return login(r);
            case "forgotConsumerPassword": return forgotPassword(r);
            case "getTNC": return list("Terms and conditions", one("tnc", seed.get("tnc").getAsString()));
            case "getLocation": return list("Cities", seed.getAsJsonArray("cities"));
            case "getCategory": return categories(r);
            case "logoutConsumer": user(need(r, "id_user"));
                return ok("You have been logged out");
            case "changeConsumerPassword": return changePassword(r);
            case "getConsumerProfile": return profile(user(need(r, "id_user")), "Profile details");
            case "setConsumerProfile": return setProfile(r);
            case "uploadConsumerProfilePic": return uploadProfilePic(r);
            case "register.php": return register(r);
            case "unregister.php": return unregister(r);
            case "getAllAddress": return getAddresses(r);
            case "setNewAddress": return setAddress(r);
            case "getAllProvider": return providers(r);
            case "getPackageDetails": return packageDetails(r);
            case "getPackagesNew": return r.f.containsKey("lat") || r.f.containsKey("lon") ? packageSections(r) : packageSearch(r);
            case "getHomeCare": return search(r, seed.getAsJsonArray("homecare"), "home care service");
            case "getEmergencyServices": return search(r, seed.getAsJsonArray("emergency"), "emergency service");
            case "getSpeciality": return search(r, seed.getAsJsonArray("specialities"), "speciality");
            case "getDiagnostics": return diagnostics(r);
            case "placeOrder": return placeOrder(r);
            case "getPlaceOrder": return list("Order details", one(orderOut(order(need(r, "order_id")))));
            case "getPlaceOrderList": return orderList(r);
            case "cancelOrder": return cancelOrder(r);
            case "applyPromo": return applyPromo(r);
            case "IsSubscribed": return isSubscribed(r);
            case "GetStoragSubscriptPlans": return plans();
            case "SubscribeStoragePlan": return subscribe(r);
            case "GetMyFilesFromStorage": return myFiles(r);
            case "AddFileInStorage": return addFile(r);
            default: throw new Fail("Unknown service " + name);
        }
    }

    // ---- account ----

    private JsonObject login(Req r) {
        String mobile = need(r, "mobile");
        String password = need(r, "password");
        JsonObject u = userByMobile(mobile);
        if (password.equals(s(u, "activationcode"))) {
            u.remove("activationcode");
        } else if (!password.equals(s(u, "password"))) {
            throw new Fail("Incorrect password for mobile number " + mobile);
        }
        return profile(u, "Welcome " + s(u, "fname"));
    }

    private JsonObject forgotPassword(Req r) {
        JsonObject u = userByMobile(need(r, "mobile"));
        String code = String.valueOf(100000 + random.nextInt(900000));
        u.addProperty("activationcode", code);
        JsonObject o = ok("An activation code has been sent by SMS to your mobile number ending "
                + s(u, "mobile").substring(Math.max(0, s(u, "mobile").length() - 4)) + "; sign in with it");
        o.addProperty("activationcode", code);
        return o;
    }

    private JsonObject changePassword(Req r) {
        JsonObject u = user(need(r, "id_user"));
        String old = need(r, "old_password");
        String neu = need(r, "new_password");
        if (!old.equals(s(u, "password"))) {
            throw new Fail("The old password is incorrect");
        }
        if (neu.equals(old)) {
            throw new Fail("The new password must differ from the old one");
        }
        u.addProperty("password", neu);
        return ok("Your password has been changed");
    }

    private JsonObject profile(JsonObject u, String message) {
        JsonObject p = new JsonObject();
        for (String k : new String[]{"consumer_user_id", "mobile", "user_type_id", "fname", "lname", "email", "image",
                "profile_id", "gender", "login_type"}) {
            p.addProperty(k, s(u, k));
        }
        return list(message, one(p));
    }

    private JsonObject setProfile(Req r) {
        JsonObject j = json(need(r, "json"));
        JsonObject u = user(field(j, "id_user"));
        String gender = s(j, "gender").toUpperCase(Locale.ROOT);
        if (!gender.equals("M") && !gender.equals("F")) {
            throw new Fail("Please select gender");
        }
        if (s(j, "fname").trim().isEmpty()) {
            throw new Fail("First name is required");
        }
        String email = s(j, "email").trim();
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail("Invalid email address " + email);
        }
        u.addProperty("fname", s(j, "fname").trim());
        u.addProperty("lname", s(j, "lname").trim());
        u.addProperty("email", email);
        u.addProperty("gender", gender);
        return ok("Profile updated successfully");
    }

    private JsonObject uploadProfilePic(Req r) {
        JsonObject u = user(need(r, "id_user"));
        byte[] data = r.fileData.get("image");
        if (data == null || data.length == 0) {
            throw new Fail("No picture received");
        }
        String path = "uploads/profile/" + s(u, "consumer_user_id") + "_" + (nextId++) + extension(r.fileNames.get("image"), ".jpg");
        files.put(path, data);
        u.addProperty("image", path);
        JsonObject o = ok("Profile picture updated");
        o.addProperty("image", path);
        return o;
    }

    private JsonObject register(Req r) {
        String key = need(r, "gcm_key");
        Map<String, String> d = new LinkedHashMap<>(r.f);
        d.put("registered", now());
        devices.put(key, Collections.unmodifiableMap(d));
        return ok("Device registered");
    }

    private JsonObject unregister(Req r) {
        if (devices.remove(need(r, "gcm_key")) == null) {
            throw new Fail("Device is not registered");
        }
        return ok("Device unregistered");
    }

    private JsonObject categories(Req r) {
        JsonObject city = city(need(r, "location_id"));
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            a.add(e.getAsJsonObject().deepCopy());
        }
        return list("Services in " + s(city, "city_name"), a);
    }

    // ---- addresses ----

    private JsonObject getAddresses(Req r) {
        String uid = s(user(need(r, "id_user")), "consumer_user_id");
        String loc = opt(r, "location_id");
        boolean onlyDefault = "1".equals(opt(r, "is_default"));
        JsonArray a = new JsonArray();
        for (JsonObject ad : addresses) {
            if (s(ad, "id_user").equals(uid) && (loc.isEmpty() || loc.equals(s(ad, "location_id")))
                    && (!onlyDefault || "1".equals(s(ad, "isdefault")))) {
                a.add(ad.deepCopy());
            }
        }
        if (a.size() == 0) {
            throw new Fail(onlyDefault ? "No default address found, please add your address" : "No address found, please add your address");
        }
        return list(a.size() + " address(es) found", a);
    }

    private JsonObject setAddress(Req r) {
        JsonObject j = json(need(r, "json"));
        String uid = s(user(field(j, "id_user")), "consumer_user_id");
        for (String k : new String[]{"name", "address", "latitude", "longitude", "location_id"}) {
            field(j, k);
        }
        city(s(j, "location_id"));
        double lat = number(s(j, "latitude"), "latitude");
        double lng = number(s(j, "longitude"), "longitude");
        if (lat == 0 && lng == 0) {
            throw new Fail("Please pick the address location on the map");
        }
        JsonObject ad = new JsonObject();
        for (String k : new String[]{"name", "house_number", "building", "address", "mobile", "email", "latitude", "longitude", "location_id"}) {
            ad.addProperty(k, s(j, k).trim());
        }
        ad.addProperty("id", String.valueOf(nextId++));
        ad.addProperty("id_user", uid);
        ad.addProperty("status", "1");
        boolean hasDefault = false;
        for (JsonObject other : addresses) {
            hasDefault |= s(other, "id_user").equals(uid) && s(other, "location_id").equals(s(ad, "location_id"))
                    && "1".equals(s(other, "isdefault"));
        }
        boolean isDefault = "1".equals(s(j, "isdefault")) || !hasDefault;
        if (isDefault) {
            for (JsonObject other : addresses) {
                if (s(other, "id_user").equals(uid) && s(other, "location_id").equals(s(ad, "location_id"))) {
                    other.addProperty("isdefault", "0");
                }
            }
        }
        ad.addProperty("isdefault", isDefault ? "1" : "0");
        addresses.add(ad);
        JsonObject o = ok(isDefault ? "Address saved as your default address" : "Address saved");
        o.addProperty("id", s(ad, "id"));
        return o;
    }

    // ---- catalogue ----

    private JsonObject providers(Req r) {
        String cat = need(r, "catgory_id");
        double lat = number(need(r, "lat"), "lat");
        double lon = number(need(r, "lon"), "lon");
        JsonObject city = city(need(r, "location_id"));
        boolean nearAddress = "1".equals(opt(r, "addr_flag"));
        List<String> ids = new ArrayList<>();
        for (String id : opt(r, "productids").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        if (!opt(r, "count").isEmpty() && !opt(r, "count").equals(String.valueOf(ids.size()))) {
            throw new Fail("count " + opt(r, "count") + " does not match the " + ids.size() + " product ids");
        }
        if (!cat.equals("1") && ids.isEmpty()) {
            throw new Fail("Please select at least one test");
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement pe : seed.getAsJsonArray("providers")) {
            JsonObject p = pe.getAsJsonObject();
            if (!s(p, "category_id").equals(cat) || !s(p, "city_id").equals(s(city, "id"))) {
                continue;
            }
            List<String> names = new ArrayList<>(), prices = new ArrayList<>(), discounts = new ArrayList<>(), mdPrices = new ArrayList<>();
            double total = 0;
            for (String id : ids) {
                JsonObject t = find(p.getAsJsonArray("tests"), "id", id);
                if (t == null) {
                    break;
                }
                double price = Double.parseDouble(s(t, "price"));
                double md = Math.round(price * (1 - Double.parseDouble(s(t, "discount")) / 100));
                names.add(s(find(seed.getAsJsonArray("tests"), "id", id), "name"));
                prices.add(s(t, "price"));
                discounts.add(s(t, "discount"));
                mdPrices.add(amount(md));
                total += md;
            }
            if (names.size() < ids.size()) {
                continue;
            }
            for (JsonElement ae : p.getAsJsonArray("addresses")) {
                JsonObject a = ae.getAsJsonObject();
                double km = distance(lat, lon, Double.parseDouble(s(a, "lat")), Double.parseDouble(s(a, "lng")));
                if (nearAddress && km > Double.parseDouble(s(a, "radius"))) {
                    continue;
                }
                JsonObject row = new JsonObject();
                row.addProperty("id", s(p, "id"));
                row.addProperty("name", s(p, "name"));
                row.addProperty("provider_category_id", s(p, "provider_category_id"));
                for (String k : new String[]{"provider_address_id", "details", "radius", "lat", "lng", "wait_time"}) {
                    row.addProperty(k, s(a, k));
                }
                row.addProperty("distance", String.format(Locale.ROOT, "%.1f", km));
                row.addProperty("test_ids", String.join("#", ids));
                row.addProperty("test_name", String.join("#", names));
                row.addProperty("test_price", String.join("#", prices));
                row.addProperty("test_md_discount", String.join("#", discounts));
                row.addProperty("test_md_price", String.join("#", mdPrices));
                row.addProperty("test_discount", String.join("#", discounts));
                row.addProperty("test_new_price", String.join("#", mdPrices));
                row.addProperty("price", ids.isEmpty() ? "" : amount(total));
                for (String k : new String[]{"offer_type", "offer_details", "from_date", "to_date"}) {
                    row.addProperty(k, s(p, k));
                }
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            String what = cat.equals("1") ? "No pharmacy" : cat.equals("2") ? "No lab offering all the selected tests" : "No provider";
            throw new Fail(what + (nearAddress ? " serves your address" : " found in " + s(city, "city_name")));
        }
        rows.sort(new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(Double.parseDouble(s(a, "distance")), Double.parseDouble(s(b, "distance")));
            }
        });
        JsonArray a = new JsonArray();
        for (JsonObject row : rows) {
            a.add(row);
        }
        return list(rows.size() + " providers " + (nearAddress ? "near your address" : "in " + s(city, "city_name")), a);
    }

    private JsonObject packageDetails(Req r) {
        JsonObject city = city(need(r, "key"));
        JsonObject pkg = find(seed.getAsJsonArray("packages"), "id", need(r, "id"));
        if (pkg == null) {
            throw new Fail("Package " + r.f.get("id") + " not found");
        }
        JsonArray offers = offers(pkg, city, opt(r, "lat"), opt(r, "lon"));
        if (offers.size() == 0) {
            throw new Fail(s(pkg, "name") + " is not offered in " + s(city, "city_name"));
        }
        JsonObject o = ok(s(pkg, "name"));
        o.addProperty("id", s(pkg, "id"));
        o.addProperty("name", s(pkg, "name"));
        o.add("packageArray", offers);
        return o;
    }

    private JsonObject packageSections(Req r) {
        JsonObject city = city(need(r, "key"));
        JsonArray sections = new JsonArray();
        for (JsonElement se : seed.getAsJsonArray("package_sections")) {
            JsonObject section = se.getAsJsonObject();
            JsonArray all = new JsonArray();
            for (JsonElement pe : seed.getAsJsonArray("packages")) {
                if (s(pe.getAsJsonObject(), "section_id").equals(s(section, "id"))) {
                    all.addAll(offers(pe.getAsJsonObject(), city, opt(r, "lat"), opt(r, "lon")));
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("id", s(section, "id"));
            out.addProperty("name", s(section, "name"));
            out.add("packageArray", all);
            sections.add(out);
        }
        return list("Health packages in " + s(city, "city_name"), sections);
    }

    /** Package search (SearchTestActivity, SearchOtherServicesActivity): one row a package, its lowest price. */
    private JsonObject packageSearch(Req r) {
        JsonObject city = opt(r, "id_location").isEmpty() ? null : city(opt(r, "id_location"));
        JsonArray a = new JsonArray();
        for (JsonElement pe : seed.getAsJsonArray("packages")) {
            JsonObject pkg = pe.getAsJsonObject();
            double lowest = Double.MAX_VALUE;
            for (JsonElement oe : offers(pkg, city, "", "")) {
                JsonObject offer = oe.getAsJsonObject();
                lowest = Math.min(lowest, Double.parseDouble(!s(offer, "new_price").isEmpty() ? s(offer, "new_price")
                        : !s(offer, "md_price").isEmpty() ? s(offer, "md_price") : s(offer, "price")));
            }
            if (lowest < Double.MAX_VALUE && matches(pkg, opt(r, "key"))) {
                JsonObject row = new JsonObject();
                row.addProperty("id", s(pkg, "id"));
                row.addProperty("name", s(pkg, "name"));
                row.addProperty("price", amount(lowest));
                row.addProperty("details", s(pkg, "details"));
                a.add(row);
            }
        }
        return found(a, opt(r, "key"), "package");
    }

    /** The provider offers of a package in a city (any city when null), each provider's addresses nearest first. */
    private JsonArray offers(JsonObject pkg, JsonObject city, String lat, String lon) {
        JsonArray out = new JsonArray();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        for (JsonElement oe : seed.getAsJsonArray("package_offers")) {
            JsonObject o = oe.getAsJsonObject();
            JsonObject p = find(seed.getAsJsonArray("providers"), "id", s(o, "provider_id"));
            if (!s(o, "package_id").equals(s(pkg, "id")) || (city != null && !s(p, "city_id").equals(s(city, "id")))) {
                continue;
            }
            boolean live = s(o, "from_date").compareTo(today) <= 0 && s(o, "to_date").compareTo(today) >= 0;
            double price = Double.parseDouble(s(o, "price"));
            String discount = live ? s(o, "discount") : "";
            String md = live ? s(o, "md_discount") : "";
            JsonObject e = new JsonObject();
            e.addProperty("provider_package_id", s(o, "provider_package_id"));
            e.addProperty("provider_name", s(p, "name"));
            e.addProperty("provider_category_id", s(p, "provider_category_id"));
            e.addProperty("provider_id", s(p, "id"));
            e.addProperty("packages_id", s(pkg, "id"));
            e.addProperty("provider_package", s(pkg, "name"));
            e.addProperty("price", s(o, "price"));
            e.addProperty("package_detail", s(pkg, "details"));
            e.addProperty("package_description", s(pkg, "description"));
            e.addProperty("md_discount", md);
            e.addProperty("md_price", md.isEmpty() ? "" : amount(Math.round(price * (1 - Double.parseDouble(md) / 100))));
            e.addProperty("discount", discount);
            e.addProperty("new_price", discount.isEmpty() ? "" : amount(Math.round(price * (1 - Double.parseDouble(discount) / 100))));
            e.addProperty("offer_type", live ? s(o, "offer_type") : "");
            e.addProperty("offer_details", live ? s(o, "offer_details") : "");
            e.addProperty("from_date", s(o, "from_date"));
            e.addProperty("to_date", s(o, "to_date"));
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement ae : p.getAsJsonArray("addresses")) {
                JsonObject a = ae.getAsJsonObject();
                JsonObject ad = new JsonObject();
                for (String k : new String[]{"provider_address_id", "details", "radius", "lat", "lng", "wait_time"}) {
                    ad.addProperty(k, s(a, k));
                }
                try {
                    ad.addProperty("distance", String.format(Locale.ROOT, "%.1f", distance(Double.parseDouble(lat),
                            Double.parseDouble(lon), Double.parseDouble(s(a, "lat")), Double.parseDouble(s(a, "lng")))));
                } catch (NumberFormatException ignored) {
                    ad.addProperty("distance", "");
                }
                list.add(ad);
            }
            list.sort(new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Double.compare(km(a), km(b));
                }
            });
            JsonArray addressArray = new JsonArray();
            for (JsonObject ad : list) {
                addressArray.add(ad);
            }
            e.add("addressArray", addressArray);
            out.add(e);
        }
        return out;
    }

    private JsonObject diagnostics(Req r) {
        JsonObject city = city(need(r, "id_location"));
        JsonArray a = new JsonArray();
        for (JsonElement te : seed.getAsJsonArray("tests")) {
            JsonObject t = te.getAsJsonObject();
            if (t.getAsJsonArray("cities").contains(city.get("id")) && matches(t, opt(r, "key"))) {
                a.add(row(t));
            }
        }
        return found(a, opt(r, "key"), "test in " + s(city, "city_name"));
    }

    private JsonObject search(Req r, JsonArray items, String what) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            if (matches(e.getAsJsonObject(), opt(r, "key"))) {
                JsonObject row = row(e.getAsJsonObject());
                if (e.getAsJsonObject().has("gender")) {
                    row.addProperty("gender", s(e.getAsJsonObject(), "gender"));
                }
                a.add(row);
            }
        }
        try {
            return found(a, opt(r, "key"), what);
        } catch (Fail none) {
            // no match is an ok reply with an empty list: these lists' screens show it as an empty list
            return list(none.getMessage(), a);
        }
    }

    private static JsonObject row(JsonObject item) {
        JsonObject row = new JsonObject();
        for (String k : new String[]{"id", "name", "price", "details"}) {
            row.addProperty(k, s(item, k));
        }
        return row;
    }

    private static boolean matches(JsonObject item, String key) {
        return s(item, "name").toLowerCase(Locale.ROOT).contains(key.trim().toLowerCase(Locale.ROOT));
    }

    private static JsonObject found(JsonArray a, String key, String what) {
        if (a.size() == 0) {
            throw new Fail(key.trim().isEmpty() ? "No " + what + " available" : "No " + what + " matches \"" + key.trim() + "\"");
        }
        return list(a.size() + " found", a);
    }

    // ---- orders ----

    private JsonObject placeOrder(Req r) {
        JsonObject j = json(need(r, "json"));
        JsonObject u = user(field(j, "consumer_user_id"));
        String uid = s(u, "consumer_user_id");
        JsonObject cat = find(seed.getAsJsonArray("categories"), "id", field(j, "category_id"));
        if (cat == null || !seed.getAsJsonObject("category_statuses").has(s(cat, "id"))) {
            throw new Fail("Category " + s(j, "category_id") + " takes no orders");
        }
        JsonArray products = j.has("productArray") && j.get("productArray").isJsonArray() ? j.getAsJsonArray("productArray") : new JsonArray();
        JsonArray media = j.has("mediaArray") && j.get("mediaArray").isJsonArray() ? j.getAsJsonArray("mediaArray") : new JsonArray();
        if (products.size() == 0 && media.size() == 0) {
            throw new Fail("The order has no items");
        }
        if (s(j, "patient_name").trim().isEmpty()) {
            throw new Fail("Patient name is required");
        }
        if (s(j, "order_date").trim().isEmpty()) {
            throw new Fail("Order date is required");
        }
        JsonObject address = null;
        for (JsonObject ad : addresses) {
            if (s(ad, "id").equals(s(j, "consumer_address_id")) && s(ad, "id_user").equals(uid)) {
                address = ad;
            }
        }
        if (address == null) {
            throw new Fail(s(j, "consumer_address_id").isEmpty() ? "Delivery address is missing" : "Unknown address " + s(j, "consumer_address_id"));
        }
        String provider = "To be assigned";
        for (JsonElement pe : seed.getAsJsonArray("providers")) {
            JsonObject p = pe.getAsJsonObject();
            boolean byAddress = find(p.getAsJsonArray("addresses"), "provider_address_id", s(j, "provider_address_id")) != null;
            if (byAddress || (s(j, "provider_address_id").isEmpty() && s(p, "provider_category_id").equals(s(j, "provider_category_id")))) {
                provider = s(p, "name");
            }
        }
        String created = now();
        String id = String.valueOf(nextOrder);
        JsonArray items = new JsonArray();
        double sum = 0;
        for (JsonElement pe : products) {
            JsonObject p = pe.getAsJsonObject();
            JsonObject known = catalogueItem(s(cat, "id"), field(p, "product_id"));
            String price = s(p, "product_price").isEmpty() ? s(known, "price") : s(p, "product_price");
            String newPrice = s(p, "new_price").isEmpty() || (number(s(p, "new_price"), "new_price") == 0 && !price.isEmpty())
                    ? price : s(p, "new_price");
            String qty = s(p, "qty").isEmpty() ? "1" : s(p, "qty");
            if (!qty.matches("[1-9][0-9]*")) {
                throw new Fail("Invalid quantity " + qty);
            }
            if (!newPrice.isEmpty()) {
                sum += number(newPrice, "price") * Integer.parseInt(qty);
            }
            JsonObject item = new JsonObject();
            item.addProperty("product_id", s(p, "product_id"));
            item.addProperty("product_name", s(p, "product_name").isEmpty() ? s(known, "name") : s(p, "product_name"));
            item.addProperty("product_details", s(p, "product_details").isEmpty() ? s(p, "details1") : s(p, "product_details"));
            item.addProperty("qty", qty);
            item.addProperty("price", price);
            item.addProperty("new_price", newPrice);
            item.addProperty("created", created);
            item.addProperty("modified", created);
            items.add(item);
        }
        // the items' prices make the total; an order of prescriptions alone keeps the amount it was sent with
        double total = items.size() > 0 || s(j, "totalamount").isEmpty() ? sum : number(s(j, "totalamount"), "totalamount");
        double finalAmount = total;
        String code = s(j, "promocode").trim();
        if (!code.isEmpty()) {
            JsonObject promo = promo(code);
            code = s(promo, "promo_code");
            double v = Double.parseDouble(s(promo, "promo_code_value"));
            String type = s(promo, "promo_code_type");
            finalAmount = Math.max(0, total - (type.equalsIgnoreCase("percentage") || type.equals("%") ? total * v / 100 : v));
        }
        JsonArray orderMedia = new JsonArray();
        for (JsonElement me : media) {
            JsonObject m = me.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.addProperty("order_id", id);
            out.addProperty("created", created);
            out.addProperty("media_url", storedPath(uid, id + "_" + (orderMedia.size() + 1), field(m, "media_url")));
            out.addProperty("media_type", s(m, "media_type").isEmpty() ? "image/jpeg" : s(m, "media_type"));
            out.addProperty("details1", s(m, "details1"));
            out.addProperty("details2", "");
            orderMedia.add(out);
        }
        JsonObject o = new JsonObject();
        o.addProperty("order_id", id);
        o.addProperty("consumer_user_id", uid);
        o.addProperty("consumer_address_id", s(address, "id"));
        o.addProperty("category_id", s(cat, "id"));
        o.addProperty("created", created);
        o.addProperty("image", s(cat, "image"));
        o.addProperty("name", s(cat, "name"));
        o.addProperty("order_date", s(j, "order_date"));
        o.addProperty("order_time", s(j, "order_time"));
        o.addProperty("provider", provider);
        o.addProperty("reason", "");
        o.addProperty("patient_name", s(j, "patient_name"));
        o.addProperty("patient_age", s(j, "patient_age"));
        o.add("productArray", items);
        o.add("orderMedia", orderMedia);
        o.addProperty("promocode", code);
        o.addProperty("totalamount", amount(total));
        o.addProperty("finalamount", amount(finalAmount));
        o.add("orderHistory", new JsonArray());
        setStatus(o, seed.getAsJsonObject("category_statuses").getAsJsonArray(s(cat, "id")).get(0).getAsString());
        orders.add(o);
        nextOrder++;
        JsonObject reply = ok("Your order " + id + " has been placed");
        reply.addProperty("order_id", id);
        return reply;
    }

    private void setStatus(JsonObject order, String statusId) {
        String name = s(seed.getAsJsonObject("order_statuses"), statusId);
        order.addProperty("order_status_master_id", statusId);
        order.addProperty("order_status", name);
        JsonObject h = new JsonObject();
        h.addProperty("order_id", s(order, "order_id"));
        h.addProperty("created", now());
        h.addProperty("o_status", name);
        order.getAsJsonArray("orderHistory").add(h);
    }

    private JsonObject orderOut(JsonObject o) {
        JsonObject out = o.deepCopy();
        JsonArray statuses = new JsonArray();
        int seq = 1;
        for (JsonElement se : seed.getAsJsonObject("category_statuses").getAsJsonArray(s(o, "category_id"))) {
            JsonObject st = new JsonObject();
            st.addProperty("category_status_id", s(o, "category_id") + "0" + seq);
            st.addProperty("category_id", s(o, "category_id"));
            st.addProperty("order_status_master_id", se.getAsString());
            st.addProperty("sequence", String.valueOf(seq++));
            st.addProperty("created", "");
            st.addProperty("statusname", s(seed.getAsJsonObject("order_statuses"), se.getAsString()));
            statuses.add(st);
        }
        out.add("statusArray", statuses);
        return out;
    }

    private JsonObject orderList(Req r) {
        String uid = s(user(need(r, "id_user")), "consumer_user_id");
        JsonArray a = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JsonObject o = orders.get(i);
            if (s(o, "consumer_user_id").equals(uid)) {
                JsonObject row = new JsonObject();
                for (String k : new String[]{"order_id", "image", "name", "order_status", "provider", "reason"}) {
                    row.addProperty(k, s(o, k));
                }
                row.addProperty("plcaed_at", s(o, "created"));
                a.add(row);
            }
        }
        if (a.size() == 0) {
            throw new Fail("You have not placed any order yet");
        }
        return list(a.size() + " orders", a);
    }

    private JsonObject cancelOrder(Req r) {
        String uid = s(user(need(r, "id_user")), "consumer_user_id");
        JsonObject o = order(need(r, "order_id"));
        String value = need(r, "value");
        if (!s(o, "consumer_user_id").equals(uid)) {
            throw new Fail("Order " + s(o, "order_id") + " is not yours");
        }
        if (!opt(r, "category_id").isEmpty() && !opt(r, "category_id").equals(s(o, "category_id"))) {
            throw new Fail("Order " + s(o, "order_id") + " is not in category " + opt(r, "category_id"));
        }
        if (!value.equals(seed.get("cancel_status_id").getAsString())) {
            throw new Fail("Status " + value + " can't be set by the customer");
        }
        if (value.equals(s(o, "order_status_master_id"))) {
            throw new Fail("Order " + s(o, "order_id") + " is already cancelled");
        }
        JsonArray steps = seed.getAsJsonObject("category_statuses").getAsJsonArray(s(o, "category_id"));
        if (steps.get(steps.size() - 1).getAsString().equals(s(o, "order_status_master_id"))) {
            throw new Fail("Order " + s(o, "order_id") + " is already " + s(o, "order_status") + " and can't be cancelled");
        }
        if (opt(r, "reason").trim().isEmpty()) {
            throw new Fail("Please give a reason for cancelling");
        }
        o.addProperty("reason", opt(r, "reason").trim());
        setStatus(o, value);
        return ok("Order " + s(o, "order_id") + " has been cancelled");
    }

    private JsonObject applyPromo(Req r) {
        user(need(r, "id_user"));
        JsonObject p = promo(need(r, "promocode"));
        return list("Promo code " + s(p, "promo_code") + " applied: " + s(p, "promo_code_details"), one(p.deepCopy()));
    }

    /** A seeded promo code valid today, or a Fail saying why not. */
    private JsonObject promo(String code) {
        for (JsonElement e : seed.getAsJsonArray("promo_codes")) {
            JsonObject p = e.getAsJsonObject();
            if (s(p, "promo_code").equalsIgnoreCase(code.trim())) {
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
                if (today.compareTo(s(p, "promo_code_start_date")) < 0) {
                    throw new Fail("Promo code " + s(p, "promo_code") + " is valid from " + s(p, "promo_code_start_date"));
                }
                if (today.compareTo(s(p, "promo_code_end_date")) > 0) {
                    throw new Fail("Promo code " + s(p, "promo_code") + " expired on " + s(p, "promo_code_end_date"));
                }
                return p;
            }
        }
        throw new Fail("Invalid promo code " + code.trim());
    }

    // ---- storage ----

    private JsonObject isSubscribed(Req r) {
        String uid = s(user(need(r, "consumer_user_id")), "consumer_user_id");
        JsonObject plan = activePlan(uid);
        JsonObject o = ok(plan != null ? "Subscribed to the " + s(plan, "type") + " plan until " + s(plan, "expiry_date")
                : pendingPlans.containsKey(uid) ? "Payment is pending for the " + s(pendingPlans.get(uid), "type") + " plan" : "Not subscribed");
        o.addProperty("is_subscribed", plan != null);
        return o;
    }

    private JsonObject plans() {
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("storage_plans")) {
            a.add(planOut(e.getAsJsonObject(), new Date()));
        }
        return list("Storage plans", a);
    }

    private JsonObject planOut(JsonObject plan, Date from) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        JsonObject o = new JsonObject();
        for (String k : new String[]{"subscription_id", "subscript_type_id", "type", "amount", "max_uploads", "max_storage_size", "details"}) {
            o.addProperty(k, s(plan, k));
        }
        Date to = new Date(from.getTime() + Long.parseLong(s(plan, "validity_days")) * 86400000L);
        o.addProperty("from_date", day.format(from));
        o.addProperty("to_date", day.format(to));
        o.addProperty("expiry_date", day.format(to));
        o.addProperty("isactive", 1);
        o.addProperty("ispaid", Double.parseDouble(s(plan, "amount")) > 0 ? 1 : 0);
        o.addProperty("created", "2020-01-01 00:00:00");
        o.addProperty("modified", "2020-01-01 00:00:00");
        return o;
    }

    private JsonObject subscribe(Req r) {
        String uid = s(user(need(r, "consumer_user_id")), "consumer_user_id");
        JsonObject plan = find(seed.getAsJsonArray("storage_plans"), "subscription_id", need(r, "subscription_id"));
        if (plan == null) {
            throw new Fail("Unknown storage plan " + r.f.get("subscription_id"));
        }
        JsonObject sub = planOut(plan, new Date());
        if (Double.parseDouble(s(plan, "amount")) > 0) {
            sub.addProperty("paid", "0");
            pendingPlans.put(uid, sub);
            throw new Fail("Payment of Rs " + s(plan, "amount") + " for the " + s(plan, "type")
                    + " plan is pending; the plan starts once the payment is received");
        }
        sub.addProperty("paid", "1");
        activePlans.put(uid, sub);
        return ok("You are subscribed to the " + s(plan, "type") + " plan until " + s(sub, "expiry_date"));
    }

    private JsonObject activePlan(String uid) {
        JsonObject p = activePlans.get(uid);
        return p != null && s(p, "expiry_date").compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date())) >= 0 ? p : null;
    }

    private JsonObject subscribed(String userId) {
        JsonObject u = user(userId);
        JsonObject plan = activePlan(s(u, "consumer_user_id"));
        if (plan == null) {
            throw new Fail("Please subscribe to a storage plan first");
        }
        return u;
    }

    private JsonObject myFiles(Req r) {
        String uid = s(subscribed(need(r, "consumer_user_id")), "consumer_user_id");
        JsonObject filter = opt(r, "filter").isEmpty() ? new JsonObject() : json(opt(r, "filter"));
        Date from = date(s(filter, "from_date"), "from_date");
        Date to = date(s(filter, "to_date"), "to_date");
        String patient = s(filter, "patient_name").trim().toLowerCase(Locale.ROOT);
        List<String> tags = new ArrayList<>();
        for (String t : s(filter, "tags").toLowerCase(Locale.ROOT).split(",")) {
            if (!t.trim().isEmpty()) {
                tags.add(t.trim());
            }
        }
        JsonArray a = new JsonArray();
        for (int i = stored.size() - 1; i >= 0; i--) {
            JsonObject f = stored.get(i);
            boolean tagged = tags.isEmpty();
            for (String t : tags) {
                tagged |= s(f, "tags").toLowerCase(Locale.ROOT).contains(t);
            }
            Date day = fileDate(f);
            if (s(f, "consumer_user_id").equals(uid) && tagged
                    && (s(filter, "storage_type_id").isEmpty() || s(filter, "storage_type_id").equals(s(f, "storage_type_id")))
                    && (s(filter, "sub_type_id").isEmpty() || s(filter, "sub_type_id").equals(s(f, "sub_type_id")))
                    && (patient.isEmpty() || s(f, "patient_name").toLowerCase(Locale.ROOT).contains(patient))
                    && (from == null || !day.before(from)) && (to == null || !day.after(to))) {
                a.add(f.deepCopy());
            }
        }
        if (a.size() == 0) {
            throw new Fail("No files found");
        }
        return list(a.size() + " files", a);
    }

    private JsonObject addFile(Req r) {
        JsonObject u = subscribed(need(r, "consumer_user_id"));
        String uid = s(u, "consumer_user_id");
        byte[] data = r.fileData.get("fileuploader");
        if (data == null || data.length == 0) {
            throw new Fail("No file received");
        }
        String type = need(r, "storage_type_id");
        if (!seed.getAsJsonObject("storage_types").has(type)) {
            throw new Fail("Unknown document type " + type);
        }
        JsonObject plan = activePlan(uid);
        int count = 0;
        for (JsonObject f : stored) {
            count += s(f, "consumer_user_id").equals(uid) ? 1 : 0;
        }
        if (count >= Integer.parseInt(s(plan, "max_uploads"))) {
            throw new Fail("Your " + s(plan, "type") + " plan holds " + s(plan, "max_uploads") + " files; choose a larger plan to store more");
        }
        String sid = String.valueOf(nextId++);
        String original = r.fileNames.get("fileuploader");
        String safe = original == null || original.isEmpty() ? "file" + extension(null, ".jpg") : new File(original).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "uploads/storage/" + uid + "/" + sid + "_" + safe;
        files.put(path, data);
        JsonObject f = new JsonObject();
        f.addProperty("storage_id", sid);
        f.addProperty("consumer_user_id", uid);
        f.addProperty("uploaded_by", (s(u, "fname") + " " + s(u, "lname")).trim());
        f.addProperty("package_name", s(plan, "type"));
        for (String k : new String[]{"category_id", "storage_type_id", "sub_type_id", "user_type", "tags", "title", "desc", "patient_name", "date"}) {
            f.addProperty(k, opt(r, k));
        }
        if (opt(r, "title").isEmpty()) {
            f.addProperty("title", safe);
        }
        f.addProperty("storage_type", s(seed.getAsJsonObject("storage_types"), type));
        f.addProperty("storage_url", path);
        f.addProperty("original_name", original == null ? "" : new File(original).getName());
        f.addProperty("created", now());
        f.addProperty("modified", now());
        stored.add(f);
        JsonObject o = ok("File uploaded successfully");
        o.addProperty("storage_id", sid);
        o.addProperty("storage_url", path);
        return o;
    }

    /**
     * An order's media path: a data URL is stored as a file under uploads/orders/; a stored path stays; a device path
     * resolves to the user's stored file of that name.
     */
    private String storedPath(String uid, String name, String url) {
        Matcher data = Pattern.compile("(?s)^data:([^;,]*)(;base64)?,(.*)$").matcher(url);
        if (data.matches()) {
            String path = "uploads/orders/" + name + extension("." + data.group(1).substring(data.group(1).indexOf('/') + 1), ".jpg");
            try {
                files.put(path, data.group(2) != null ? Base64.getMimeDecoder().decode(data.group(3))
                        : URLDecoder.decode(data.group(3), "UTF-8").getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException | IllegalArgumentException e) {
                throw new Fail("Unreadable prescription image");
            }
            return path;
        }
        if (files.containsKey(url)) {
            return url;
        }
        for (int i = stored.size() - 1; i >= 0; i--) {
            if (s(stored.get(i), "consumer_user_id").equals(uid) && s(stored.get(i), "original_name").equals(new File(url).getName())) {
                return s(stored.get(i), "storage_url");
            }
        }
        return url;
    }

    private static Date fileDate(JsonObject f) {
        Date d = parseDate(s(f, "date"));
        return d != null ? d : parseDate(s(f, "created").substring(0, 10));
    }

    private static Date date(String text, String field) {
        if (text.trim().isEmpty()) {
            return null;
        }
        Date d = parseDate(text);
        if (d == null) {
            throw new Fail("Invalid " + field + " " + text);
        }
        return d;
    }

    private static Date parseDate(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd", "dd MMM,yyyy", "dd MMM, yyyy", "dd MMM yyyy", "dd-MM-yyyy", "dd/MM/yyyy", "dd-MMM-yyyy"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
            f.setLenient(false);
            try {
                return f.parse(text.trim());
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return null;
    }

    // ---- lookups ----

    private JsonObject user(String id) {
        for (JsonObject u : users) {
            if (s(u, "consumer_user_id").equals(id)) {
                return u;
            }
        }
        throw new Fail("Unknown user " + id);
    }

    private JsonObject userByMobile(String mobile) {
        for (JsonObject u : users) {
            if (s(u, "mobile").equals(mobile.trim())) {
                return u;
            }
        }
        throw new Fail("No account is registered with mobile number " + mobile);
    }

    private JsonObject city(String id) {
        JsonObject c = find(seed.getAsJsonArray("cities"), "id", id);
        if (c == null) {
            throw new Fail("Unknown city " + id);
        }
        return c;
    }

    private JsonObject order(String id) {
        for (JsonObject o : orders) {
            if (s(o, "order_id").equals(id)) {
                return o;
            }
        }
        throw new Fail("Order " + id + " not found");
    }

    private JsonObject catalogueItem(String category, String id) {
        String list = category.equals("2") ? "tests" : category.equals("3") ? "packages" : category.equals("4") ? "homecare"
                : category.equals("5") ? "emergency" : category.equals("6") ? "specialities" : null;
        JsonObject item = list == null ? null : find(seed.getAsJsonArray(list), "id", id);
        if (item == null) {
            throw new Fail("Unknown item " + id + " for this category");
        }
        return item;
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) {
            if (s(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- small helpers ----

    private static String s(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String need(Req r, String name) {
        String v = r.f.get(name);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail("Missing field " + name);
        }
        return v.trim();
    }

    private static String opt(Req r, String name) {
        String v = r.f.get(name);
        return v == null ? "" : v.trim();
    }

    private static String field(JsonObject j, String name) {
        if (s(j, name).trim().isEmpty()) {
            throw new Fail("Missing field " + name);
        }
        return s(j, name).trim();
    }

    private static JsonObject json(String text) {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail("Invalid json");
        }
    }

    private static double number(String text, String field) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new Fail("Invalid " + field + " " + text);
        }
    }

    private static String amount(double v) {
        double r = Math.round(v * 100) / 100.0;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
    }

    private static double km(JsonObject address) {
        return s(address, "distance").isEmpty() ? 0 : Double.parseDouble(s(address, "distance"));
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String extension(String fileName, String fallback) {
        Matcher m = Pattern.compile("(\\.[A-Za-z0-9]{1,5})$").matcher(fileName == null ? "" : fileName);
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : fallback;
    }

    private static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "fail");
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject list(String message, JsonArray a) {
        JsonObject o = ok(message);
        o.add("jsonArray", a);
        return o;
    }

    private static JsonArray one(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static JsonArray one(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return one(o);
    }

    private static String contentType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg"
                : p.endsWith(".gif") ? "image/gif" : p.endsWith(".pdf") ? "application/pdf"
                : p.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String text, Req r) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                r.f.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                throw new Fail("Malformed form data");
            }
        }
    }

    /** multipart/form-data: text parts into the form fields, file parts (with a filename) kept as bytes. */
    private static void parseMultipart(byte[] body, String contentType, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) {
            throw new Fail("Malformed multipart request");
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += start < body.length && body[start] == '\r' ? 2 : 1;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next >= 2 && body[next - 2] == '\r' ? next - 2 : next - 1;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            Matcher charset = Pattern.compile("(?i)charset=([A-Za-z0-9._-]+)").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    r.fileNames.put(name.group(1), file.group(1));
                    r.fileData.put(name.group(1), content);
                } else {
                    r.f.put(name.group(1), new String(content, charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
