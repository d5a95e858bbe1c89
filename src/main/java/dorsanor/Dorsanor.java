/*
 * Launches a bundled server jar as a child process and manages its lifetime. start runs the steps
 * in a fixed order: load config, copy the embedded jar into the cache folder, write eula.txt, load
 * plugins, register a shutdown hook, start the server process and the console thread, then block
 * until the process exits. shutdown is reached both from the finally block and from the JVM
 * shutdown hook, and the running flag lets only the first of those calls do the work.
 */
package dorsanor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import dorsanor.config.DorsanorConfig;
import dorsanor.console.ConsoleThread;
import dorsanor.plugin.PluginManager;
import dorsanor.util.Log;

public class Dorsanor {

    public static final String VERSION = "1.0.0";
    private static Dorsanor instance;

    private final DorsanorConfig config = new DorsanorConfig();
    private final PluginManager pluginManager = new PluginManager();
    private DorsanorServer server;
    private ConsoleThread consoleThread;

    /**
     * Starts true and is only ever set false by shutdown; volatile so a value written by the hook
     * thread or the main thread is seen by the other.
     */
    private volatile boolean running = true;

    public Dorsanor() {
        // getInstance() returns the most recently constructed Dorsanor, or null before any exists.
        instance = this;
    }

    public void start() {
        Log.info("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        Log.info("║     Dorsanor v" + VERSION + "          ║");
        Log.info("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        // Config must load first because extractServer and handleEula read cache-dir, server-file,
        // force-extract and auto-eula from it. An exception in any step skips the remaining steps,
        // is logged, and still reaches shutdown in finally.
        try {
            // 1. Загружаем конфиг
            config.load();

            // 2. Распаковываем сервер
            extractServer();

            // 3. EULA
            handleEula();

            // 4. Загружаем плагины
            pluginManager.loadPlugins();

            // 5. Shutdown-хук
            Runtime.getRuntime().addShutdownHook(
                    new Thread(this::shutdown, "Dorsanor-Shutdown"));

            // 6. Запускаем сервер
            server = new DorsanorServer(config);
            server.start();

            // 7. Консоль
            consoleThread = new ConsoleThread(this);
            consoleThread.start();

            // 8. Ждём
            int code = server.waitFor();
            Log.info("Сервер завершился с кодом " + code);

        } catch (Exception e) {
            Log.error("Критическая ошибка", e);
        } finally {
            shutdown();
        }
    }

    /**
     * Returns at once on every call after the first, so the hook firing after a normal exit does
     * nothing more. Plugins are disabled before the server is stopped, and server is still null if
     * start failed before creating it.
     */
    public void shutdown() {
        if (!running) return;
        running = false;
        Log.info("Остановка Dorsanor...");
        pluginManager.disableAll();
        if (server != null) server.stop();
        Log.info("Dorsanor остановлен. До встречи!");
    }

    private void extractServer() throws Exception {
        File cacheDir = new File(config.getCacheDir());
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            Log.info("Создана папка " + cacheDir.getName() + "/");
        }

        File serverFile = new File(cacheDir, config.getServerFile());

        // With defaults this targets cache/serv.jar; the copy happens when that file is missing or
        // force-extract is true, and REPLACE_EXISTING lets the forced case overwrite the cached
        // copy instead of failing.
        if (!serverFile.exists() || config.isForceExtract()) {
            Log.info("Распаковка сервера...");
            try (InputStream in = Dorsanor.class.getResourceAsStream("/server/server.jar")) {
                if (in == null) throw new RuntimeException("server.jar не найден внутри jar!");
                Files.copy(in, serverFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Log.info("Сервер распакован → " + serverFile.getAbsolutePath());
        } else {
            Log.info("Сервер найден в кэше");
        }
    }

    /**
     * The file goes in the current working directory, the same directory the server process is
     * started in. An existing eula.txt is left untouched whatever it contains.
     */
    private void handleEula() throws Exception {
        if (!config.isAutoEula()) return;

        File eula = new File("eula.txt");
        if (!eula.exists()) {
            Files.writeString(eula.toPath(),
                    "# Auto-accepted by Dorsanor\neula=true\n");
            Log.info("EULA принята автоматически");
        }
    }

    // ─────────────── API ───────────────

    public void sendCommand(String command) {
        // Commands are dropped while no server has been created.
        if (server != null) server.sendCommand(command);
    }

    public static Dorsanor getInstance() { return instance; }
    public DorsanorConfig getConfig() { return config; }
    public PluginManager getPluginManager() { return pluginManager; }
    public DorsanorServer getServer() { return server; }
    public boolean isRunning() { return running; }

    // ─────────────── main ───────────────

    public static void main(String[] args) {
        new Dorsanor().start();
    }
}
