package in.quasafen.internal.libraries.listview.manipulations;

import android.support.annotation.NonNull;

/**
 * Callback methods to provide control over inserting elements in the contained dataset.
 */
public interface Insertable<T> {

    /**
     * Adds an object at the specified position.
     *
     * @param position the index at which the object should be inserted.
     * @param object   the object to be inserted in the internal data structure.
     */
    void add(int position, @NonNull T object);

}
