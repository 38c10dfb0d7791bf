package shared;

import app.model.Staff;

import java.util.ArrayList;

/**
 * The staffs picked on the instrument selection screen for the next export, in their order.
 */
public final class MeasureList {
    public ArrayList<Staff> tracks = new ArrayList<>();
}
