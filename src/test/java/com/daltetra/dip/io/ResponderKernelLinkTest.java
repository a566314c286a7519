/*
 * Runs the block link against a kernel played by the test itself, over the length-prefixed framing
 * that send and read implement. The link opens a loopback port and puts its port and secret into
 * an environment map. A background task then connects as the kernel, first with a wrong secret and
 * then with the right one, and answers three requests. The test thread meanwhile waits for the
 * connection and runs execute three times. Each step on one side must match the step on the other
 * side, or the exchange hangs or fails.
 */
package com.daltetra.dip.io;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.security.process.IsolableProcess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** The block link, with the test playing the kernel process. */
public class ResponderKernelLinkTest {
    /**
     * Writes one frame: a 4-byte big-endian length from writeInt, then the UTF-8 bytes. Example:
     * "\"k\"" is 3 bytes, so it goes out as 00 00 00 03 followed by the three characters.
     */
    static void send(DataOutputStream out, String json) throws Exception {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }

    /**
     * Mirrors send: reads the length, then blocks in readFully until exactly that many bytes
     * arrive, or throws EOFException if the link closes first.
     */
    static String read(DataInputStream in) throws Exception {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    @Test
    public void refusesWrongSecretThenServesAndReportsKernelErrors() throws Exception {
        // Gives waitForConnection a process that is still running, so only the socket exchange
        // decides the outcome; the finally block kills it.
        IsolableProcess alive = new IsolableProcess(new ProcessBuilder("sleep", "30").start());
        try (ResponderKernelLink link = new ResponderKernelLink("right")) {
            Map<String, String> env = new HashMap<>();
            link.addToEnvironment(env);
            int port = Integer.parseInt(env.get(ResponderKernelLink.PORT_ENV));
            // A failed assertion of the kernel closes its sockets, so the calls below fail; join() throws it.
            CompletableFuture<Void> kernel = CompletableFuture.runAsync(() -> {
                // s is created unconnected so that it connects only after the link has refused
                // bad; the link must keep accepting after a refusal.
                try (Socket bad = new Socket(InetAddress.getLoopbackAddress(), port); Socket s = new Socket()) {
                    // The secret is sent as a JSON string, quotes included, in its own frame.
                    send(new DataOutputStream(bad.getOutputStream()), "\"wrong\"");
                    // read() returns -1 at end of stream, which proves that the link closed the
                    // refused connection rather than leaving it open.
                    assertEquals(-1, bad.getInputStream().read(), "a wrong secret closes the connection");
                    s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    send(out, "\"" + env.get(ResponderKernelLink.SECRET_ENV) + "\"");
                    // The first request body is the JSON of the map given to the first execute
                    // call.
                    assertEquals("{\"x\":1}", read(in));
                    send(out, "{\"ok\": true}");
                    // The second request is read and its content is ignored; only the error reply
                    // that follows matters.
                    read(in);
                    send(out, "{\"kernelError\": \"ValueError: no\", \"kernelTrace\": \"tb\"}");
                    // The third request is read, and then the try block closes s, so the link gets
                    // end of stream in place of a reply.
                    read(in);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Runs on the test thread while the kernel task connects, and returns once the
            // connection with the right secret is accepted.
            link.waitForConnection(alive);
            assertEquals(true, link.execute(Map.of("x", 1), Map.class, "run").get("ok"));
            // A reply carrying kernelError becomes this subtype, and the link stays usable for the
            // next call.
            SocketBlockLinkKernelException ke = assertThrows(SocketBlockLinkKernelException.class, () -> link.execute(Map.of(), Map.class, "run"));
            // The message is the command name, ": ", then the kernelError text; kernelTrace does
            // not appear in it.
            assertEquals("run: ValueError: no", ke.getMessage());
            // The kernel closed its socket after reading this request, so the failure is a plain
            // link error and not a kernel error.
            SocketBlockLinkException broken = assertThrows(SocketBlockLinkException.class, () -> link.execute(Map.of(), Map.class, "run"));
            assertFalse(broken instanceof SocketBlockLinkKernelException);
            // Rethrows any assertion failure from the kernel task, wrapped in a
            // CompletionException.
            kernel.join();
        } finally {
            alive.kill(false);
        }
    }

    @Test
    public void processExitingBeforeConnectingFails() throws Exception {
        // The child ends at once with code 4, and the link must report that code rather than wait
        // for a connection.
        IsolableProcess dead = new IsolableProcess(new ProcessBuilder("sh", "-c", "exit 4").start());
        // Called first so that the child has already exited before the link starts waiting.
        dead.exitCode(5000);
        try (ResponderKernelLink link = new ResponderKernelLink("k")) {
            SocketBlockLinkException e = assertThrows(SocketBlockLinkException.class, () -> link.waitForConnection(dead));
            assertTrue(e.getMessage().contains("exit code 4"), e.getMessage());
        }
    }
}
