/*
 * Builds plugin jars for tests at run time. write compiles one Java source with the system
 * compiler against the test classpath into a temporary folder, then packs plugin.yml, if given,
 * and each resulting .class file at the jar's root. plugin produces a source extending
 * dorsanor.plugin.Plugin with the given method bodies, deleteTree clears test folders, and names
 * lists the names of a manager's plugins.
 */
package dorsanor.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/** Makes plugin jars for the tests: one compiled class, packed with an optional plugin.yml. */
public final class PluginJars {

    private PluginJars() {}

    public static void write(File jar, String pluginYml, String className, String source) throws IOException {
        Path classes = Files.createTempDirectory(Path.of("").toAbsolutePath(), "plugin-classes");
        Path file = classes.resolve(className + ".java");
        Files.writeString(file, source);
        // Null streams make the compiler use the standard ones, so compile errors appear in the
        // test output; run returns 0 on success.
        int code = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", classes.toString(), file.toString());
        if (code != 0) throw new IllegalStateException("the plugin source does not compile");

        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // A null pluginYml gives a jar with no descriptor, which tests use to check that such
            // jars are skipped.
            if (pluginYml != null) {
                out.putNextEntry(new JarEntry("plugin.yml"));
                out.write(pluginYml.getBytes(StandardCharsets.UTF_8));
            }
            try (var files = Files.list(classes)) {
                // Every .class file is added, so extra classes compiled from one source, such as
                // lambdas' or nested ones, go in too, with no package folders because the source
                // is in the default package.
                for (Path compiled : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                    out.putNextEntry(new JarEntry(compiled.getFileName().toString()));
                    out.write(Files.readAllBytes(compiled));
                }
            }
        }
    }

    /** A plugin class in the default package with the given onEnable and onDisable bodies. */
    public static String plugin(String className, String onEnable, String onDisable) {
        return "public class " + className + " extends dorsanor.plugin.Plugin {\n"
                + "    public void onEnable() { " + onEnable + " }\n"
                + "    public void onDisable() { " + onDisable + " }\n"
                + "}\n";
    }

    public static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (var paths = Files.walk(root)) {
            for (Path p : paths.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }

    static List<String> names(PluginManager manager) {
        return manager.getPlugins().stream().map(p -> p.getDescription().getName()).toList();
    }
}
