/*
 * Keeps one process-wide ContextStore, created on the first getOrCreate call and bound to the
 * application context where one exists, else to the context passed in. Later calls return that
 * same store whatever context they pass, and the lock on INSTANCE stops concurrent first calls
 * from creating two.
 */
package app.shared;

import android.content.Context;

import store.ContextStore;

public final class SharedStoreHolder {
    public static final SharedStoreHolder INSTANCE;
    public ContextStore store = null;

    static {
        SharedStoreHolder sharedStoreHolder = new SharedStoreHolder();
        sharedStoreHolder.store = null;
        INSTANCE = sharedStoreHolder;
    }

    public static ContextStore getOrCreate(Context context) {
        SharedStoreHolder sharedStoreHolder = INSTANCE;
        ContextStore result;
        synchronized (sharedStoreHolder) {
            if (sharedStoreHolder.store == null) {
                Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                ContextStore contextStore = new ContextStore();
                contextStore.context = appContext;
                sharedStoreHolder.store = contextStore;
            }
            result = sharedStoreHolder.store;
        }
        return result;
    }
}
