/*
 * Draws a background and a border on the i1.d_2 receiver, then five stacked bars whose positions
 * are fractions of h and whose color carries the given alpha.
 */
package app.ui2

class BarsDrawer(val alpha: Float, val barWidth: Float) : (i1.d_2) -> Unit {
    override fun invoke(d: i1.d_2) {
        val w = f1.f_2.d(d.e())
        val h = f1.f_2.b(d.e())
        // background
        i1.d_2.n0(d, g1.r_2.c, 0L, 0L, null, 126)
        // border
        i1.d_2.n0(d, g1.r_2.b(AppColors.colorGray, 0.5f), 0L, 0L, i1.g_2(d.X(1f), 0f, 0, 0, null, 30), 110)

        // With h = 120: barHeight is 10, maxBarHeight is 80 and barY is 40, so the bars start at y
        // 40, 50, 60, 70 and 80.
        val barHeight = h / 12f
        val maxBarHeight = h - (barHeight * 4)
        val barY = maxBarHeight / 2f
        val cornerRadius = d.X(8f)

        for (i in 0 until 5) {
            val color = g1.r_2.b(g1.r_2.b, alpha)
            i1.d_2.n0(
                d,
                color,
                android.support.v4.media.session.a_2.c(cornerRadius, barY + barHeight * i),
                hb.l0_2.c(
                    if (w - cornerRadius * 2 < 0F) 0F else (w - cornerRadius * 2),
                    d.X(barWidth)
                ),
                null,
                120
            )
        }
    }
}
