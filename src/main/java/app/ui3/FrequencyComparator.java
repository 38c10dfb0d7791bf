/*
 * Orders Double values by the absolute FormViewUtils.log2 of each value divided by divisor, so
 * smaller results of that measure sort first.
 */
package app.ui3;

import app.view.FormViewUtils;

import java.util.Comparator;

public final class FrequencyComparator implements Comparator {
    public final double divisor;

    public FrequencyComparator(double divisor) { this.divisor = divisor; }

    @Override
    public final int compare(Object lhs, Object rhs) {
        return Double.compare(Math.abs(FormViewUtils.log2((Double) lhs / divisor)),
                Math.abs(FormViewUtils.log2((Double) rhs / divisor)));
    }
}
