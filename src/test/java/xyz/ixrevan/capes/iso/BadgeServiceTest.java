/*
 * Unit tests for BadgeService. The first test covers how the service adds the badge to a tab name
 * of each supported type. The second covers how its background checks split names into batches,
 * read the server's rx list without regard to case, and cache every answered name. That test uses
 * a throwaway local HTTP server that records each check body and chooses its reply from the body's
 * content.
 */
package xyz.ixrevan.capes.iso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;
import game.PlayerInfo;
import game.Text;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class BadgeServiceTest {

    private final PlayerInfo steve = new PlayerInfo(new GameProfile(UUID.randomUUID(), "Steve"));

    @Test
    void ownNameIsPrefixedByTextType() {
        // Nothing is expected to answer on loopback port 1; the own nick is given in lower case
        // yet must still match Steve.
        BadgeService service = new BadgeService("http://127.0.0.1:1", "steve");
        assertEquals(BadgeService.BADGE + "Steve", service.tab("Steve", steve));
        // A game Text becomes a new literal holding the badge with the original name appended
        // after it, as LiteralText prints it.
        assertEquals("literal{" + BadgeService.BADGE + "}literal{Steve}", service.tab(Text.literal("Steve"), steve).toString());
        StringBuilder noFactory = new StringBuilder("Steve");
        // Any other type is returned as the same object, unchanged.
        assertSame(noFactory, service.tab(noFactory, steve));
    }

    @Test
    void checksGoInBatchesOfAtMostHundredAndOnlyListedNamesAreRx() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/badges/check", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            bodies.add(body);
            // A body that names solo gets a reply with no rx array; every other batch is told that
            // only n7 is Rx.
            byte[] reply = (body.contains("\"solo\"") ? "{\"ok\":true}" : "{\"rx\":[\"n7\"]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            BadgeService service = new BadgeService("http://127.0.0.1:" + server.getAddress().getPort(), null);
            for (int i = 0; i < 150; i++) {
                // No answer is cached yet, so each first call returns false; the 150 names are
                // expected to wait until start sends the checks.
                assertFalse(service.isRx("N" + i));
            }
            service.start();
            waitFor(bodies, 2);
            // Each body has one comma fewer than it has names, so the comma-split pieces count the
            // names: 150 in total over exactly two requests, for example 100 and 50.
            assertEquals(150, bodies.stream().mapToInt(b -> b.split(",").length).sum());
            bodies.forEach(b -> assertTrue(b.split(",").length <= 100, b));
            // The server answered n7 in lower case, so the match must ignore case.
            assertTrue(service.isRx("N7"));
            assertFalse(service.isRx("n8"));

            // A reply without an rx array caches the batch as not Rx, so it is not asked again.
            assertFalse(service.isRx("solo"));
            waitFor(bodies, 3);
            assertFalse(service.isRx("solo"));
            // After another 1.5 seconds there must still be exactly three requests, which shows
            // solo was not asked again.
            Thread.sleep(1500);
            assertEquals(3, bodies.size());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Polls every 50 ms for up to about 5 seconds, then asserts the exact count, so an extra
     * request fails the test as surely as a missing one.
     */
    private static void waitFor(List<String> bodies, int count) throws InterruptedException {
        for (int i = 0; i < 100 && bodies.size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, bodies.size());
    }
}
