/*
 * Byte-input variant of the base classifier: pixels are written as raw 0-255 bytes, one byte per
 * channel, and the model's single-byte scores are turned back into 0..1 floats when read.
 */
package vision.classifier;

import java.util.Hashtable;

public final class QuantizedImageClassifier extends ImageClassifier {
    private byte[][] probabilities = null;

    public QuantizedImageClassifier(final Hashtable modelConfig,final long widgetRef) {
        super(modelConfig,widgetRef);
        probabilities = new byte[1][getNumOfLabels()];
    }


    @Override
    protected final int getBytesPerChannel() {
        return 1;
    }

    @Override
    protected final void addPixelValue(final int pixelValue) {
        imgData.put((byte) ((pixelValue >> 16) & 0xFF));
        imgData.put((byte) ((pixelValue >> 8) & 0xFF));
        imgData.put((byte) (pixelValue & 0xFF));
    }
    @Override
    protected final float getProbability(final int labelIndex) {
        // The mask reads the signed byte as unsigned, so -1 (0xFF) gives 255/255 = 1.0 and -128
        // gives 128/255, about 0.502.
        return (probabilities[0][labelIndex] & 0xff) / 255.0f;
    }
    @Override
    protected final void runInference() {
        interpreter.run(imgData, probabilities);
    }



}
