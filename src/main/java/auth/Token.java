/*
 * Wraps a single string value and bases its equality, hash and text form on that value.
 */
package auth;

import com.google.android.gms.common.internal.e0_2;

import e0.p_2;

import java.util.Arrays;

public final class Token {
    public String value;

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof Token)) {
            return false;
        }
        Token other = (Token) o;
        return e0_2.k(this.value, other.value);
    }
    @Override
    public final int hashCode() {
        // Hashing a one-element array gives 31 + value.hashCode(), or 31 when value is null.
        return Arrays.hashCode(new Object[] {this.value});
    }

    @Override
    public final String toString() {
        p_2 helper = new p_2(this);
        helper.j(this.value, "token");
        return helper.toString();
    }
}
