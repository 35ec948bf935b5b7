package top.evmera.gatemc;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in run as its own process, as the README starts it: the Paper server with the built
 * plug-in, or the panel. Tests type lines into it and wait for what it prints.
 */
final class Proc implements AutoCloseable {
    private final Process process;
    private final PrintWriter input;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private int from;

    Proc(Path dir, String jarProperty, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("java", "-jar", System.getProperty(jarProperty)));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
    }

    /** The server in the world folder with the built plug-in and, unless null, this config.yml. */
    static Proc server(Path world, String config) throws IOException {
        Path data = Files.createDirectories(world.resolve("plugins/GateMC"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), world.resolve("plugins/GateMC.jar"), StandardCopyOption.REPLACE_EXISTING);
        if (config != null) Files.writeString(data.resolve("config.yml"), config);
        Proc server = new Proc(world, "server.jar");
        server.await("Done!");
        return server;
    }

    /** The panel on a free port pair (HTTP, then WebSocket) with plugin key "k", latest version 2.0.0 and blocked word "badword". */
    static Proc panel(Path dir, int port) throws IOException {
        Proc panel = new Proc(dir, "panel.jar", String.valueOf(port), "k", "2.0.0", "badword");
        panel.await("panel API on");
        return panel;
    }

    static int freePorts() throws IOException {
        while (true) {
            try (ServerSocket http = new ServerSocket(0); ServerSocket ws = new ServerSocket(http.getLocalPort() + 1)) {
                return http.getLocalPort();
            } catch (IOException taken) {
                // try another pair
            }
        }
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    Proc send(String... typed) {
        for (String line : typed) input.println(line);
        return this;
    }

    /** Later waits and counts look only at lines printed from now on. */
    Proc mark() {
        from = lines.size();
        return this;
    }

    /** Waits up to 20 s for a line since the mark that holds every given text, and returns it. */
    String await(String... texts) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        for (int i = from; System.nanoTime() < end; ) {
            if (i < lines.size()) {
                String line = lines.get(i++);
                if (List.of(texts).stream().allMatch(line::contains)) return line;
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return fail("No line with " + List.of(texts) + " in:\n" + String.join("\n", lines.subList(from, lines.size())));
    }

    long count(String text) {
        return lines.subList(from, lines.size()).stream().filter(line -> line.contains(text)).count();
    }

    @Override
    public void close() throws InterruptedException {
        send("stop");
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
