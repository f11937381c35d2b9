/*
 * Decides whether a player's tab-list name gets the badge prefix, and caches that answer. tab runs
 * on game threads through the Bridge hook. It reads the player's name through a profile getter
 * found by reflection and asks isRx. isRx answers only from the own nick and the cache, and queues
 * unknown or expired names in wanted. A daemon thread started by start drains wanted in batches,
 * posts them to the server, fills cache with timed entries, and sends a periodic hello for the own
 * nick. The two sides share only the concurrent cache and wanted set, while per-class reflection
 * results are kept in profileGetters and kits.
 */
package xyz.ixrevan.capes.iso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prefixes tab names of Rx players with {@value #BADGE}. Which names are
 * Rx players is asked from the server every 700ms through a batched
 * {@code POST /api/badges/check}; the own nick is announced with a
 * one-minute hello and a bye on shutdown.
 *
 * <p>The text type is not known in advance: a factory taking a String and
 * an append method are discovered by probing, and text for which nothing
 * is found is left untouched.
 */
final class BadgeService {

    /** Rx badge as legacy section-sign codes. */
    static final String BADGE = "\u00a7c\u00a7lRx\u00a7r ";

    /**
     * Up to 16 letters, digits or underscores. This check guards the own nick, names read from
     * profiles, and queued names before they are written into hand-built JSON.
     */
    private static final Pattern NICK = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Finds the first "rx" array in the reply without a JSON parser. The captured group ends at
     * the first closing bracket.
     */
    private static final Pattern RX_LIST = Pattern.compile("\"rx\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern QUOTED = Pattern.compile("\"([A-Za-z0-9_]{1,16})\"");

    private static final String PROBE = "RxBadgeProbe";
    /**
     * Cache lifetimes: a positive answer lasts 90 s and a negative one 60 s. After a failed
     * request the old value is kept for 30 s before the name is asked again.
     */
    private static final long FOUND_MS = 90_000L;
    private static final long MISSING_MS = 60_000L;
    private static final long ERROR_MS = 30_000L;
    private static final long HELLO_MS = 60_000L;
    private static final int BATCH = 100;

    private final String base;
    private final String self;
    /**
     * Keyed by lowercased nick, so capitalisation differences share one entry.
     */
    private final Map<String, Entry> cache = new ConcurrentHashMap<>();
    /**
     * Names waiting for the poller's next check. isRx stops adding names once the set reaches
     * 1000.
     */
    private final Set<String> wanted = ConcurrentHashMap.newKeySet();
    /**
     * Per player class, either the profile getter or the noProfile marker, so that a failed search
     * is not repeated.
     */
    private final Map<Class<?>, Method> profileGetters = new ConcurrentHashMap<>();
    private final Map<Class<?>, Kit> kits = new ConcurrentHashMap<>();
    /**
     * Time of the last printed error, used by report to print at most once a minute.
     */
    private volatile long lastError;

    BadgeService(String base, String nick) {
        this.base = base;
        // A null nick, or one that fails NICK, becomes null. That turns off hello, bye and the
        // own-name shortcut in isRx.
        this.self = nick != null && NICK.matcher(nick).matches() ? nick.toLowerCase(Locale.ROOT) : null;
    }

    void start() {
        Thread poller = new Thread(this::run, "RxCapes badges");
        poller.setDaemon(true);
        poller.start();
        if (self != null) {
            // The bye post has a 1.5 s timeout because it runs while the JVM shuts down.
            Runtime.getRuntime().addShutdownHook(new Thread(
                    () -> post("/api/badges/bye", "{\"nick\":\"" + self + "\"}", 1500),
                    "RxCapes badges bye"));
        }
    }

    /**
     * Bridge tab hook: returns the display text with the badge prefixed
     * when the player is an Rx player. Any failure leaves the input as it was.
     */
    Object tab(Object text, Object player) {
        if (text == null || player == null) {
            return text;
        }
        try {
            String nick = nameOf(player);
            if (nick == null || !isRx(nick)) {
                return text;
            }
            if (text instanceof String) {
                return BADGE + text;
            }
            // Discovery runs once per text class. A Kit that is not ready is cached too, so a
            // class that failed is not probed again and its text stays unchanged.
            Kit kit = kits.computeIfAbsent(text.getClass(), Kit::discover);
            return kit.ready() ? kit.prefix(BADGE, text) : text;
        } catch (Throwable t) {
            report(t);
            return text;
        }
    }

    /** True for the own nick or a cached positive; unknown or stale names are queued for the next check. */
    boolean isRx(String nick) {
        // Lowercased so that names differing only in case match both self and the cache key.
        nick = nick.toLowerCase(Locale.ROOT);
        if (nick.equals(self)) {
            return true;
        }
        Entry e = cache.get(nick);
        // A stale entry still answers with its old value until the poller refreshes it. Above 1000
        // queued names nothing more is queued, and a skipped name is queued on a later call.
        if ((e == null || e.expires < System.currentTimeMillis()) && wanted.size() < 1000) {
            wanted.add(nick);
        }
        return e != null && e.rx;
    }

    private String nameOf(Object player) throws Exception {
        Method m = profileGetters.computeIfAbsent(player.getClass(), BadgeService::findProfileGetter);
        // The marker method is declared on BadgeService, which is how a player class without a
        // GameProfile getter is recognised.
        if (m.getDeclaringClass() == BadgeService.class) {
            return null;
        }
        Object profile = m.invoke(player);
        if (profile == null) {
            return null;
        }
        Object name;
        // Tries getName first and then name. If neither exists, NoSuchMethodException reaches the
        // catch in tab, which leaves the text as it is.
        try {
            name = profile.getClass().getMethod("getName").invoke(profile);
        } catch (NoSuchMethodException e) {
            name = profile.getClass().getMethod("name").invoke(profile);
        }
        return name instanceof String && NICK.matcher((String) name).matches() ? (String) name : null;
    }

    /** First zero-argument instance method returning a GameProfile, or {@code noProfile} as a marker. */
    private static Method findProfileGetter(Class<?> cls) {
        // Walks the class and its superclasses, including private declared methods, which is why
        // setAccessible is called on a match.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                        && "com.mojang.authlib.GameProfile".equals(m.getReturnType().getName())) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        try {
            // A marker is returned instead of null because computeIfAbsent stores nothing for a
            // null result.
            return BadgeService.class.getDeclaredMethod("noProfile");
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object noProfile() {
        return null;
    }

    private void run() {
        long nextHello = 0;
        while (true) {
            try {
                long now = System.currentTimeMillis();
                // nextHello starts at 0, so the first hello goes out at once. It advances even
                // when post fails, so the next attempt comes a minute later.
                if (self != null && now >= nextHello) {
                    post("/api/badges/hello", "{\"nick\":\"" + self + "\"}", 4000);
                    nextHello = now + HELLO_MS;
                }
                if (!wanted.isEmpty()) {
                    check();
                }
                Thread.sleep(700L);
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                report(t);
            }
        }
    }

    private void check() {
        List<String> batch = new ArrayList<>();
        // Takes at most BATCH names and removes each one as it goes, so names added meanwhile wait
        // for the next round. With 250 queued, three rounds send 100, 100 and 50. Names that fail
        // NICK are dropped.
        for (Iterator<String> it = wanted.iterator(); it.hasNext() && batch.size() < BATCH; ) {
            String nick = it.next();
            it.remove();
            if (NICK.matcher(nick).matches()) {
                batch.add(nick);
            }
        }
        if (batch.isEmpty()) {
            return;
        }
        // Names go into the JSON without escaping, which relies on the NICK check above. For
        // example, steve and alex give {"names":["steve","alex"]}.
        StringBuilder body = new StringBuilder("{\"names\":[");
        for (int i = 0; i < batch.size(); i++) {
            body.append(i == 0 ? "\"" : ",\"").append(batch.get(i)).append('"');
        }
        String reply = post("/api/badges/check", body.append("]}").toString(), 4000);
        long now = System.currentTimeMillis();
        Set<String> grantedNames = new HashSet<>();
        // A reply without an rx array leaves grantedNames empty, so every name in the batch is
        // cached as not Rx for 60 s.
        Matcher m = reply == null ? null : RX_LIST.matcher(reply);
        if (m != null && m.find()) {
            Matcher names = QUOTED.matcher(m.group(1));
            while (names.find()) {
                grantedNames.add(names.group(1).toLowerCase(Locale.ROOT));
            }
        }
        for (String nick : batch) {
            if (reply == null) {
                // No answer: keep the old result and retry soon.
                Entry old = cache.get(nick);
                cache.put(nick, new Entry(old != null && old.rx, now + ERROR_MS));
            } else {
                boolean rx = grantedNames.contains(nick);
                cache.put(nick, new Entry(rx, now + (rx ? FOUND_MS : MISSING_MS)));
            }
        }
    }

    /** Body text, or null on any network or HTTP error or an oversized body. */
    private String post(String path, String json, int timeoutMs) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            // Redirects are not followed, so a 3xx reply fails the 200 check and yields null.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("User-Agent", "RxCapes/1.1");
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) {
                c.disconnect();
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int n;
                // Stops once more than 16384 bytes have been collected. The size is checked before
                // each write, so the buffer can reach 16384 + 1024 bytes, and any total above
                // 16384 returns null.
                while ((n = in.read(chunk)) > 0 && out.size() <= 16384) {
                    out.write(chunk, 0, n);
                }
                return out.size() > 16384 ? null : new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            report(t);
            return null;
        }
    }

    private void report(Throwable t) {
        long now = System.currentTimeMillis();
        // Prints at most one error per 60 s; other errors within that window are dropped.
        if (now - lastError < 60_000L) {
            return;
        }
        lastError = now;
        System.err.println("[RxCapes] Badges: " + t);
    }

    /**
     * Immutable; check replaces an entry as a whole, so readers never see a half-updated pair.
     */
    private static final class Entry {
        final boolean rx;
        final long expires;

        Entry(boolean rx, long expires) {
            this.rx = rx;
            this.expires = expires;
        }
    }

    /**
     * Builds a literal text of the running client's text type and appends
     * another text to it. Factory and append method are found by probing;
     * if either cannot be verified the kit is not ready.
     */
    static final class Kit {
        /**
         * A static method or public constructor that takes a single String.
         */
        private final Executable factory;
        private final Method append;

        private Kit(Executable factory, Method append) {
            this.factory = factory;
            this.append = append;
        }

        boolean ready() {
            return factory != null && append != null;
        }

        Object prefix(String prefix, Object text) throws Exception {
            // Makes a literal text from the prefix and appends the original text to it, so the
            // badge comes first and the original name follows.
            return append.invoke(make(factory, prefix), text);
        }

        static Kit discover(Class<?> textType) {
            try {
                // Collects every non-java interface of the text class and its superclasses,
                // including super-interfaces, in encounter order. Static String-taking methods
                // declared on them are tried before public String constructors.
                Set<Class<?>> contract = new LinkedHashSet<>();
                for (Class<?> c = textType; c != null && c != Object.class; c = c.getSuperclass()) {
                    interfaces(c, contract);
                }
                List<Executable> builders = new ArrayList<>();
                for (Class<?> i : contract) {
                    for (Method m : i.getMethods()) {
                        // Only methods declared on that interface itself are taken, so each static
                        // factory is listed once.
                        if (Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() == i
                                && takesString(m.getParameterTypes())) {
                            builders.add(m);
                        }
                    }
                }
                for (Class<?> c = textType; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Constructor<?> k : c.getConstructors()) {
                        if (takesString(k.getParameterTypes())) {
                            builders.add(k);
                        }
                    }
                }
                for (Executable factory : builders) {
                    Object probe;
                    try {
                        // Each candidate is called with the marker and kept only if its result
                        // renders as a literal holding that marker; candidates that throw are
                        // skipped.
                        probe = make(factory, PROBE);
                    } catch (Throwable t) {
                        continue;
                    }
                    if (probe != null && isLiteral(probe, PROBE)) {
                        Method append = findAppend(probe, textType, factory);
                        if (append != null) {
                            return new Kit(factory, append);
                        }
                    }
                }
                System.err.println("[RxCapes] Badges: no text factory for " + textType.getName());
            } catch (Throwable t) {
                System.err.println("[RxCapes] Badges: " + t);
            }
            return new Kit(null, null);
        }

        private static Method findAppend(Object probe, Class<?> textType, Executable factory) {
            List<Method> candidates = new ArrayList<>();
            for (Method m : probe.getClass().getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) {
                    continue;
                }
                Class<?> arg = m.getParameterTypes()[0];
                // The parameter must be an interface other than Object that the text type
                // implements, and the return type must accept the probe's own class. That shape
                // matches a fluent append that returns the receiver.
                if (arg == Object.class || !arg.isInterface() || !arg.isAssignableFrom(textType)) {
                    continue;
                }
                if (!m.getReturnType().isAssignableFrom(probe.getClass())
                        || m.getDeclaringClass().getName().startsWith("java.")) {
                    continue;
                }
                candidates.add(m);
            }
            for (Method m : candidates) {
                try {
                    // Fresh texts are built for each attempt, so a failed candidate cannot leave
                    // changes on the texts of the next one.
                    Object base = make(factory, PROBE + "A");
                    Object suffix = make(factory, PROBE + "B");
                    if (!m.getParameterTypes()[0].isInstance(suffix)) {
                        continue;
                    }
                    // Accepted when the result's string form contains RxBadgeProbeA and, later,
                    // RxBadgeProbeB. A missing B gives -1, which fails the comparison.
                    String out = String.valueOf(m.invoke(base, suffix));
                    if (out.indexOf(PROBE + "A") >= 0
                            && out.indexOf(PROBE + "B") > out.indexOf(PROBE + "A")) {
                        return m;
                    }
                } catch (Throwable ignored) {
                }
            }
            return null;
        }

        /** Whether the text's string form shows it as a literal with the given content. */
        private static boolean isLiteral(Object c, String marker) {
            String s = String.valueOf(c);
            // Two toString shapes are accepted: literal{marker} and text='marker'.
            return s.contains("literal{" + marker + "}") || s.contains("text='" + marker + "'");
        }

        private static Object make(Executable executable, String text) throws Exception {
            if (executable instanceof Method) {
                return ((Method) executable).invoke(null, text);
            }
            return ((Constructor<?>) executable).newInstance(text);
        }

        private static boolean takesString(Class<?>[] params) {
            return params.length == 1 && params[0] == String.class;
        }

        private static void interfaces(Class<?> cls, Set<Class<?>> out) {
            for (Class<?> i : cls.getInterfaces()) {
                // Skips java.* interfaces. add returns false for an interface already seen, which
                // stops repeat visits through shared super-interfaces.
                if (!i.getName().startsWith("java.") && out.add(i)) {
                    interfaces(i, out);
                }
            }
        }
    }
}
