// Stand-in for TensorFlow Lite's GPU delegate: these machines have no GPU, so it holds nothing and
// a model given it runs on the CPU.
package org.tensorflow.lite.gpu;

public final class GpuDelegate {
    /**
     * Does nothing here, whereas TensorFlow Lite's GpuDelegate.close frees its native delegate.
     */
    public void close() {
    }
}
