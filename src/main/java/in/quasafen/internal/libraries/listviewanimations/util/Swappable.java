package in.quasafen.internal.libraries.listviewanimations.util;

/**
 * Callback method to provide control over reordering elements in the contained dataset.
 */
public interface Swappable {

    /**
     * Swap objects in the internal data structure at the specified indices.
     *
     * @param positionOne first index to be swapped.
     * @param positionTwo second index to be swapped.
     */
    void swapItems(int positionOne, int positionTwo);

}
