package in.quasafen.internal.libraries.listview.manipulations;

/**
 * Checks if a list item is dismissable.
 */
public interface DismissableManager {

    /**
     * Checks if the item with the specified id is dismissable.
     *
     * @param id              the id of the item to check.
     * @param index			  the index of the item to check.
     * @return true if the item is dismissable, false otherwise.
     */
    boolean isDismissable(long id, int index);

}
