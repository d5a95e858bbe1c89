/*
 * Stand-in for the game server that Dorsanor wraps. The real server is a host program that
 * can't be had here; this one only lets Dorsanor's own code run. The build packs it into
 * Dorsanor's jar as /server/server.jar.
 *
 * It runs in the current folder and refuses to start unless ./eula.txt holds eula=true, prints
 * the arguments it got, then prints each command read from stdin; "stop" or the end of input
 * ends it.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class GameServerStub {

    public static void main(String[] args) throws IOException {
        Path eula = Path.of("eula.txt");
        if (!Files.exists(eula) || Files.readAllLines(eula).stream().noneMatch(l -> l.trim().equals("eula=true"))) {
            System.out.println("[Server] You need to agree to the EULA: set eula=true in eula.txt");
            System.exit(1);
        }
        System.out.println("[Server] Started with arguments " + Arrays.toString(args));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println("[Server] Command: " + line);
            if (line.trim().equals("stop")) {
                System.out.println("[Server] Stopping");
                return;
            }
        }
        System.out.println("[Server] End of input, stopping");
    }
}
