// Stand-in for TensorFlow Lite's Java API, whose served library loads only on Android: the members
// the module calls, handing the inference on to the TensorFlow Lite runtime of org.bytedeco:tensorflow-lite.
// These machines have no GPU and no NNAPI: those options are accepted and the model runs on the CPU.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.tensorflowlite.BuiltinOpResolver;
import org.bytedeco.tensorflowlite.FlatBufferModel;
import org.bytedeco.tensorflowlite.InterpreterBuilder;
import org.bytedeco.tensorflowlite.TfLiteTensor;
import org.tensorflow.lite.gpu.GpuDelegate;

public final class Interpreter {
    private static final int kTfLiteOk = 0;

    // the model buffer is wrapped, not copied: it stays referenced while the model lives
    private ByteBuffer modelBuffer;
    private FlatBufferModel model;
    private org.bytedeco.tensorflowlite.Interpreter interpreter;

    public static final class Options {
        private int numThreads = -1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }

        public Options addDelegate(GpuDelegate delegate) {
            return this;
        }
    }

    public Interpreter(ByteBuffer byteBuffer, Options options) {
        modelBuffer = byteBuffer;
        model = FlatBufferModel.BuildFromBuffer(new BytePointer(byteBuffer), byteBuffer.remaining());
        if (model == null || model.isNull()) {
            throw new IllegalArgumentException("The model is not a valid TensorFlow Lite flatbuffer");
        }
        InterpreterBuilder builder = new InterpreterBuilder(model, new BuiltinOpResolver());
        builder.SetNumThreads(options.numThreads);
        interpreter = new org.bytedeco.tensorflowlite.Interpreter((Pointer) null);
        if (builder.apply(interpreter) != kTfLiteOk || interpreter.AllocateTensors() != kTfLiteOk) {
            throw new IllegalArgumentException("Cannot create an interpreter for the model");
        }
    }

    /** Runs the model on a ByteBuffer input into a float[1][N] or byte[1][N] output. */
    public void run(Object input, Object output) {
        if (interpreter == null) {
            throw new IllegalStateException("The interpreter has been closed");
        }
        ByteBuffer source = ((ByteBuffer) input).duplicate();
        source.clear();
        tensorBuffer(interpreter.input_tensor(0), source.capacity()).put(source);
        if (interpreter.Invoke() != kTfLiteOk) {
            throw new IllegalArgumentException("Failed to run the model");
        }
        if (output instanceof float[][]) {
            float[] scores = ((float[][]) output)[0];
            tensorBuffer(interpreter.output_tensor(0), scores.length * 4).asFloatBuffer().get(scores);
        } else {
            byte[] scores = ((byte[][]) output)[0];
            tensorBuffer(interpreter.output_tensor(0), scores.length).get(scores);
        }
    }

    private static ByteBuffer tensorBuffer(TfLiteTensor tensor, long javaBytes) {
        long bytes = tensor.bytes();
        if (bytes != javaBytes) {
            throw new IllegalArgumentException("Cannot copy between a TensorFlow Lite tensor of " + bytes
                    + " bytes and a Java object of " + javaBytes + " bytes");
        }
        return tensor.data().raw().capacity(bytes).limit(bytes).asByteBuffer().order(ByteOrder.nativeOrder());
    }

    public void close() {
        if (interpreter != null) {
            interpreter.deallocate();
            model.deallocate();
            interpreter = null;
            model = null;
            modelBuffer = null;
        }
    }
}
