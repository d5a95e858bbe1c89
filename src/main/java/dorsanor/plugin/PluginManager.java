package dorsanor.plugin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.yaml.snakeyaml.Yaml;

import dorsanor.util.Log;

/**
 * Менеджер плагинов — отвечает за:
 * 
 * 1. Сканирование папки plugins/ на .jar файлы
 * 2. Чтение plugin.yml из JAR (метаинформация)
 * 3. Загрузку классов через URLClassLoader (отдельный ClassLoader на плагин)
 * 4. Инициализацию Plugin класса (reflection)
 * 5. Вызов onEnable() / onDisable() жизненного цикла
 * 
 * Структура plugin.yml внутри JAR:
 * ```yaml
 * name: MyPlugin
 * version: 1.0
 * main: com.example.MyPlugin
 * description: My awesome plugin
 * ```
 *
 * Каждый плагин загружается через отдельный URLClassLoader,
 * что позволяет изолировать классы и выгружать плагины при необходимости.
 */
public class PluginManager {

    private final List<Plugin> plugins = new ArrayList<>();
    private final List<URLClassLoader> classLoaders = new ArrayList<>();

    /**
     * Загружает все плагины из папки plugins/.
     * Каждый .jar файл должен содержать plugin.yml.
     */
    public void loadPlugins() {
        File pluginsDir = new File("plugins");
        if (!pluginsDir.exists()) {
            pluginsDir.mkdirs();
            Log.info("Создана папка plugins/");
        }

        // The suffix match is case-sensitive. listFiles returns null if the path is not a readable
        // directory.
        File[] jars = pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            Log.info("Плагинов не найдено");
            return;
        }

        for (File jar : jars) {
            loadPlugin(jar);
        }

        Log.info("Загружено плагинов: " + plugins.size());
    }

    /**
     * Загружает один плагин из JAR файла.
     * 
     * Процесс:
     * 1. Читаем plugin.yml через JarFile
     * 2. Создаём URLClassLoader с path к JAR
     * 3. Загружаем main-класс через Class.forName
     * 4. Создаём экземпляр через reflection (no-arg constructor)
     * 5. Инициализируем (init с description и dataFolder)
     * 6. Вызываем onEnable()
     */
    private void loadPlugin(File file) {
        try {
            // 1. Читаем plugin.yml
            PluginDescription desc = readDescription(file);
            if (desc == null) {
                Log.warn(file.getName() + " — нет plugin.yml, пропуск");
                return;
            }

            // 2. Создаём ClassLoader (изоляция классов)
            URLClassLoader loader = new URLClassLoader(
                new URL[]{file.toURI().toURL()},
                getClass().getClassLoader() // parent — наш classloader
            );
            // The loader is registered before anything can fail, so disableAll still closes it if
            // a later step throws.
            classLoaders.add(loader);

            // 3. Загружаем main-класс
            Class<?> mainClass = Class.forName(desc.getMain(), true, loader);

            // 4. Создаём экземпляр
            Object instance = mainClass.getDeclaredConstructor().newInstance();
            if (!(instance instanceof Plugin)) {
                Log.warn("  ✗ " + desc.getMain() + " не наследует Plugin");
                loader.close();
                return;
            }
            Plugin plugin = (Plugin) instance;

            // 5. Инициализируем
            File dataFolder = new File("plugins", desc.getName());
            plugin.init(desc, dataFolder);

            // 6. Включаем
            plugin.onEnable();
            // The plugin is marked enabled and listed only after onEnable returns. If onEnable
            // throws, disableAll never calls its onDisable.
            plugin.setEnabled(true);
            plugins.add(plugin);
            Log.info("  ✓ " + desc);

        } catch (Exception e) {
            // Any failure skips only this jar, so the other plugins still load.
            Log.error("Ошибка загрузки " + file.getName(), e);
        }
    }

    /**
     * Читает plugin.yml из JAR-файла через SnakeYAML.
     * Возвращает PluginDescription или null, если файла нет,
     * обязательные поля не заданы или чтение не удалось.
     */
    private PluginDescription readDescription(File file) {
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) return null;

            try (InputStream in = jar.getInputStream(entry)) {
                Yaml yaml = new Yaml();
                // An empty plugin.yml yields a null map. The resulting exception is caught below
                // and the method returns null.
                Map<String, Object> map = yaml.load(in);

                // A non-string name or main throws ClassCastException, which is also caught and
                // returns null.
                String name = (String) map.get("name");
                String main = (String) map.get("main");
                if (name == null || main == null) {
                    Log.warn("plugin.yml: поля name и main обязательны");
                    return null;
                }

                return new PluginDescription(
                    name,
                    String.valueOf(map.getOrDefault("version", "1.0")),
                    main,
                    String.valueOf(map.getOrDefault("author", "Unknown")),
                    String.valueOf(map.getOrDefault("description", ""))
                );
            }
        } catch (Exception e) {
            Log.error("Ошибка чтения plugin.yml из " + file.getName(), e);
            return null;
        }
    }

    /**
     * Выгружает все плагины (вызов onDisable).
     * Выполняет корректное закрытие ClassLoader'ов.
     */
    public void disableAll() {
        for (Plugin plugin : plugins) {
            try {
                // An exception from one plugin's onDisable is logged and does not stop the rest.
                if (plugin.isEnabled()) {
                    plugin.onDisable();
                    plugin.setEnabled(false);
                    Log.info("Выгружен: " + plugin.getDescription().getName());
                }
            } catch (Exception e) {
                Log.error("Ошибка выгрузки " + plugin.getDescription().getName(), e);
            }
        }
        plugins.clear();

        // Закрываем ClassLoader'ы
        for (URLClassLoader cl : classLoaders) {
            try { cl.close(); } catch (Exception ignored) {}
        }
        classLoaders.clear();
    }

    /**
     * Read-only view of the live list, so later loads and clears show through.
     */
    public List<Plugin> getPlugins() { return Collections.unmodifiableList(plugins); }
}
