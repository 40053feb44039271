/*
 * Starts the node test backend at most once per JVM and reuses a server that already answers on
 * loopback port 443. start() first probes that port. If nothing answers, it finds the project root
 * by walking up from the working directory, runs npm ci when socket.io is not installed, and
 * launches the server script. A reader thread echoes the server's output and releases a latch on
 * the ready line or at end of stream. start() waits up to 30 s for that latch, then checks that
 * the process is still alive. Because start() is synchronized and sets started, later calls return
 * at once.
 */
package com.ralnorel.bet;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in backend (stubs/server/server.js, Node) once per JVM for the tests. Its stdin
 * stays an open pipe held by this class, so the server exits when the JVM ends. Needs node on the
 * PATH; runs "npm ci" in stubs/server first when its node_modules are missing.
 */
public final class StandInServer {
    /**
     * Holds the launched node process; it stays null when an already-running server on port 443 is
     * reused.
     */
    private static Process process;
    private static boolean started;

    private StandInServer() {
    }

    /** A stand-in already serving this machine's port 443 (one started by hand for several runs) is used as it is. */
    private static boolean running() {
        try (java.net.Socket socket = new java.net.Socket()) {
            // Any connect failure, whether refused or timed out after 500 ms, counts as no server,
            // so start launches its own.
            socket.connect(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized void start() {
        // started is set on the reuse path too, so later calls skip even the port probe.
        if (started || running()) {
            started = true;
            return;
        }
        try {
            File root = projectRoot();
            File dir = new File(root, "stubs/server");
            // The socket.io module directory marks an installed node_modules; without it npm ci
            // runs first, and a nonzero exit aborts the start.
            if (!new File(dir, "node_modules/socket.io").isDirectory()) {
                Process npm = new ProcessBuilder("npm", "ci", "--no-audit", "--no-fund")
                        .directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
                if (npm.waitFor() != 0) {
                    throw new IllegalStateException("npm ci failed in " + dir);
                }
            }
            // The script path is relative to the project root set as the working directory; stderr
            // is merged so the reader sees both streams.
            process = new ProcessBuilder("node", "stubs/server/server.js").directory(root).redirectErrorStream(true).start();
            final CountDownLatch ready = new CountDownLatch(1);
            final Process p = process;
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = in.readLine()) != null) {
                            System.out.println("[stand-in] " + line);
                            if (line.contains("stand-in listening")) {
                                ready.countDown();
                            }
                        }
                    } catch (Exception ignored) {
                        // the server ended
                    }
                    // Counting down when the stream ends lets start stop waiting at once if the
                    // server dies before it is ready; the isAlive check below tells the two cases
                    // apart.
                    ready.countDown();
                }
            }, "stand-in-output");
            // As a daemon, the reader never keeps the JVM alive.
            reader.setDaemon(true);
            reader.start();
            if (!ready.await(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("stand-in server did not start within 30 s");
            }
            if (!process.isAlive()) {
                throw new IllegalStateException("stand-in server exited with " + process.exitValue());
            }
            started = true;
        } catch (RuntimeException e) {
            // IllegalStateExceptions from above pass through unwrapped, while checked ones such as
            // IOException or InterruptedException are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the stand-in server", e);
        }
    }

    private static File projectRoot() {
        // Returns the first directory, from the working directory upward, that holds the script.
        // For example, a run from /work/app with the script under /work returns /work.
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, "stubs/server/server.js").isFile()) {
                return dir;
            }
        }
        throw new IllegalStateException("stubs/server/server.js not found above " + System.getProperty("user.dir"));
    }
}
