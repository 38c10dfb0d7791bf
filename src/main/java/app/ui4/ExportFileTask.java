/*
 * Runnable that hands an export file to ExportActivity.emailFile when it runs; kind picks a switch
 * branch, and both branches make that same call.
 */
package app.ui4;

import com.sc.scorecreator.ExportActivity;

import java.io.File;

public final class ExportFileTask implements Runnable {
    public final int kind;
    public final ExportActivity activity;
    public final File file;

    public ExportFileTask(ExportActivity activity, File file, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        File file = this.file;
        ExportActivity activity = this.activity;
        // Kind 0 and every other value reach the identical emailFile call, so kind does not change
        // the outcome.
        switch (kind) {
            case 0: {
                int[] formatTypes = ExportActivity.fileTypeIndexMap;
                activity.emailFile(file);
                return;
            }
            default: {
                int[] formatTypes = ExportActivity.fileTypeIndexMap;
                activity.emailFile(file);
                return;
            }
        }
    }
}
