/*
 * Writes one fixed value, chosen by the action code, into a MutableState. Codes 0, 2, 8, 12 and 14
 * write null, and codes 1, 4, 6, 11, 13, 16 and 18 write TRUE. Codes 3, 5, 7, 9, 10, 15 and 17,
 * and every other code including negatives, write FALSE.
 */
package app.capture;

import androidx.compose.runtime.MutableState;

public final class SetStateAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int action;
    /**
     * A state paired with a null-writing code must accept null, and a state paired with any other
     * code must accept a Boolean.
     */
    public final MutableState state;

    public SetStateAction(int action, MutableState state) {
        this.action = action;
        this.state = state;
    }

    @Override
    public final kotlin.Unit invoke() {
        switch (action) {
            case 0:
                state.setValue(null);
                break;
            case 1:
                state.setValue(Boolean.TRUE);
                break;
            case 2:
                state.setValue(null);
                break;
            case 3:
                state.setValue(Boolean.FALSE);
                break;
            case 4:
                state.setValue(Boolean.TRUE);
                break;
            case 5:
                state.setValue(Boolean.FALSE);
                break;
            case 6:
                state.setValue(Boolean.TRUE);
                break;
            case 7:
                state.setValue(Boolean.FALSE);
                break;
            case 8:
                state.setValue(null);
                break;
            case 9:
                state.setValue(Boolean.FALSE);
                break;
            case 10:
                state.setValue(Boolean.FALSE);
                break;
            case 11:
                state.setValue(Boolean.TRUE);
                break;
            case 12:
                state.setValue(null);
                break;
            case 13:
                state.setValue(Boolean.TRUE);
                break;
            case 14:
                state.setValue(null);
                break;
            case 15:
                state.setValue(Boolean.FALSE);
                break;
            case 16:
                state.setValue(Boolean.TRUE);
                break;
            case 17:
                state.setValue(Boolean.FALSE);
                break;
            case 18:
                state.setValue(Boolean.TRUE);
                break;
            default:
                // Example: action 25 or -1 falls here, so an out-of-range code behaves like code
                // 3.
                state.setValue(Boolean.FALSE);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
