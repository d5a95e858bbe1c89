/*
 * Holds a plugin's name, version, main class name, author and description in final fields set once
 * by the constructor, and renders them as a one-line summary.
 */
package dorsanor.plugin;

/**
 * Метаинформация плагина из plugin.yml.
 */
public class PluginDescription {

    private final String name;
    private final String version;
    private final String main;
    private final String author;
    private final String description;

    public PluginDescription(String name, String version, String main, String author, String description) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.author = author;
        this.description = description;
    }

    public String getName() { return name; }
    public String getMain() { return main; }

    @Override
    public String toString() {
        // Example: name "Good", version "2.0", author "Tester" and an empty description give "Good
        // v2.0 (Tester)"; a null description throws here, so it has to be at least an empty
        // string.
        return name + " v" + version + " (" + author + ")"
                + (description.isEmpty() ? "" : " — " + description);
    }
}
