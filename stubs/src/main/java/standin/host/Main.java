// Stand-in host: the start (stubs/run): `fabric|neoforge [--dedicated]`, the working directory as the game
// directory, then console lines from stdin until `quit` or the end of the input.
package standin.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

public final class Main {

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !List.of("fabric", "neoforge").contains(args[0])) {
            System.err.println("usage: stubs/run fabric|neoforge [--dedicated]");
            System.exit(2);
        }
        Host host = Host.start(args[0], List.of(args).contains("--dedicated"), Path.of("").toAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            try {
                host.run(line);
            } catch (RuntimeException e) {
                System.out.println("[host] " + line.strip() + ": " + e);
            }
        }
        host.stop();
        System.exit(0);
    }
}
