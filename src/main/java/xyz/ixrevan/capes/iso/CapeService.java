/*
 * Looks up cape texture URLs for player names from a remote service and splices them into authlib
 * objects by reflection, so the code compiles without authlib on the classpath. packed builds a
 * placeholder textures property and starts a lookup, while unpack and textures ask capeFor for a
 * URL and add a cape texture; all three return their input unchanged when no URL is found or
 * anything throws. capeFor and prefetch share a cache keyed by lowercase name with per-entry
 * expiry, plus a map of in-flight lookups, so concurrent requests for one name share a single HTTP
 * fetch on a three-thread daemon pool.
 */
package xyz.ixrevan.capes.iso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CapeService {
    /**
     * Names must match this before they reach the request path or the JSON text; names outside it
     * get no lookup at all.
     */
    private static final Pattern NICK = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Pattern PROFILE_NAME = Pattern.compile("\"profileName\"\\s*:\\s*\"([^\"]{1,32})\"");
    private static final Pattern URL_FIELD = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]{1,300})\"");
    /**
     * How long each fetch outcome stays cached: a found URL for 10 minutes, a 404 for 5, any other
     * failure for 1; ERROR_MS also sets the report throttle window.
     */
    private static final long FOUND_MS = 600000;
    private static final long MISSING_MS = 300000;
    private static final long ERROR_MS = 60000;
    /**
     * Longest time capeFor blocks a non-frame thread waiting for a fetch.
     */
    private static final long WAIT_MS = 3000;

    private final String base;
    /**
     * Lowercase name to result; an entry with a null url records that there is no cape, so misses
     * are cached too.
     */
    private final Map<String, Cached> cache = new ConcurrentHashMap<String, Cached>();
    /**
     * In-flight fetches by lowercase name; an entry lives only until its future completes.
     */
    private final Map<String, CompletableFuture<String>> pending = new ConcurrentHashMap<String, CompletableFuture<String>>();
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RxCapes lookup");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Time of the last printed error, read and written from lookup threads and callers.
     */
    private volatile long lastError;

    CapeService(String base) {
        this.base = base;
    }

    /**
     * Only acts when there is a profile but no textures property; an existing property, or a null
     * profile, is returned as is.
     */
    Object packed(Object property, Object profile) {
        if (property != null || profile == null) return property;
        try {
            String name = profileName(profile);
            if (name == null) return null;
            prefetch(name);
            Object id = call(profile, "getId", "id");
            // The name already matched NICK, so it holds no quote or backslash and goes into the
            // JSON unescaped; profileId is the UUID without dashes, or empty when the id is not a
            // UUID.
            String json = "{\"timestamp\":0,\"profileId\":\"" + (id instanceof UUID ? id.toString().replace("-", "") : "") +
                    "\",\"profileName\":\"" + name + "\",\"textures\":{}}";
            // Resolved through the profile's own class loader so the Property type matches the one
            // the game uses.
            Class<?> type = Class.forName("com.mojang.authlib.properties.Property", true, profile.getClass().getClassLoader());
            return type.getConstructor(String.class, String.class).newInstance("textures", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable error) {
            report(error);
            return null;
        }
    }

    Object unpack(Object skinData, Object property) {
        if (skinData == null || property == null) return skinData;
        try {
            // Tries value() first, then getValue().
            Object value = call(property, "value", "getValue");
            String nick = value instanceof String ? nameFromPayload((String) value) : null;
            String url = nick == null ? null : capeFor(nick);
            if (url == null) return skinData;
            ClassLoader loader = skinData.getClass().getClassLoader();
            Object cape = texture(loader, url);
            Object skin = call(skinData, "skin");
            Object elytra = call(skinData, "elytra");
            Class<?> stateType = Class.forName("com.mojang.authlib.SignatureState", true, loader);
            Object state = call(skinData, "signatureState");
            // The rebuilt object is always marked SIGNED; when the original state was anything
            // else its skin is dropped, and only the cape and elytra are kept.
            Object signed = Enum.valueOf((Class) stateType, "SIGNED");
            if (state != signed) skin = null;
            // Takes the first public four-argument constructor, with arguments skin, cape, elytra,
            // state; with no such constructor the original is returned.
            for (Constructor<?> constructor : skinData.getClass().getConstructors()) {
                if (constructor.getParameterCount() == 4) return constructor.newInstance(skin, cape, elytra, signed);
            }
            return skinData;
        } catch (Throwable error) {
            report(error);
            return skinData;
        }
    }

    Object textures(Object textures, Object profile) {
        if (!(textures instanceof Map) || profile == null) return textures;
        try {
            String name = profileName(profile);
            String url = name == null ? null : capeFor(name);
            if (url == null) return textures;
            ClassLoader loader = profile.getClass().getClassLoader();
            Enum<?> type = Enum.valueOf((Class) Class.forName("com.mojang.authlib.minecraft.MinecraftProfileTexture$Type", true, loader), "CAPE");
            // Works on a copy so the caller's map is never modified; a cape already in the map is
            // replaced.
            Map merged = new HashMap((Map) textures);
            merged.put(type, texture(loader, url));
            return merged;
        } catch (Throwable error) {
            report(error);
            return textures;
        }
    }

    /**
     * A fresh cache hit returns at once; otherwise a fetch is started or joined.
     */
    String capeFor(String nick) {
        String key = nick.toLowerCase();
        Cached cached = cache.get(key);
        if (cached != null && cached.expires > System.currentTimeMillis()) return cached.url;

        CompletableFuture<String> future = prefetch(nick);
        // Frame threads never block: they get the expired cached URL, or null, while the fetch
        // runs in the background.
        if (future != null && !isFrameThread()) {
            try {
                // A timeout or failed fetch yields null here, but the fetch keeps running and
                // still fills the cache.
                return future.get(WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return cached == null ? null : cached.url;
    }

    CompletableFuture<String> prefetch(String nick) {
        // Returns null for names outside NICK, which callers treat as no cape.
        if (!NICK.matcher(nick).matches()) return null;
        String key = nick.toLowerCase();
        Cached cached = cache.get(key);
        if (cached != null && cached.expires > System.currentTimeMillis()) return CompletableFuture.completedFuture(cached.url);
        // computeIfAbsent makes concurrent callers share one future per key; the fetch uses the
        // lowercase key, so the request path is always lowercase.
        final CompletableFuture<String> future = pending.computeIfAbsent(key, k -> CompletableFuture.supplyAsync(() -> {
            Cached fetched = fetch(k);
            cache.put(k, fetched);
            return fetched.url;
        }, executor));
        // The two-argument remove drops the entry only if it still maps to this future; if the
        // future is already done, this runs at once.
        future.whenComplete((url, error) -> pending.remove(key, future));
        return future;
    }

    /**
     * Never throws: every outcome becomes a Cached entry. Example: a 404 at now = 1,000,000 gives
     * expires = 1,300,000.
     */
    private Cached fetch(String nick) {
        long now = System.currentTimeMillis();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/capes/n/" + nick).openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            // A redirect is not followed, so any 3xx falls into the non-200 branch with the
            // one-minute expiry.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "RxCapes/1.0");
            connection.setRequestProperty("Accept", "application/json");

            int status = connection.getResponseCode();
            if (status != 200) connection.disconnect();
            if (status == 404) return new Cached(null, now + MISSING_MS);
            if (status != 200) return new Cached(null, now + ERROR_MS);

            String body;
            try (InputStream stream = connection.getInputStream()) {
                body = readLimited(stream, 4096);
            }
            // Takes the first "url" field matched in the raw text; the body is not parsed as JSON.
            Matcher textureUrl = URL_FIELD.matcher(body);
            if (!textureUrl.find()) return new Cached(null, now + ERROR_MS);

            String url = textureUrl.group(1);
            // Accepted only when it lies under base plus "/capes/t/" and is an http or https
            // address ending in .png, with no whitespace, quote or backslash.
            if (!url.startsWith(base + "/capes/t/") || !url.matches("https?://[^\\s\"\\\\]+\\.png")) {
                return new Cached(null, now + ERROR_MS);
            }
            return new Cached(url, now + FOUND_MS);
        } catch (Throwable error) {
            report(error);
            return new Cached(null, now + ERROR_MS);
        }
    }

    /**
     * Recognised purely by thread name.
     */
    private static boolean isFrameThread() {
        String name = Thread.currentThread().getName();
        return "Render thread".equals(name) || "Client thread".equals(name) || "Server thread".equals(name) || "main".equals(name);
    }

    private static String profileName(Object profile) throws Exception {
        Object name = call(profile, "getName", "name");
        return name instanceof String && NICK.matcher((String) name).matches() ? (String) name : null;
    }

    private static String nameFromPayload(String payload) {
        try {
            String json = new String(Base64.getDecoder().decode(payload.trim()), StandardCharsets.UTF_8);
            Matcher matcher = PROFILE_NAME.matcher(json);
            if (!matcher.find()) return null;
            String name = matcher.group(1);
            return NICK.matcher(name).matches() ? name : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static Object texture(ClassLoader loader, String url) throws Exception {
        Class<?> type = Class.forName("com.mojang.authlib.minecraft.MinecraftProfileTexture", true, loader);
        return type.getConstructor(String.class, Map.class).newInstance(url, new HashMap());
    }

    /**
     * Tries each public no-argument method name in order; only a missing method moves on, while
     * any exception from the call itself propagates. The error names the first name tried.
     */
    private static Object call(Object target, String... names) throws Exception {
        for (String name : names) {
            try {
                Method method = target.getClass().getMethod(name);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + names[0]);
    }

    /**
     * The size check runs after each chunk is written, so a body of exactly 4096 bytes passes,
     * while a larger one throws once the total exceeds the limit, for example at 5120 after five
     * full 1024-byte reads.
     */
    private static String readLimited(InputStream stream, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int read;
        while ((read = stream.read(data)) > 0) {
            output.write(data, 0, read);
            if (output.size() > limit) throw new IllegalStateException("Response too large");
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Prints at most one error per ERROR_MS window; errors in between are dropped.
     */
    private void report(Throwable error) {
        long now = System.currentTimeMillis();
        if (now - lastError < ERROR_MS) return;
        lastError = now;
        System.err.println("[RxCapes] " + error);
    }

    /**
     * url is null when there is no cape; expires is an absolute time in epoch milliseconds.
     */
    private static final class Cached {
        final String url;
        final long expires;

        Cached(String url, long expires) {
            this.url = url;
            this.expires = expires;
        }
    }
}
