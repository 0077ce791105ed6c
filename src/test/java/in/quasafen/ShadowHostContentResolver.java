package in.quasafen;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link ShadowSyncContentResolver} plus the platform's notifyChange also reaching observers of
 * URIs below the notified one (the provider notifies its top-level paths, the screens' loaders
 * watch URIs below them), where Robolectric only notifies the URI and those above it.
 * Use with @Config(shadows = ShadowHostContentResolver.class).
 */
@Implements(ContentResolver.class)
public class ShadowHostContentResolver extends ShadowSyncContentResolver {

    private static final Map<ContentObserver, Uri> observed = new ConcurrentHashMap<>();
    /** The test application the observers belong to: those of an earlier test's screens are dropped. */
    private static Object application;

    private static Map<ContentObserver, Uri> observed() {
        synchronized (observed) {
            if (application != RuntimeEnvironment.getApplication()) {
                observed.clear();
                application = RuntimeEnvironment.getApplication();
            }
        }
        return observed;
    }

    @Override
    @Implementation
    protected void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
        super.registerContentObserver(uri, notifyForDescendants, observer);
        observed().put(observer, uri);
    }

    @Override
    @Implementation
    protected void unregisterContentObserver(ContentObserver observer) {
        super.unregisterContentObserver(observer);
        observed().remove(observer);
    }

    @Override
    @Implementation
    protected void notifyChange(Uri uri, ContentObserver observer) {
        super.notifyChange(uri, observer);
        String prefix = uri.toString() + "/";
        for (Map.Entry<ContentObserver, Uri> entry : observed().entrySet()) {
            if (entry.getKey() != observer && entry.getValue().toString().startsWith(prefix)) {
                entry.getKey().dispatchChange(false, entry.getValue());
            }
        }
    }
}
