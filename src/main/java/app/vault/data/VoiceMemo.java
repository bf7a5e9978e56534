/*
 * Immutable pair of a voice memo's path and name, as read from the voices table.
 */
package app.vault.data;

/**
 * A stored voice memo.
 */
public class VoiceMemo {

    private final String path;
    private final String name;

    public VoiceMemo(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
