package in.quasafen.internal.libraries.listview.manipulations;

/**
 * Implemented by data sets that can be reordered by exchanging two positions.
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
