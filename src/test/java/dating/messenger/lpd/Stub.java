/*
 * Runs the node script as a child process, writes events to its stdin as text lines, and collects
 * every line of its merged output into log on a background thread. Tests wait on log entries or
 * other conditions with await, which polls every 50 ms and fails after 20 seconds.
 */
package dating.messenger.lpd;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs the stand-in servers of stubs/server.js: writes events to it and reads what it logs. */
final class Stub implements AutoCloseable {
    private final Process process;
    private final Writer events;
    final List<String> log = new CopyOnWriteArrayList<>();

    Stub() throws Exception {
        // Error output is merged into standard output so it lands in log as well; "target/stub" is
        // passed to the script as its argument.
        process = new ProcessBuilder("node", "stubs/server.js", "target/stub").redirectErrorStream(true).start();
        events = new OutputStreamWriter(process.getOutputStream(), UTF_8);
        // Runs as a daemon thread so the blocking read never keeps the test JVM alive.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))
                .lines().forEach(log::add));
        reader.setDaemon(true);
        reader.start();
        // Construction blocks until the script prints "ready", so emit is never called before the
        // server listens.
        await(() -> log.contains("ready"));
    }

    void emit(String event, String text) throws Exception {
        // One event per line, the name, a space, then the text; flushing sends it at once.
        events.write(event + " " + text + "\n");
        events.flush();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waiting for exit keeps this process from overlapping the next server a test starts.
        process.waitFor();
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a failed poll, so a condition already true
            // returns at once.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
