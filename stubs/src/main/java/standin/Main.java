// Stand-in server: `java -jar paper-standin-1.21-standin-server.jar [options]` runs plugins/*.jar with a console on stdin.
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Main {
    private Main() {
    }

    /** Ticks 20 a second; console lines run at the start of a tick, `wait N` holds the next ones N ticks. */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        StandInServer server = StandInServer.start(Path.of("").toAbsolutePath(), args);
        server.loadPlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; )
                    lines.add(l);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long hold = 0, next = System.nanoTime();
        while (true) {
            if (hold > 0)
                hold--;
            while (hold == 0 && !lines.isEmpty()) {
                String line = lines.poll();
                String[] w = line.strip().split("\\s+");
                if (w[0].equalsIgnoreCase("stop")) {
                    server.stop();
                    System.exit(0);
                } else if (w[0].equalsIgnoreCase("wait") && w.length > 1 && w[1].matches("\\d+")) {
                    hold = Long.parseLong(w[1]);
                } else {
                    server.console(line);
                }
            }
            server.tick(1);
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0)
                Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
        }
    }
}
