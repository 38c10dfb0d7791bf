/*
 * Carries one bottom sheet state number through a Parcel, written after the superclass data.
 */
package bottomsheet;

import app.state.SavedStateCreator;
import app.state.ViewSavedState;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

public final class BottomSheetSavedState extends ViewSavedState {
    public static final Parcelable.Creator<BottomSheetSavedState> CREATOR = new SavedStateCreator(2);
    public final int state;

    /**
     * Reads in the order writeToParcel writes: superclass fields first, then the int.
     */
    public BottomSheetSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        this.state = parcel.readInt();
    }

    /**
     * An empty superstate means only the int is carried.
     */
    public BottomSheetSavedState(int state) {
        super(AbsSavedState.EMPTY_STATE);
        this.state = state;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.state);
    }
}
