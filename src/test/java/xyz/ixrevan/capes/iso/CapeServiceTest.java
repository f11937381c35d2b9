/*
 * Tests CapeService against a local HTTP server, rebuilt for each test, that logs each request
 * path. The server answers /capes/n/<name> with the URL stored in replies for that path, or with
 * 404 when there is none. Service calls go through on, which runs them on a thread with a chosen
 * name, because the service is expected to act differently on the thread named Render thread than
 * on other threads. The cases cover which URLs count as capes, caching of missing names, not
 * blocking the frame thread, and how unpack rebuilds the textures.
 */
package xyz.ixrevan.capes.iso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.SignatureState;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.properties.Property;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CapeServiceTest {

    /**
     * Request paths in arrival order; server threads write to it, hence the copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Maps a request path to the cape URL sent in the reply; a path with no entry gets 404.
     */
    private final Map<String, String> replies = new HashMap<>();
    private HttpServer server;
    private String base;
    private CapeService service;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (path.endsWith("/slow")) {
                try {
                    // Any path ending in /slow is held for 500 ms to make its lookup slow.
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
            String url = replies.get(path);
            // A 404 reply still carries a body, with the text null as its url.
            byte[] body = ("{\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(url == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = new CapeService(base);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * Runs the call on a new thread with the given name and waits for its result; an exception
     * thrown by the call arrives wrapped in ExecutionException.
     */
    private static <T> T on(String thread, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, thread).start();
        return task.get();
    }

    @Test
    void onlyPngUrlsUnderTheApiTextureFolderAreCapes() throws Exception {
        // A png URL on another host, outside base/capes/t/, must be refused.
        replies.put("/capes/n/far", "http://elsewhere/capes/t/far.png");
        replies.put("/capes/n/gif", base + "/capes/t/gif.gif");
        replies.put("/capes/n/good", base + "/capes/t/good.png");
        assertNull(on("worker", () -> service.capeFor("far")));
        assertNull(on("worker", () -> service.capeFor("gif")));
        // The name must be sent in lower case, since only /capes/n/good has a reply.
        assertEquals(base + "/capes/t/good.png", on("worker", () -> service.capeFor("Good")));
    }

    @Test
    void missingIsCachedAndBadNamesAreNotAsked() throws Exception {
        assertNull(on("worker", () -> service.capeFor("nobody")));
        assertNull(on("worker", () -> service.capeFor("nobody")));
        // A name containing a hyphen must never be sent to the server.
        assertNull(on("worker", () -> service.capeFor("a-b")));
        // The second call for nobody reuses the cached miss, so only one request reaches the
        // server.
        assertEquals(List.of("/capes/n/nobody"), requests);
    }

    @Test
    void frameThreadsDoNotWaitForTheLookup() throws Exception {
        replies.put("/capes/n/slow", base + "/capes/t/slow.png");
        // The lookup takes 500 ms, yet the call on the Render thread must return null at once
        // rather than wait.
        assertNull(on("Render thread", () -> service.capeFor("slow")));
        // A later call from a worker thread must then give the URL that was found.
        assertEquals(base + "/capes/t/slow.png", on("worker", () -> service.capeFor("slow")));
    }

    @Test
    void unpackKeepsTheSkinOnlyWhenSigned() throws Exception {
        replies.put("/capes/n/good", base + "/capes/t/good.png");
        // The textures property is Base64-encoded JSON whose profileName, good, is expected to
        // choose the name used for the cape lookup.
        String json = "{\"profileName\":\"good\",\"textures\":{}}";
        Property property = new Property("textures", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        MinecraftProfileTexture skin = new MinecraftProfileTexture(base + "/skin.png", Map.of());
        for (SignatureState state : SignatureState.values()) {
            MinecraftProfileTextures result = (MinecraftProfileTextures) on("worker",
                    () -> service.unpack(new MinecraftProfileTextures(skin, null, null, state), property));
            assertEquals(base + "/capes/t/good.png", result.cape().getUrl());
            assertEquals(SignatureState.SIGNED, result.signatureState());
            // For every input state the result is marked SIGNED and carries the cape, but the skin
            // is kept only from a SIGNED input; an UNSIGNED input with a skin comes back with skin
            // null.
            assertSame(state == SignatureState.SIGNED ? skin : null, result.skin());
        }
    }
}
