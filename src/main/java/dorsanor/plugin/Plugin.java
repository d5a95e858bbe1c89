package dorsanor.plugin;

import java.io.File;
import java.util.logging.Logger;

/**
 * Базовый класс для всех плагинов.
 * 
 * Методы onEnable/onDisable вызываются автоматически
 * при загрузке/выгрузке плагина.
 */
public abstract class Plugin {

    private PluginDescription description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    /** Вызывается автоматически при загрузке плагина */
    final void init(PluginDescription description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
        // The logger is named after the plugin's name, so each plugin logs under its own name.
        this.logger = Logger.getLogger(description.getName());
    }

    /** Called when plugin is loaded */
    public abstract void onEnable();

    /** Called when plugin is unloaded */
    public abstract void onDisable();

    public PluginDescription getDescription() { return description; }

    /** Папка для конфигов плагина (создаётся автоматически) */
    public File getDataFolder() {
        // The folder is created on first access, not in init, so a plugin that never asks for it
        // leaves no folder behind.
        if (!dataFolder.exists()) dataFolder.mkdirs();
        return dataFolder;
    }

    public Logger getLogger() { return logger; }
    public boolean isEnabled() { return enabled; }
    /**
     * Package-private, so only code in this package can change the flag. The manager sets it only
     * after onEnable returns.
     */
    void setEnabled(boolean enabled) { this.enabled = enabled; }
}
