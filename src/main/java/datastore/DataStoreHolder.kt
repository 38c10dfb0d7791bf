/*
 * Owns one data store and a per-thread edit flag. init builds the store through a shared delegate,
 * on a scope made from the I/O dispatcher and a fresh job. edit runs a case-0 DataStoreCoroutine
 * that uses both.
 */
package datastore

import android.content.Context

class DataStoreHolder(
    context: Context,
    @JvmField val name: String
) {
    @JvmField val dataStore: b8.i_2
    /**
     * Set by the edit coroutine while an update runs; on a thread where it was never set it reads
     * null.
     */
    @JvmField val editGuard = ThreadLocal<Boolean>()

    init {
        val migrationsFactory = da.i_2(this, 7)
        // Loads the dispatcher holder before the I/O dispatcher is read.
        ic.m0_2.a
        val ioDispatcher = pc.d_2.c
        val job = ic.x1_2(null)
        val scope = ic.e0_2.b(vc.b_2.N(ioDispatcher, job))
        val delegate = g4.a_2(name, migrationsFactory, scope)
        var store = delegate.c
        if (store == null) {
            // The store is created once, under the delegate's lock.
            synchronized(delegate.b) {
                // Re-checked because another thread may have filled delegate.c after the unlocked
                // read above.
                if (delegate.c == null) {
                    val applicationContext = context.applicationContext
                    val migrations = migrationsFactory.invoke(applicationContext) as List<*>
                    val pathSource = a0.l_2(8, applicationContext, delegate)
                    val storage = e4.e_2(tc.e_2.a, c0.n_2(pathSource, 6))
                    val handler = da.e_2(23)
                    val initializers = a.a_2.x(a0.g_2(migrations, null, 2))
                    val impl = c4.d0_2(storage, initializers, handler, scope)
                    val wrapped = b8.i_2(impl, 11)
                    delegate.c = b8.i_2(wrapped, 11)
                }
                store = delegate.c!!
            }
        }
        dataStore = store!!
    }

    fun edit(transform: zb.c_2) {
        // Hands ic.e0_2.x a new case-0 coroutine with no completion, this holder as receiver and
        // transform as argument.
        ic.e0_2.x(pb.i_2.a, DataStoreCoroutine(this, transform, null, 0))
    }
}
