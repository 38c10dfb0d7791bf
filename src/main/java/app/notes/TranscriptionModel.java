package app.notes;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import app.util.ListUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Locale;

/**
 * Loads the Basic Pitch TFLite model and works out which of its outputs are the pitch contour,
 * the note matrix and the onset matrix. Loading is tried once; after a failure the shared
 * instance stays null.
 */
public final class TranscriptionModel {

  private static final String TAG = "TranscriptionModel";
    private static final String MODEL_ASSET = "basic_pitch/nmp.tflite";

  public static TranscriptionModel instance;
  public static boolean loadFailed;

    public final Interpreter interpreter;
    public boolean sustainChecked;
    public final String outputSummary;

    /**
   * The model's outputs, distinguished by their last dimension: the pitch contour is 264 wide,
   * the note and onset matrices are 88 wide. Which 88-wide output is which is decided from the
   * output names, falling back to their order.
   */
    public int contourIndex = -1;
    public int noteIndex = -1;
    public int onsetIndex = -1;

  public TranscriptionModel(Context context) throws IOException {
        MappedByteBuffer model;
        try (AssetFileDescriptor afd = context.getAssets().openFd(MODEL_ASSET);
           FileInputStream in = new FileInputStream(afd.getFileDescriptor());
           FileChannel channel = in.getChannel()) {
            // Only the asset's own slice is mapped, from its start offset for its declared length.
            // The mapping stays usable after the streams close.
            model = channel.map(FileChannel.MapMode.READ_ONLY,
                afd.getStartOffset(), afd.getDeclaredLength());
        }
        // One thread fewer than the available cores, clamped to between 1 and 4.
        Interpreter.Options options = new Interpreter.Options();
        // With 8 cores this gives 4 threads, with 2 cores 1, and a single core still gets 1 rather
        // than 0.
        options.setNumThreads(Math.max(1, Math.min(4,
            Runtime.getRuntime().availableProcessors() - 1)));
        interpreter = new Interpreter(model, options);
        interpreter.resizeInput(0, new int[]{1, 43844, 1});
        interpreter.allocateTensors();

        // Log and resolve the model's outputs in one pass.
        StringBuilder summary = new StringBuilder();
        int outputCount = interpreter.getOutputTensorCount();
        for (int i = 0; i < outputCount; i++) {
            Tensor output = interpreter.getOutputTensor(i);
            int[] shape = output.shape();
            summary.append(i).append(": ").append(output.name()).append(' ')
                .append(Arrays.toString(shape)).append(' ')
                .append(ListUtils.describe(output.dataType())).append("; ");
            int last = shape[shape.length - 1];
            if (last == 264) {
                contourIndex = i;
            } else if (last == 88) {
                // A null name is treated as empty, so it falls through to the order-based choice.
                String name = output.name() == null ? "" : output.name();
                // Name matches are checked before the order fallback. If two outputs match the
                // same pattern, the later one wins.
                if (name.endsWith(":2") || name.startsWith("Identity_2")
                    || name.contains("onset")) {
                    onsetIndex = i;
                } else if (name.endsWith(":1") || name.startsWith("Identity_1")
                    || name.contains("note")) {
                    noteIndex = i;
                } else if (noteIndex < 0) {
                    // No recognisable name: the first 88-wide output is taken as the note matrix
                    // and the second as the onsets.
                    noteIndex = i;
                } else {
                    // Any further unnamed 88-wide output overwrites the onset index.
                    onsetIndex = i;
                }
            }
        }
        outputSummary = summary.toString();
        Log.i(TAG, outputSummary);
        // Each of the three indices must be resolved. The interpreter is closed here because no
        // instance will own it.
        if (contourIndex < 0 || noteIndex < 0 || onsetIndex < 0) {
            interpreter.close();
            throw new IOException("unexpected model outputs: " + outputSummary);
        }
    }

    /** Returns the shared instance, or null if the model cannot be loaded on this device. */
  public static synchronized TranscriptionModel getInstance(Context context) {
    // After one failure this stays null for the whole process and loading is never retried.
    if (instance == null && !loadFailed) {
      try {
        instance = new TranscriptionModel(context.getApplicationContext());
      } catch (Throwable t) {
                // Throwable, not IOException: native library and model errors also mark the
                // model as unavailable.
                Log.e(TAG, "cannot load the pitch model", t);
        loadFailed = true;
      }
    }
    return instance;
  }

    /**
     * The fraction of active cells (above 0.5) that stay active in the next frame, over every
     * pitch. NaN when fewer than 20 cells are active.
     */
    public static double sustainRatio(float[][] matrix) {
        int active = 0;
        int sustained = 0;
        // The last frame is skipped because it has no next frame. An empty or one-frame matrix
        // gives NaN.
        for (int frame = 0; frame < matrix.length - 1; frame++) {
            for (int pitch = 0; pitch < matrix[frame].length; pitch++) {
                if (matrix[frame][pitch] > 0.5f) {
                    active++;
                    if (matrix[frame + 1][pitch] > 0.5f) {
                        sustained++;
                    }
                }
            }
        }
        if (active < 20) {
            return Double.NaN;
        }
        // For example, 30 active cells of which 24 stay active give 0.8.
        return (double) sustained / active;
    }

    /**
     * Compares the sustain ratios of the note and onset outputs of one batch. When both can be
     * measured the check is marked as done, and if the onset output is the more sustained one,
     * the note and onset indices are exchanged.
     */
    public final void swapOutputsBySustain(float[][][] note, float[][][] onsets) {
        // Only the first batch element of each output is measured.
        double onNote = sustainRatio(note[0]);
        double onOnsets = sustainRatio(onsets[0]);
        if (Double.isNaN(onNote) || Double.isNaN(onOnsets)) {
            return;
        }
        // Stays false while either ratio is NaN.
        sustainChecked = true;
        // Equal ratios keep the current assignment.
        if (onOnsets > onNote) {
            int saved = noteIndex;
            noteIndex = onsetIndex;
            onsetIndex = saved;
            Log.i(TAG, String.format(Locale.US,
                "outputs swapped by sustain: %.2f against %.2f", onNote, onOnsets));
        }
    }

}
