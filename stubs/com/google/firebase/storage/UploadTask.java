// Stand-in for Firebase Storage (not served by any registry): copies a stream into the local
// bucket folder.
package com.google.firebase.storage;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final StorageReference reference;
    private final InputStream stream;

    UploadTask(StorageReference reference, InputStream stream) {
        this.reference = reference;
        this.stream = stream;
    }

    void run() {
        File target = reference.file();
        File partial = new File(target.getPath() + ".part");
        target.getParentFile().mkdirs();
        try (InputStream in = stream; OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[16384];
            int n;
            long total = 0;
            while ((n = in.read(buffer)) != -1) {
                // A cancel here makes the task fail with a StorageException (ERROR_CANCELED) while
                // isCanceled() stays false, so Tasks.await throws ExecutionException, not the
                // CancellationException a cancelled Firebase Storage task gives.
                if (cancelRequested) {
                    throw new StorageException(StorageException.ERROR_CANCELED, "The operation was cancelled.");
                }
                out.write(buffer, 0, n);
                total += n;
            }
            out.close();
            if (!partial.renameTo(target)) {
                throw new IOException("Could not store " + target);
            }
            trySetResult(new TaskSnapshot(total));
        } catch (StorageException e) {
            partial.delete();
            trySetException(e);
        } catch (IOException e) {
            partial.delete();
            trySetException(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage()));
        }
    }

    @Override
    public boolean cancel() {
        return super.cancel();
    }

    /** What was transferred. */
    public static final class TaskSnapshot {
        private final long bytesTransferred;

        TaskSnapshot(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }
    }
}
