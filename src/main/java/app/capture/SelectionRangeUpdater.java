package app.capture;

import n0.x0_2;

/**
 * Growth stops at maxSize pages, and every update yields a contiguous range or null.
 */
public final class SelectionRangeUpdater implements zb.c_2 {
    public final int maxSize;
    public final x0_2 selection;

    public SelectionRangeUpdater(int i, x0_2 mutableState) {
        this.maxSize = i;
        this.selection = mutableState;
    }

    @Override
    public final Object invoke(Object obj) {
        int page = (Integer) obj;
        x0_2 selection = this.selection;
        ec.e_2 current = (ec.g_2) selection.getValue();
        ec.g_2 updated;
        // With no selection, the clicked page starts a one-page range. Clicking the only page of a
        // one-page range clears it to null.
        if (current == null) {
            updated = new ec.g_2(page, page, 1);
        } else {
            int first = current.a;
            int last = current.b;
            // Example: for range 3..5, count is 3. With maxSize 3, clicking 6 restarts at 6..6
            // instead of extending.
            int count = last - first + 1;
            if (first <= page && page <= last) {
                // Clicking inside the range shrinks it at its ends or restarts it at the clicked page
                updated = first == last ? null
                        : page == first ? new ec.g_2(page + 1, last, 1)
                        : page == last ? new ec.g_2(first, page - 1, 1) : new ec.g_2(page, page, 1);
            } else {
                // Clicking next to the range extends it while it is below the size limit
                updated = page == first - 1 && count < maxSize ? new ec.g_2(page, last, 1)
                        : page == last + 1 && count < maxSize ? new ec.g_2(first, page, 1) : new ec.g_2(page, page, 1);
            }
        }
        selection.setValue(updated);
        return lb.m_2.a;
    }
}
