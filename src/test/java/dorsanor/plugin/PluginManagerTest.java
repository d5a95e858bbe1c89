/*
 * Tests PluginManager on jars placed in ./plugins: a good plugin is loaded, enabled and disabled,
 * and jars broken in different ways are skipped while the others still load. Test plugins report
 * back through system properties, which each test clears along with the plugins folder because
 * both outlive a single test in the same JVM.
 */
package dorsanor.plugin;

import static dorsanor.plugin.PluginJars.plugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PluginManagerTest {

    private static final String GOOD_YML = "name: Good\nmain: Good\nversion: 2.0\nauthor: Tester\n";

    @BeforeEach
    void emptyPluginsFolder() throws Exception {
        PluginJars.deleteTree(Path.of("plugins"));
        System.clearProperty("good.enabled");
        System.clearProperty("good.disabled");
        System.clearProperty("throws.disabled");
    }

    @Test
    void pluginIsLoadedEnabledAndDisabled() throws Exception {
        PluginJars.write(new File("plugins/good.jar"), GOOD_YML, "Good", plugin("Good",
                "System.setProperty(\"good.enabled\", getLogger().getName() + \" \" + getDataFolder().getPath());",
                "System.setProperty(\"good.disabled\", \"yes\");"));
        PluginManager manager = new PluginManager();
        manager.loadPlugins();

        assertEquals(List.of("Good"), PluginJars.names(manager));
        Plugin good = manager.getPlugins().get(0);
        assertTrue(good.isEnabled());
        // The plugin records its logger name and data folder, so this shows the logger is named
        // after the plugin and the data folder is plugins/<name>, created during loading.
        assertEquals("Good plugins" + File.separator + "Good", System.getProperty("good.enabled"));
        assertTrue(new File("plugins/Good").isDirectory());

        manager.disableAll();
        assertEquals("yes", System.getProperty("good.disabled"));
        assertFalse(good.isEnabled());
        // disableAll also empties the manager's plugin list.
        assertTrue(manager.getPlugins().isEmpty());
    }

    @Test
    void badJarsAreSkippedAndTheOthersStillLoad() throws Exception {
        // The first four jars each fail differently: no plugin.yml, a main class that doesn't
        // extend Plugin, no name, and an onEnable that throws.
        PluginJars.write(new File("plugins/a-no-yml.jar"), null, "NoYml", plugin("NoYml", "", ""));
        PluginJars.write(new File("plugins/b-not-plugin.jar"), "name: NotPlugin\nmain: NotPlugin\n",
                "NotPlugin", "public class NotPlugin {}\n");
        PluginJars.write(new File("plugins/c-no-name.jar"), "main: NoName\n", "NoName", plugin("NoName", "", ""));
        PluginJars.write(new File("plugins/d-throws.jar"), "name: Throws\nmain: Throws\n", "Throws", plugin("Throws",
                "throw new IllegalStateException(\"broken\");",
                "System.setProperty(\"throws.disabled\", \"yes\");"));
        PluginJars.write(new File("plugins/e-good.jar"), GOOD_YML, "Good", plugin("Good", "", ""));
        PluginManager manager = new PluginManager();
        manager.loadPlugins();

        // Only Good remains, so a plugin whose onEnable threw is dropped from the list as well.
        assertEquals(List.of("Good"), PluginJars.names(manager));
        manager.disableAll();
        // A plugin whose onEnable threw never gets onDisable.
        assertNull(System.getProperty("throws.disabled"));
    }
}
