/*
 * Carries request and reply blocks between this JVM and one kernel process over a loopback socket.
 * The constructor opens the listening socket, and addToEnvironment hands its port and the secret
 * to the process. waitForConnection accepts clients until one proves the secret, then stops
 * listening; only after that can execute exchange blocks. socket, in and out are set once by
 * waitForConnection, and execute is synchronized so that requests and replies from several threads
 * never interleave.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Link to a kernel process. It listens on 127.0.0.1 on a free port; the process finds the port and
 * the secret in its environment (DKU_KERNEL_LINK_PORT, DKU_KERNEL_LINK_SECRET), connects back and
 * sends the secret as its first block (a JSON string). Then each execute() sends one block and reads
 * one. A block is a 4-byte big-endian length and that many bytes of UTF-8 JSON. A reply object
 * holding "kernelError" (with an optional "kernelTrace") is a failure inside the process.
 */
public class ResponderKernelLink implements AutoCloseable {
    public static final String PORT_ENV = "DKU_KERNEL_LINK_PORT";
    public static final String SECRET_ENV = "DKU_KERNEL_LINK_SECRET";
    /**
     * Bound on the whole wait for the kernel to connect back.
     */
    static final long CONNECT_TIMEOUT_MS = 60_000;

    private final String secretKey;
    private final ServerSocket serverSocket;
    private IsolableProcess process;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public ResponderKernelLink(String secretKey) throws IOException {
        this.secretKey = secretKey;
        // Port 0 lets the OS pick a free port, with a backlog of 5. Binding to loopback accepts
        // local connections only.
        this.serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    public void addToEnvironment(Map<String, String> env) {
        // Must be called before the process starts, because the child reads these variables only
        // at launch.
        env.put(PORT_ENV, String.valueOf(serverSocket.getLocalPort()));
        env.put(SECRET_ENV, secretKey);
    }

    /** Waits until the process connects back with the secret; fails if it exits first. */
    public void waitForConnection(IsolableProcess process) throws IOException {
        this.process = process;
        long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        // Each accept waits 200 ms at most, so the loop rechecks process death and the deadline
        // several times a second.
        serverSocket.setSoTimeout(200);
        while (socket == null) {
            // Checked before each accept, so a crashed process fails quickly instead of waiting
            // out the full minute.
            if (!process.isAlive()) {
                throw new SocketBlockLinkException("Kernel process exited before connecting" + exitInfo());
            }
            if (System.currentTimeMillis() > deadline) {
                throw new SocketBlockLinkException("Kernel process did not connect within " + CONNECT_TIMEOUT_MS / 1000 + "s");
            }
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (SocketTimeoutException e) {
                // A timeout just loops back to recheck the process and the deadline.
                continue;
            }
            try {
                // A 10-second read limit stops a silent client from holding the loop while its
                // hello block is awaited.
                s.setSoTimeout(10_000);
                DataInputStream sin = new DataInputStream(s.getInputStream());
                JsonElement hello = readBlock(sin);
                // A hello that is not a JSON primitive is compared as an empty string.
                String secret = hello.isJsonPrimitive() ? hello.getAsString() : "";
                // A constant-time comparison, so the time taken does not reveal how much of the
                // secret matched.
                if (!MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8), secretKey.getBytes(StandardCharsets.UTF_8))) {
                    throw new IOException("wrong secret");
                }
                // After the handshake, reads wait without limit, since a kernel may take long to
                // answer.
                s.setSoTimeout(0);
                in = sin;
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                socket = s;
            } catch (IOException | RuntimeException e) {
                logger.warn("Refused a kernel connection: " + e.getMessage());
                s.close();
            }
        }
        // Closing the listener means no second client can connect; close() closing it again has no
        // effect.
        serverSocket.close();
    }

    public synchronized <T> T execute(Object request, Class<T> responseClass, String errorMessage) throws IOException {
        // Before a connection, or after a failed wait, the socket is null and calls fail at once.
        if (socket == null) {
            throw new SocketBlockLinkException(errorMessage + ": the kernel is not connected");
        }
        JsonElement reply;
        try {
            // Each block is an int length followed by the bytes; a request that serialises to {}
            // is sent as the int 2 and then two bytes.
            byte[] data = JSON.json(request).getBytes(StandardCharsets.UTF_8);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            // Blocks until the whole reply block has arrived.
            reply = readBlock(in);
        } catch (IOException e) {
            // Any I/O failure becomes a link error, with the exit code added when the process has
            // died.
            throw new SocketBlockLinkException(errorMessage + ": the link to the kernel broke" + exitInfo(), e);
        }
        // Only an object holding kernelError is a kernel failure; any other reply is parsed as the
        // response type.
        if (reply.isJsonObject() && reply.getAsJsonObject().has("kernelError")) {
            JsonObject err = reply.getAsJsonObject();
            if (err.has("kernelTrace")) {
                // The trace goes to the log only; the thrown message carries just kernelError.
                logger.warn("Kernel failure: " + err.get("kernelTrace").getAsString());
            }
            throw new SocketBlockLinkKernelException(errorMessage + ": " + err.get("kernelError").getAsString());
        }
        return JSON.parse(reply, responseClass);
    }

    private static JsonElement readBlock(DataInputStream in) throws IOException {
        int length = in.readInt();
        // A negative length is rejected before any allocation.
        if (length < 0) {
            throw new IOException("bad block length " + length);
        }
        // Allocates exactly the announced size, so the sender's length sets the memory used per
        // block.
        byte[] data = new byte[length];
        in.readFully(data);
        return JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
    }

    /** Says whether the process is gone and how, when it exits within a second. */
    private String exitInfo() {
        // Null before waitForConnection, when no process is known yet.
        if (process == null) {
            return "";
        }
        try {
            Integer code = process.exitCode(1000);
            return code == null ? "" : ": the kernel process died (exit code " + code + ")";
        } catch (InterruptedException e) {
            // Restores the interrupt flag and drops the detail instead of failing the message
            // being built.
            Thread.currentThread().interrupt();
            return "";
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the listener as well, in case waitForConnection never finished.
        serverSocket.close();
        if (socket != null) {
            socket.close();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.kernel.link");
}
