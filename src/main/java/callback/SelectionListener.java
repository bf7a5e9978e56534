package callback;

/**
 * Told how many items are selected whenever a picker's selection changes.
 */
public interface SelectionListener {
    void onSelectionChanged(int selectedCount);
}
