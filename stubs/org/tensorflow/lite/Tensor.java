// Stand-in for the TensorFlow Lite tensor (org.tensorflow.lite): the members the app reads.
package org.tensorflow.lite;

public final class Tensor {
    private final String name;
    private final int[] shape;
    private final DataType dataType;

    Tensor(String name, int[] shape, DataType dataType) {
        this.name = name;
        this.shape = shape;
        this.dataType = dataType;
    }

    public String name() {
        return name;
    }

    public int[] shape() {
        return shape;
    }

    public DataType dataType() {
        return dataType;
    }
}
