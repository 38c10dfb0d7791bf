// Stand-in for the TensorFlow Lite interpreter (org.tensorflow.lite), which no registry the build
// uses serves. Only the members the app calls. No model can be run here: creating an interpreter
// fails, so the app reports the audio-to-notes model as not available.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        int numThreads = -1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }

    public Interpreter(ByteBuffer model, Options options) {
        throw new IllegalStateException("The TensorFlow Lite interpreter is not available in this build");
    }

    public void resizeInput(int index, int[] shape) {
        throw new IllegalStateException("The TensorFlow Lite interpreter is not available in this build");
    }

    public void allocateTensors() {
        throw new IllegalStateException("The TensorFlow Lite interpreter is not available in this build");
    }

    public int getOutputTensorCount() {
        return 0;
    }

    public Tensor getOutputTensor(int index) {
        throw new IllegalArgumentException("No output tensor " + index);
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        throw new IllegalStateException("The TensorFlow Lite interpreter is not available in this build");
    }

    @Override
    public void close() {
    }
}
