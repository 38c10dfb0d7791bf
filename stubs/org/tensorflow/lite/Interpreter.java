// Stand-in for the TensorFlow Lite interpreter (org.tensorflow.lite). Maven Central serves the real
// one (org.tensorflow:tensorflow-lite, an AAR), but it runs models in libtensorflowlite_jni.so,
// built for Android only (linked against Android's libc and liblog), which the JVM on this machine
// cannot load; and the Basic Pitch model the app loads cannot be had here (the build puts a
// placeholder among the assets). Only the members the app calls. It takes the model as given
// without reading it and offers the outputs of the Basic Pitch model (pitch contour 264 wide, notes
// and onsets 88 wide, 172 frames each), all left at zero: audio transcription runs and finds no notes.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        int numThreads = -1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }

    private final Tensor[] outputs = {
            new Tensor("Identity", new int[] {1, 172, 264}, DataType.FLOAT32),
            new Tensor("Identity_1", new int[] {1, 172, 88}, DataType.FLOAT32),
            new Tensor("Identity_2", new int[] {1, 172, 88}, DataType.FLOAT32)};

    public Interpreter(ByteBuffer model, Options options) {
    }

    public void resizeInput(int index, int[] shape) {
    }

    public void allocateTensors() {
    }

    public int getOutputTensorCount() {
        return outputs.length;
    }

    public Tensor getOutputTensor(int index) {
        return outputs[index];
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        for (Object output : outputs.values()) {
            for (float[][] batch : (float[][][]) output) {
                for (float[] row : batch) {
                    Arrays.fill(row, 0f);
                }
            }
        }
    }

    @Override
    public void close() {
    }
}
