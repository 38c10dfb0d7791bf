/*
 * Implements one single-argument function whose behaviour is fixed by kind at construction; invoke
 * casts target and its argument to the types that kind expects, so any mismatch fails with a
 * ClassCastException. The cases are: pruning set-valued preferences against today's day key and
 * recording a count, running a stored lambda, removing a list element by index, drawing a gradient
 * for a ShadeStyle, formatting collection elements and map entries with a self-reference
 * placeholder, calling e(null) on a job, and passing a PreferenceStore's name and a Context into a
 * migration-aware f4.c_2 handed to a.a_2.x.
 */
package app.overlay

import android.content.Context
import app.prefs.PreferenceStore
import app.ui2.ShadeStyle
import app.flow.o_2
import g1.z_2
import x0.r_2
import java.util.ArrayList

class ActionFunction : (Any?) -> Any? {
    // Selects which action invoke() performs.
    @JvmField
    val kind: Int

    @JvmField
    val target: Any?

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Fixes kind to 6 so invoke takes the job branch; handle is accepted but not stored.
     */
    constructor(job: rc.c_2, handle: rc.b_2) {
        kind = 6
        target = job
    }

    override fun invoke(o: Any?): Any? {
        val kind = this.kind
        val target = this.target
        when (kind) {
            0 -> {
                val store = target as DailyRecordStore
                val prefs = o as h4.b_2
                val countKey = DailyRecordStore.countKey
                var count = 0L
                // Keeps only today's entry in every set-valued preference and counts the kept ones.
                for (entry in (prefs.a() as Map<*, *>).entries) {
                    if (entry.value is Set<*>) {
                        @Suppress("UNCHECKED_CAST")
                        val key = entry.key as h4.c_2<Any?>
                        val value = entry.value as Set<*>
                        // The day key comes from the current clock and is recomputed for each
                        // set-valued entry.
                        val today = store.dayKey(System.currentTimeMillis())
                        // A set containing today's key is replaced by a set holding only that key
                        // and counted; any other set-valued key is passed to c instead.
                        if (value.contains(today)) {
                            prefs.d(key, java.util.Set.of(today))
                            count += 1L
                            continue
                        }
                        prefs.c(key)
                    }
                }
                // With two sets containing today's key, count is 2 and is written under countKey;
                // with none, countKey is passed to c rather than being stored as 0.
                if (count == 0L) {
                    prefs.c(countKey)
                } else {
                    prefs.d(countKey, count)
                }
                return null
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val action = target as () -> Any?
                action()
                return Unit
            }
            2 -> {
                val list = target as r_2<*>
                val index = o as Int
                // Out-of-range indexes are ignored and still return Unit; for a list of size 3,
                // index 3 or -1 removes nothing.
                if (index >= 0 && index < list.size) {
                    list.removeAt(index)
                }
                return Unit
            }
            3 -> {
                val style = target as ShadeStyle
                val scope = o as i1.d_2
                val ordinal = style.ordinal
                // Ordinal 0 draws a centred band, ordinal 1 draws a two-colour gradient from
                // g1.r_2.b, and any other ordinal throws c2.e_2.
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        throw c2.e_2()
                    }
                    val base = g1.r_2.b
                    val colors = listOf(
                        g1.r_2(g1.r_2.b(base, 0.55f)),
                        g1.r_2(g1.r_2.b(base, 0.0f)),
                    )
                    // The gradient runs from (0, b of the scope size) to (half of d, half of b),
                    // and the colours use 0.55 and 0.0 as the second argument of g1.r_2.b.
                    val start = android.support.v4.media.session.a_2.c(0.0f, f1.f_2.b(scope.e()))
                    val end = android.support.v4.media.session.a_2.c(
                        f1.f_2.d(scope.e()) / 2.0f,
                        f1.f_2.b(scope.e()) / 2.0f,
                    )
                    i1.d_2.A(scope, z_2(colors, null, start, end), 0L, 0L, 0.0f, null, 126)
                } else {
                    val bandWidth = scope.X(40)
                    // Centres the band horizontally: with d equal to 200 and a band width of 40,
                    // left is (200 - 40) / 2 = 80 and the band spans 80 to 120.
                    val left = (f1.f_2.d(scope.e()) - bandWidth) / 2.0f
                    val base = g1.r_2.c
                    // The stops lie at positions 0, 0.25, 0.75 and 1, with 0, 0.85, 0.85 and 0
                    // passed to g1.r_2.b, so the band fades out at both edges.
                    val stops = arrayOf(
                        Pair(0.0f, g1.r_2(g1.r_2.b(base, 0.0f))),
                        Pair(0.25f, g1.r_2(g1.r_2.b(base, 0.85f))),
                        Pair(0.75f, g1.r_2(g1.r_2.b(base, 0.85f))),
                        Pair(1.0f, g1.r_2(g1.r_2.b(base, 0.0f))),
                    )
                    val start = android.support.v4.media.session.a_2.c(left, 0.0f)
                    val end = android.support.v4.media.session.a_2.c(left + bandWidth, 0.0f)
                    // Colours and positions are split out of the same array in the same order, so
                    // index i of each list refers to the same stop.
                    val colors = ArrayList<g1.r_2>(stops.size)
                    for (stop in stops) {
                        colors.add(g1.r_2(stop.second.a))
                    }
                    val positions = ArrayList<Float>(stops.size)
                    for (stop in stops) {
                        positions.add(stop.first)
                    }
                    i1.d_2.A(
                        scope,
                        z_2(colors, positions, start, end),
                        android.support.v4.media.session.a_2.c(left, 0.0f),
                        hb.l0_2.c(bandWidth, f1.f_2.b(scope.e())),
                        0.0f,
                        null,
                        120,
                    )
                }
                return Unit
            }
            // The identity check prints "(this Collection)" rather than calling toString on the
            // collection itself, which avoids recursing into its own string form.
            4 -> return if (o === target as kotlin.collections.AbstractCollection<*>) "(this Collection)" else o.toString()
            5 -> {
                val map = target as kotlin.collections.AbstractMap<*, *>
                val entry = o as Map.Entry<*, *>
                val builder = StringBuilder()
                val key = entry.key
                // Applies the same identity check separately to the key and the value, and each
                // one that is the map itself prints as "(this Map)".
                val keyPart = builder.append(if (key === map) "(this Map)" else key.toString()).append('=')
                val value = entry.value
                return keyPart.append(if (value !== map) value.toString() else "(this Map)").toString()
            }
            6 -> {
                val job = target as rc.c_2
                job.e(null)
                return Unit
            }
            else -> {
                val store = target as PreferenceStore
                val context = o as Context
                val name = store.name
                val keysToMigrate = g4.j_2.a
                val shouldRunMigration = o_2(keysToMigrate, null, 3)
                val migrate = g4.i_2(3, null)
                val migrationKeys = f4.d_2.a
                return a.a_2.x(f4.c_2(context, name, migrationKeys, shouldRunMigration, migrate))
            }
        }
    }
}
