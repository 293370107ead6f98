/*
 * Host part of runs and tests, not app code: starts the monitoring server stand-in
 * (stubs/server/MonitoringServer.java) for the tests and for the app launcher
 * (com.talrazo.android.host.AppLauncher).
 */
package com.talrazo.android.agent;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Runs the monitoring server stand-in (stubs/server) in its own JVM on 127.0.0.1:443, with the
 * pages it serves for polls on PAGES_PORT, from a copy of its data files under target/ that tests
 * may rewrite. One server serves the whole test run.
 */
public final class MonitoringServerProcess {

    static final int PAGES_PORT = 8089;
    static final Path DATA = Paths.get("target/server-run/data");
    static final Path RECEIVED = Paths.get("target/server-run/received");

    private MonitoringServerProcess() {
    }

    /**
     * Starts the server once, with fresh data files and the given account answering (null: the
     * committed active_account).
     */
    public static void start(String account) throws Exception {
        try (Stream<Path> files = Files.walk(Paths.get("stubs/server/data"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = DATA.resolve(Paths.get("stubs/server/data").relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (account != null) useAccount(account);
        if (listening(443)) return;
        Process server = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/MonitoringServer.java", "443", DATA.toString(), "target/server.p12",
                "changeit", RECEIVED.toString(), String.valueOf(PAGES_PORT))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/server-run/server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !(listening(443) && listening(PAGES_PORT)); i++) {
            if (!server.isAlive()) throw new IllegalStateException("server stand-in stopped, see target/server-run/server.log");
            Thread.sleep(100);
        }
    }

    static void useAccount(String account) throws IOException {
        Files.write(DATA.resolve("active_account"), account.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
