/*
 * Starts the server jar as a separate JVM and keeps a writer on its standard input so console
 * commands can be fed into it. start must run first: until then process is null, isRunning is
 * false, sendCommand and stop do nothing, and waitFor would throw NullPointerException.
 */
package dorsanor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import dorsanor.config.DorsanorConfig;
import dorsanor.util.Log;

public class DorsanorServer {

    private final DorsanorConfig config;
    private Process process;
    private BufferedWriter processStdin;

    public DorsanorServer(DorsanorConfig config) {
        this.config = config;
    }

    public void start() throws IOException {
        File serverFile = new File(config.getCacheDir(), config.getServerFile());

        // With defaults the command becomes java -Xmx1G -Xms512M -jar <cwd>/cache/serv.jar nogui.
        List<String> cmd = new ArrayList<>();
        cmd.add(config.getJavaPath());
        cmd.addAll(config.getJvmArgs());
        cmd.add("-jar");
        cmd.add(serverFile.getAbsolutePath());
        cmd.add("nogui");

        Log.info("Запуск: " + String.join(" ", cmd));

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(new File("."));
        // stdout/stderr проброшены напрямую, stdin — ручками через processStdin
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);

        process = pb.start();
        // BufferedWriter поверх stdin процесса
        processStdin = new BufferedWriter(
                new OutputStreamWriter(process.getOutputStream()));
    }

    public void sendCommand(String command) {
        // Ignored once the process has exited; the newline ends the command line and flush pushes
        // it out of the buffer immediately.
        if (processStdin == null || !isRunning()) return;
        try {
            processStdin.write(command);
            processStdin.newLine();
            processStdin.flush();
        } catch (IOException e) {
            Log.error("Ошибка отправки команды серверу", e);
        }
    }

    /**
     * Asks the server to exit by sending stop, waits up to 30 seconds, and kills the process if it
     * is still alive then or if the wait is interrupted.
     */
    public void stop() {
        if (!isRunning()) return;
        sendCommand("stop");
        try {
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                Log.warn("Сервер убит принудительно (таймаут 30 с)");
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
        }
    }

    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    public boolean isRunning() {
        return process != null && process.isAlive();
    }
}
