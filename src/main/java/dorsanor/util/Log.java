package dorsanor.util;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Консольный лог Dorsanor: время, уровень, сообщение.
 */
public final class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Log() {}

    public static void info(String message) { print("INFO", message); }

    public static void warn(String message) { print("WARN", message); }

    public static void error(String message, Throwable error) {
        print("ERROR", message);
        error.printStackTrace(System.out);
    }

    // Synchronized, so lines from the console, the plugins and the shutdown hook don't interleave.
    private static synchronized void print(String level, String message) {
        System.out.println("[" + LocalTime.now().format(TIME) + " " + level + "] " + message);
    }
}
