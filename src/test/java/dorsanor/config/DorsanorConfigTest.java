/*
 * Tests DorsanorConfig against a dorsanor.yml in the working folder. The cases cover the first
 * load writing the defaults, set keys being read, and keys of the wrong YAML type or an empty file
 * falling back to the defaults. Each test deletes the file first, load writes the given text and
 * returns a freshly loaded config, and assertDefaults holds the expected default values.
 */
package dorsanor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DorsanorConfigTest {

    private final File file = new File("dorsanor.yml");

    @BeforeEach
    void removeConfig() {
        file.delete();
    }

    @Test
    void firstLoadWritesTheDefaultsAndTheyReadBackTheSame() {
        // The first instance only creates the file; a second instance reads it back, checking that
        // the written defaults parse to the same values.
        new DorsanorConfig().load();
        assertTrue(file.exists());

        DorsanorConfig config = new DorsanorConfig();
        config.load();
        assertDefaults(config);
    }

    @Test
    void customValuesAreRead() throws Exception {
        // The 8 in jvm-args is a YAML number and comes back as the string "8", so list items are
        // turned into strings rather than rejected.
        DorsanorConfig config = load("""
                java-path: /opt/jdk/bin/java
                jvm-args:
                  - -Xmx4G
                  - 8
                cache-dir: store
                server-file: game.jar
                force-extract: true
                auto-eula: false
                """);
        assertEquals("/opt/jdk/bin/java", config.getJavaPath());
        assertEquals(List.of("-Xmx4G", "8"), config.getJvmArgs());
        assertEquals("store", config.getCacheDir());
        assertEquals("game.jar", config.getServerFile());
        assertTrue(config.isForceExtract());
        assertFalse(config.isAutoEula());
    }

    @Test
    void valuesOfTheWrongKindAndAnEmptyFileKeepTheDefaults() throws Exception {
        // jvm-args given as a single string instead of a list, and force-extract quoted as a
        // string instead of a boolean, are both ignored and keep their defaults.
        DorsanorConfig config = load("jvm-args: -Xmx4G\nforce-extract: \"true\"\n");
        assertEquals(List.of("-Xmx1G", "-Xms512M"), config.getJvmArgs());
        assertFalse(config.isForceExtract());

        assertDefaults(load(""));
    }

    private DorsanorConfig load(String yml) throws Exception {
        Files.writeString(file.toPath(), yml);
        DorsanorConfig config = new DorsanorConfig();
        config.load();
        return config;
    }

    private static void assertDefaults(DorsanorConfig config) {
        assertEquals("java", config.getJavaPath());
        assertEquals(List.of("-Xmx1G", "-Xms512M"), config.getJvmArgs());
        assertEquals("cache", config.getCacheDir());
        assertEquals("serv.jar", config.getServerFile());
        assertFalse(config.isForceExtract());
        assertTrue(config.isAutoEula());
    }
}
