/*
 * Launches the wrapper's main class in a separate JVM whose working folder is a fresh per-test
 * directory, writes text to its standard input, and checks the output file and the files left
 * behind. start builds the process and sends the typed input, and finish waits for the process to
 * exit on its own and returns everything it printed. The assertions match lines printed by the
 * server process the wrapper launches, such as "Command: ..." and "Stopping", and by the wrapper
 * itself.
 */
package dorsanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import dorsanor.plugin.PluginJars;

/** Runs Dorsanor.main in a child JVM, as `java -jar` would, in a fresh folder. */
class DorsanorTest {

    private Path dir;
    private Path output;

    @BeforeEach
    void freshFolder(TestInfo test) throws Exception {
        // Each test gets its own folder under runs/ named after the test method, and whatever a
        // previous run left there is deleted first, so an old dorsanor.yml, eula.txt or cached jar
        // can't change the outcome.
        dir = Path.of("runs", test.getTestMethod().orElseThrow().getName()).toAbsolutePath();
        PluginJars.deleteTree(dir);
        Files.createDirectories(dir);
        output = dir.resolve("output.txt");
    }

    @Test
    void startsTheServerPassesTypedLinesAndExitsAfterStop() throws Exception {
        Process wrapper = start("say hello\nstop\n");
        String out = finish(wrapper);

        // The server prints the arguments it received, so this checks that the wrapper passed
        // exactly nogui.
        assertTrue(out.contains("Started with arguments [nogui]"), out);
        assertTrue(out.contains("Command: say hello"), out);
        // "кодом 0" is part of the wrapper's line reporting the server's exit code, here a normal
        // exit after stop.
        assertTrue(out.contains("Stopping") && out.contains("кодом 0"), out);
        for (String made : new String[] {"dorsanor.yml", "cache/serv.jar", "eula.txt", "plugins"}) {
            assertTrue(Files.exists(dir.resolve(made)), made);
        }
    }

    @Test
    void pluginSendsACommandAndTheShutdownHookDisablesItAndStopsTheServer() throws Exception {
        PluginJars.write(dir.resolve("plugins/pinger.jar").toFile(), "name: Pinger\nmain: Pinger\n", "Pinger",
                PluginJars.plugin("Pinger", """
                        new Thread(() -> {
                            dorsanor.Dorsanor wrapper = dorsanor.Dorsanor.getInstance();
                            try {
                                while (wrapper.getServer() == null || !wrapper.getServer().isRunning()) Thread.sleep(50);
                            } catch (InterruptedException e) { return; }
                            wrapper.sendCommand("say from plugin");
                        }).start();""",
                        "System.out.println(\"Pinger disabled\");"));
        Process wrapper = start("");
        // Polls the output file every 100 ms for up to 600 rounds, about a minute, until the
        // plugin's command appears; destroy then asks the wrapper JVM to terminate, which lets its
        // shutdown hook run.
        for (int i = 0; i < 600 && !Files.readString(output).contains("Command: say from plugin"); i++) {
            Thread.sleep(100);
        }
        wrapper.destroy();
        String out = finish(wrapper);

        assertTrue(out.contains("Command: say from plugin"), out);
        assertTrue(out.contains("Pinger disabled"), out);
        // "Command: stop" shows that the hook sent stop to the server before the wrapper exited.
        assertTrue(out.contains("Command: stop") && out.contains("Stopping"), out);
    }

    @Test
    void cachedJarAndEulaRules() throws Exception {
        Path eula = dir.resolve("eula.txt");
        Path jar = dir.resolve("cache/serv.jar");

        // With auto-eula off and no eula.txt, the server refuses to start, exits with code 1, and
        // no eula.txt is written.
        Files.writeString(dir.resolve("dorsanor.yml"), "auto-eula: false\n");
        String out = finish(start(""));
        assertFalse(Files.exists(eula));
        assertTrue(out.contains("agree to the EULA") && out.contains("кодом 1"), out);

        // A cached jar is kept, whatever it holds, unless force-extract is set.
        Files.writeString(jar, "not a jar");
        // The jar holds text, not a server, and this run only has to exit; the assertion checks
        // that the cached file was not overwritten.
        Files.writeString(eula, "eula=false\n");
        Files.writeString(dir.resolve("dorsanor.yml"), "auto-eula: true\n");
        finish(start(""));
        assertEquals("not a jar", Files.readString(jar));

        // With force-extract the jar is replaced by a working server, which then refuses to start
        // because eula.txt still holds eula=false.
        Files.writeString(dir.resolve("dorsanor.yml"), "force-extract: true\n");
        out = finish(start(""));
        assertTrue(out.contains("agree to the EULA"), out);
        assertEquals("eula=false\n", Files.readString(eula));
    }

    private Process start(String typed) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Uses the test JVM's own java binary and classpath, and merges stderr into stdout in
        // output.txt, so wrapper and server lines land in one file.
        Process wrapper = new ProcessBuilder(java, "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), "dorsanor.Dorsanor")
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(output.toFile())
                .start();
        // Standard input stays open, as a terminal's would.
        wrapper.getOutputStream().write(typed.getBytes(StandardCharsets.UTF_8));
        wrapper.getOutputStream().flush();
        return wrapper;
    }

    private String finish(Process wrapper) throws Exception {
        // Fails after 60 seconds instead of letting a wrapper that never exits hang the build.
        assertTrue(wrapper.waitFor(60, TimeUnit.SECONDS), "the wrapper did not exit by itself");
        return Files.readString(output);
    }
}
