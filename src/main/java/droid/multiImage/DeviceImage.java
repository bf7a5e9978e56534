/*
 * Holds one image in a pick grid: its file path and name, plus selection and availability flags.
 */
package droid.multiImage;

public class DeviceImage {
    public String fileName;
    public String path;
    /**
     * The constructor leaves this false, so every image starts unselected.
     */
    public boolean selected;
    public boolean selectable;
    public boolean enabled;

    public DeviceImage(String filePath, boolean selectable,String fName, boolean enabled) {
        this.path = filePath;
        this.selectable = selectable;
        this.fileName = fName;
        this.enabled = enabled;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
