/*
 * Holds launcher settings whose field initializers are the defaults. load reads dorsanor.yml from
 * the working directory with SnakeYAML and overrides only the keys present; if the file is missing
 * it writes a commented default file with the same values and keeps the defaults. Read errors are
 * logged and not rethrown, so the caller continues with whatever values were set before the
 * failure.
 */
package dorsanor.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import dorsanor.util.Log;

public class DorsanorConfig {

    private String javaPath    = "java";
    private List<String> jvmArgs = List.of("-Xmx1G", "-Xms512M");
    private String cacheDir    = "cache";
    private String serverFile  = "serv.jar";
    private boolean forceExtract = false;
    private boolean autoEula   = true;

    public void load() {
        File file = new File("dorsanor.yml");
        if (!file.exists()) {
            saveDefault(file);
            Log.info("Создан dorsanor.yml с настройками по умолчанию");
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            Yaml yaml = new Yaml();
            Map<String, Object> data = yaml.load(in);
            // An empty file yields null here, leaving every default in place.
            if (data == null) return;

            javaPath     = str(data, "java-path",     javaPath);
            cacheDir     = str(data, "cache-dir",     cacheDir);
            serverFile   = str(data, "server-file",   serverFile);
            forceExtract = bool(data, "force-extract", forceExtract);
            autoEula     = bool(data, "auto-eula",     autoEula);

            Object jvmArgsValue = data.get("jvm-args");
            // Only a YAML list replaces the defaults; each element is turned into a string, so a
            // numeric entry 512 becomes "512", and a scalar value is ignored.
            if (jvmArgsValue instanceof List<?> list) {
                jvmArgs = list.stream().map(Object::toString).toList();
            }
            Log.info("Конфиг загружен");
        } catch (Exception e) {
            Log.error("Ошибка чтения конфига", e);
        }
    }

    private void saveDefault(File file) {
        // On the first run load returns after writing this without parsing it, so the fields
        // supply the values; from the next run this text is read instead, so both must hold the
        // same values.
        String yml = """
                # ===== Dorsanor Configuration =====
                
                # Путь к java (или полный путь к бинарнику)
                java-path: "java"
                
                # Аргументы JVM для сервера
                jvm-args:
                  - "-Xmx1G"
                  - "-Xms512M"
                
                # Папка кэша (куда распаковывается сервер)
                cache-dir: "cache"
                
                # Имя файла сервера в кэше
                server-file: "serv.jar"
                
                # Перезаписывать сервер при каждом запуске
                force-extract: false
                
                # Автоматически принять EULA
                auto-eula: true
                """;
        try {
            Files.writeString(file.toPath(), yml);
        } catch (IOException e) {
            Log.error("Не удалось записать конфиг", e);
        }
    }

    /**
     * Any non-null value is stringified, so server-file: 123 yields "123".
     */
    private static String str(Map<String, Object> m, String k, String def) {
        Object v = m.get(k);
        return v != null ? v.toString() : def;
    }

    /**
     * Only a real YAML boolean counts; a quoted "true" is a String and falls back to the default.
     */
    private static boolean bool(Map<String, Object> m, String k, boolean def) {
        Object v = m.get(k);
        return v instanceof Boolean b ? b : def;
    }

    // ─── getters ───────────────────────────────────────────────
    public String  getJavaPath()    { return javaPath; }
    public List<String> getJvmArgs() { return jvmArgs; }
    public String  getCacheDir()    { return cacheDir; }
    public String  getServerFile()  { return serverFile; }
    public boolean isForceExtract() { return forceExtract; }
    public boolean isAutoEula()     { return autoEula; }
}
