package dorsanor.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import dorsanor.Dorsanor;
import dorsanor.util.Log;

/**
 * Консоль обёртки: каждая введённая строка уходит серверу.
 */
public class ConsoleThread extends Thread {

    private final Dorsanor dorsanor;

    public ConsoleThread(Dorsanor dorsanor) {
        super("Dorsanor-Console");
        this.dorsanor = dorsanor;
        // A daemon thread, so a console still waiting for a line doesn't keep the JVM alive after
        // the server exits.
        setDaemon(true);
    }

    @Override
    public void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            // Ends at the end of input.
            while ((line = in.readLine()) != null) {
                dorsanor.sendCommand(line);
            }
        } catch (IOException e) {
            Log.error("Ошибка чтения консоли", e);
        }
    }
}
