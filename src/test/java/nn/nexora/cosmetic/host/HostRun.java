/*
 * Launches host.launch.Launcher in a child JVM on the test classpath, writes the given console
 * commands to its input followed by quit, and returns everything it printed; count then tallies
 * output lines that start with a given prefix.
 */
package nn.nexora.cosmetic.host;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the stand-in host with the mod as the README's start command does and drives its console. */
public final class HostRun {
    private HostRun() {
    }

    public static String run(String... commands) throws IOException, InterruptedException {
        // Uses a new temporary game directory and no extra JVM settings.
        return run(Files.createTempDirectory("nxcosmetic-game"), List.of(), commands);
    }

    public static String run(Path gameDir, List<String> settings, String... commands)
            throws IOException, InterruptedException {
        // Prefers the classpath surefire records for tests, falling back to this JVM's own.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Reuses this process's java executable when known; backend port 0 lets the child pick a
        // free port.
        List<String> command = new ArrayList<>(List.of(
            ProcessHandle.current().info().command().orElse("java"),
            "-Dhost.snapshot=nn.nexora.cosmetic.client.CosmeticClient",
            "-Dhost.gameDir=" + gameDir,
            "-Dnxcosmetic.backend.port=0"));
        command.addAll(settings);
        // Settings are JVM options, so they must come before -cp and the main class.
        command.addAll(List.of("-cp", classpath, "host.launch.Launcher"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing input after quit gives the child end of stream, so it cannot block waiting for
        // more commands.
        try (OutputStream input = process.getOutputStream()) {
            input.write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        // Stderr is merged into this stream, so one read drains both; it returns once the child
        // closes its output.
        byte[] output = process.getInputStream().readAllBytes();
        // A child still running after 120 seconds is killed, and the output already read is
        // returned anyway.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new String(output, StandardCharsets.UTF_8);
    }

    public static long count(String output, String line) {
        return output.lines().filter(candidate -> candidate.startsWith(line)).count();
    }
}
