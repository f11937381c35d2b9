/*
 * Integration test that starts the stub API server on a free port and registers alex through the
 * badges hello call. It then runs the example game once in a separate JVM with the built agent
 * attached, and keeps the game's whole printed output in a static field that all three tests read.
 * Each test searches that shared output for the frame 6 line of each player, and one test also
 * starts a second game with an address the agent must refuse. The agent jar path and the game
 * class path come from the agent.jar and game.classes system properties, which the test JVM must
 * be given.
 */
package xyz.ixrevan.capes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the built agent jar on the example game against the stub API server. */
class AgentIT {
    /**
     * Badge prefix the agent is expected to put in front of a badged player's name in the tab
     * text.
     */
    private static final String BADGE = "\u00a7c\u00a7lRx\u00a7r ";
    private static HttpServer server;
    private static String base;
    private static String output;

    @BeforeAll
    static void runGame() throws Exception {
        Path folder = Files.createTempDirectory("capes");
        // The stub API server only checks that a {nick}.png file exists, so these few bytes are
        // enough to give Steve a cape.
        Files.write(folder.resolve("steve.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the base URL.
        server = api.ApiServer.start(0, folder);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registers alex on the server before the game runs; Steve is never registered here, so
        // his badge is expected to come from the nick=Steve option.
        post("/api/badges/hello", "{\"nick\":\"alex\"}");
        // The options after the address turn on both capes and badges and name Steve as the
        // player's own nick.
        output = game(base + ";capes=on;badge=on;nick=Steve");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void agentStartsAndBadAddressLeavesGameRunning() throws Exception {
        assertTrue(output.contains("[RxCapes] Ready: " + base + " capes badge"), output);
        // A second game with an ftp address: the agent must report itself disabled, and the game
        // must still print all six frames with no capes and plain names.
        String bad = game("ftp://x");
        assertTrue(bad.contains("[RxCapes] Disabled:"), bad);
        assertTrue(bad.contains("frame 6 Steve textures=none unpacked=none tab=literal{Steve}"), bad);
    }

    @Test
    void playerWithPngGetsCapeByBothPaths() {
        String url = base + "/capes/t/steve.png";
        // Only frame 6 is checked, printed after five 500 ms pauses, which leaves time for cape
        // lookups that may still be pending in earlier frames; the trailing space pins the end of
        // the unpacked URL.
        assertTrue(output.contains("frame 6 Steve textures=" + url + " unpacked=" + url + " "), output);
        assertTrue(output.contains("frame 6 Alex textures=none unpacked=none "), output);
    }

    @Test
    void ownNickAndHelloNickGetBadge() throws Exception {
        assertTrue(output.contains("frame 6 Steve textures=" + base + "/capes/t/steve.png unpacked=" + base
                + "/capes/t/steve.png tab=literal{" + BADGE + "}literal{Steve}"), output);
        assertTrue(output.contains("frame 6 Alex textures=none unpacked=none tab=literal{" + BADGE + "}literal{Alex}"), output);
        assertTrue(output.contains("frame 6 Herobrine textures=none unpacked=none tab=literal{Herobrine}"), output);
        // This check runs after the game process has exited, and the server's reply lists only
        // registered names, so steve missing from it means the agent unregistered Steve when the
        // game ended.
        assertFalse(post("/api/badges/check", "{\"names\":[\"steve\"]}").contains("steve"), "bye on exit");
    }

    private static String game(String args) throws Exception {
        // Runs the game in a fresh JVM from the same Java home, with everything after = passed as
        // the agent options; the players are Steve, Alex and Herobrine.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-javaagent:" + System.getProperty("agent.jar") + "=" + args,
                "-cp", System.getProperty("game.classes"), "game.ExampleGame", "Steve", "Alex", "Herobrine")
                .redirectErrorStream(true).start();
        // Standard error is merged into this stream, so agent messages and game lines arrive
        // together; reading to the end before waitFor keeps the child from blocking on a full
        // pipe.
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return text;
    }

    private static String post(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // HttpURLConnection throws IOException here for an error status, such as the server's 404
        // for an unknown action.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
