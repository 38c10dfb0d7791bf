package app.capture;

import androidx.compose.runtime.MutableState;

/**
 * Writes a fixed value chosen by action: null for 0, 2, 8, 12 and 14; TRUE for 1, 4, 6, 11, 13, 16
 * and 18; FALSE for 3, 5, 7, 9, 10, 15, 17 and any other number, including negatives.
 */
public final class SetStateAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int action;
    public final MutableState state;

    public SetStateAction(int i, MutableState mutableState) {
        this.action = i;
        this.state = mutableState;
    }

    @Override
    public final kotlin.Unit invoke() {
        int i = this.action;
        MutableState mutableState = this.state;
        // The number is the only input, so changing one case changes what every instance built
        // with that number writes.
        switch (i) {
            case 0:
                mutableState.setValue(null);
                break;
            case 1:
                mutableState.setValue(Boolean.TRUE);
                break;
            case 2:
                mutableState.setValue(null);
                break;
            case 3:
                mutableState.setValue(Boolean.FALSE);
                break;
            case 4:
                mutableState.setValue(Boolean.TRUE);
                break;
            case 5:
                mutableState.setValue(Boolean.FALSE);
                break;
            case 6:
                mutableState.setValue(Boolean.TRUE);
                break;
            case 7:
                mutableState.setValue(Boolean.FALSE);
                break;
            case 8:
                mutableState.setValue(null);
                break;
            case 9:
                mutableState.setValue(Boolean.FALSE);
                break;
            case 10:
                mutableState.setValue(Boolean.FALSE);
                break;
            case 11:
                mutableState.setValue(Boolean.TRUE);
                break;
            case 12:
                mutableState.setValue(null);
                break;
            case 13:
                mutableState.setValue(Boolean.TRUE);
                break;
            case 14:
                mutableState.setValue(null);
                break;
            case 15:
                mutableState.setValue(Boolean.FALSE);
                break;
            case 16:
                mutableState.setValue(Boolean.TRUE);
                break;
            case 17:
                mutableState.setValue(Boolean.FALSE);
                break;
            case 18:
                mutableState.setValue(Boolean.TRUE);
                break;
            default:
                mutableState.setValue(Boolean.FALSE);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
