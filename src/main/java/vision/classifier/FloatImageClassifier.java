/*
 * Float-input variant of the base classifier: pixels go into imgData as normalized 4-byte floats,
 * runInference fills a 1 x label-count float array, and getProbability returns those scores
 * unchanged.
 */
package vision.classifier;

import java.util.Hashtable;

public final class FloatImageClassifier extends ImageClassifier {
    private float[][] probabilities = null;

    public FloatImageClassifier(final Hashtable<String, Object> modelConfig,final long widgetRef) {
        super(modelConfig,widgetRef);
        probabilities = new float[1][getNumOfLabels()];
    }


    @Override
    protected final int getBytesPerChannel() {
        return 4;
    }

    @Override
    protected final void addPixelValue(final int pixelValue) {
        // Red, green and blue are taken from the ARGB int and scaled to -1..1, e.g. 255 gives
        // (255-127.5)/127.5 = 1.0 and 0 gives -1.0.
        imgData.putFloat((((pixelValue >> 16) & 0xFF) -  DEFAULT_IMAGE_MEAN) / DEFAULT_IMAGE_STD);
        imgData.putFloat((((pixelValue >> 8) & 0xFF)-  DEFAULT_IMAGE_MEAN)/   DEFAULT_IMAGE_STD);
        imgData.putFloat(((pixelValue & 0xFF)-  DEFAULT_IMAGE_MEAN) / DEFAULT_IMAGE_STD);
    }
    @Override
    protected final float getProbability(final int labelIndex) {
        return probabilities[0][labelIndex];
    }
    @Override
    protected final void runInference() {
        interpreter.run(imgData, probabilities);
    }


}
