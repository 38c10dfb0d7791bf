/*
 * Runs one of several actions chosen by kind. Kind 0 does nothing, kinds 1 to 3 cast the argument
 * to i1.d_2 and draw on it, and higher kinds return a value.
 */
package app.ui2

import android.graphics.DashPathEffect
import kotlin.random.Random

class DrawLambda(val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {}
            1 -> { // line along the bottom edge
                val d = p1 as i1.d_2
                val y = f1.f_2.b(d.e()) - 0.5f
                d.D(
                    Colors.colorGray,
                    android.support.v4.media.session.a_2.c(0f, y),
                    android.support.v4.media.session.a_2.c(f1.f_2.d(d.e()), y),
                    1f
                )
            }
            2 -> { // rounded outline
                val d = p1 as i1.d_2; val r = d.X(8f)
                i1.d_2.q(
                    d, g1.r_2.b(AppColors.colorGray, 0.4f), 0L, 0L, za.a_2.b(r, r),
                    i1.g_2(d.X(1f), 0f, 0, 0, null, 30), 230
                )
            }
            3 -> { // dashed rounded outline
                val d = p1 as i1.d_2; val r = d.X(4f)
                val effect = DashPathEffect(floatArrayOf(d.X(6f), d.X(4f)), 0f)
                i1.d_2.q(
                    d, AppColors.colorDashedBorder, 0L, 0L, za.a_2.b(r, r),
                    i1.g_2(d.X(2f), 0f, 0, 0, g1.h_2(effect), 14), 230
                )
            }
            // nextInt(2147418112) yields 0 to 2147418111, so the result spans 65536 to 2147483647
            // and is never below 65536.
            4 -> return Random.nextInt(2147418112) + 65536
            5 -> return (p1 == null)
            else -> return p1 as? ic.x_2
        }
        // Only kinds 0 to 3 reach this line. Any kind above 5 returns p1 when it is an ic.x_2, and
        // null otherwise.
        return Unit
    }
}
