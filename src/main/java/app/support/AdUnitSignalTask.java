/*
 * Sends a fixed payload through a SignalSender built for an ad unit, which AppContainer's
 * instrument resolves once when the task is constructed.
 */
package app.support;

import android.content.Context;

import app.signal.SignalSender;
import app.web.AppContainer;

public final class AdUnitSignalTask extends SignalTask {

    public final SignalSender sender;
    public final String payload;

    public AdUnitSignalTask(Context context, String adUnit, String nonAgonString) {
        String resolved = AppContainer.instance.instrument.resolveAdUnit(context, adUnit);
        sender = new SignalSender(resolved);
        payload = nonAgonString;
    }

    @Override
    public final void perform() {
        // Each call sends the same payload again.
        sender.send(payload);
    }
}
