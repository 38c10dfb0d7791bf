/*
 * Makes sure a clip is available for a request. If clipSplitter has no cached copy for the
 * request's context and its two keys, run starts a download. Otherwise it hands a SortComparator
 * for the request to the given executor.
 */
package app.support;

import app.web.AppContainer;

import com.google.android.gms.internal.ads.zzgcu;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final DialogHost request;
    public final zzgcu executor;

    public DelayedTask(DialogHost request, zzgcu executor, int which) {
        kind = which;
        this.request = request;
        this.executor = executor;
    }

    @Override
    public final void run() {
        // Kind 0 passes code 4 to SortComparator and every other kind passes 5; the two branches
        // differ in nothing else.
        switch (kind) {
            case 0: {
                if (!AppContainer.instance.clipSplitter.isCached(request.context, request.primaryKey, request.secondaryKey)) {
                    // No SortComparator is queued on this path, so the run ends once the download
                    // has started.
                    AppContainer.instance.clipSplitter.download(request.context, request.primaryKey, request.secondaryKey);
                } else {
                    SortComparator task = new SortComparator(request, 4);
                    executor.execute(task);
                }
                return;
            }
            default: {
                if (!AppContainer.instance.clipSplitter.isCached(request.context, request.primaryKey, request.secondaryKey)) {
                    AppContainer.instance.clipSplitter.download(request.context, request.primaryKey, request.secondaryKey);
                } else {
                    SortComparator task = new SortComparator(request, 5);
                    executor.execute(task);
                }
                return;
            }
        }
    }
}
