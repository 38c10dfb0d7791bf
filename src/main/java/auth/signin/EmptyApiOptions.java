/*
 * Option object with no settings, shared through INSTANCE. equals compares null with null in every
 * step, so it gives the same result for any two EmptyApiOptions, and hashCode is built from a
 * fixed array of values.
 */
package auth.signin;

import com.google.android.gms.common.api.e_2;
import com.google.android.gms.common.internal.e0_2;

import java.util.Arrays;

public final class EmptyApiOptions implements e_2 {
    public static final EmptyApiOptions INSTANCE = new EmptyApiOptions();

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EmptyApiOptions)) {
            return false;
        }
        // Only constant nulls are compared, so the outcome never depends on the state of either
        // instance.
        return e0_2.k(null, null)
                && e0_2.k(null, null)
                && e0_2.k(null, null)
                && e0_2.k(null, null)
                && e0_2.k(null, null);
    }

    @Override
    public final int hashCode() {
        // The array is the same on every call, so every instance returns the same hash code.
        return Arrays.hashCode(
                new Object[] {
                    Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null,
                    null, null
                });
    }
}
