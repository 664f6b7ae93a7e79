/*
 * Runs a TensorFlow Lite image-classification model for script callers. The constructor validates
 * a config table, memory-maps the model, reads one label per line, builds the Interpreter with the
 * chosen accelerator and starts one background HandlerThread. Each recognizeImage call scales its
 * input to the model size and posts the work to that thread, where processImage fills the shared
 * imgData buffer through the subclass hooks, runs inference and keeps the top MAX_RESULTS labels.
 * Outcomes reach the script as onSuccess or onFailure messages, and releaseResource closes the
 * interpreter, delegate and thread, after which recognition reports failure code 9.
 */
package vision.classifier;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.io.a;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.KonyJSVM;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Vector;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

public abstract class ImageClassifier extends KonyJSObject{

    /**
     * Used by the float subclass to centre and scale each 0-255 channel; with both values at 127.5
     * the input range becomes -1.0 to 1.0.
     */
    public static final float DEFAULT_IMAGE_MEAN = 127.5f;
    public static final float DEFAULT_IMAGE_STD = 127.5f;
    // controls how many results we get back per image (the top N most confident results)
    public static final int MAX_RESULTS = 3;

    public static final int IMAGE_CLASSIFICATION_MODEL = 0;

    /**
     * The source constants decide how modelPath and labelPath are resolved: KG_PATH_SOURCE loads a
     * raw resource, or a file under a base directory when the app type is 3, and FILE_PATH_SOURCE
     * opens a file; any other value makes the constructor throw.
     */
    public static final int KG_PATH_SOURCE = 2;
    public static final int FILE_PATH_SOURCE = 3;
    /**
     * DEVICE_GPU adds a GpuDelegate and DEVICE_NNAPI turns on NNAPI; DEVICE_CPU, like any
     * unrecognised value, leaves the interpreter options unchanged.
     */
    public static final int DEVICE_CPU = 4;
    public static final int DEVICE_GPU = 5;
    public static final int DEVICE_NNAPI = 6;

    // pre-allocated buffers for storing image data in.
    private int[] intValues = null;
    /**
     * Direct, native-ordered input buffer of inputWidth*inputHeight*3 channels times
     * getBytesPerChannel bytes; subclasses fill it in addPixelValue and pass it to the interpreter
     * in runInference. For a 224x224 float model that is 224*224*3*4 = 602112 bytes.
     */
    protected ByteBuffer imgData = null;

    // loads the tensorflow lite model
    private MappedByteBuffer tfliteModel;
    // stores all the class names in the model given the labels file.
    private List<String> labels;

    //tfliteOption to configure accelerator
    private final Interpreter.Options tfliteOptions = new Interpreter.Options();
    private GpuDelegate gpuDelegate = null;

    // tensorflow lite interpreter object .used to run tflite model on the image
    protected Interpreter interpreter;
    /**
     * Single worker thread that runs posted recognitions one after another; backgroundHandler is
     * set to null by releaseResource, and both recognition methods check it before posting.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    // variables set while parsing the Image Classifier configuration hashtable
    private Object modelPath;
    private Object labelPath;
    private Function onSuccessCallback;
    private Function onFailureCallback;
    private int numThreads               = 0;
    /**
     * Guards against overlapping recognitions; see both recognizeImage methods.
     */
    private volatile boolean isProcessing = false;
    /**
     * Defaults used when the config omits a key: both paths resolve as KG_PATH_SOURCE, the device
     * is the CPU and the model input is 224x224.
     */
    private int modelPathSource          = KG_PATH_SOURCE;
    private int labelPathSource          = KG_PATH_SOURCE;
    private int device                   = DEVICE_CPU;
    private int modelType                = IMAGE_CLASSIFICATION_MODEL;
    private int inputWidth               = 224;
    private int inputHeight              = 224;
    /**
     * Guards only the thread teardown in releaseResource.
     */
    private Object lock                  = new Object();


    /**
     * Result row; processImage creates one per label with the label index as id and no location,
     * and the success callback forwards only title and confidence.
     */
    public static final class Recognition {
        /**
         * A unique identifier for what has been recognized. Specific to the class, not the instance of
         * the object.
         */
        private final String id;

        /**
         * Display name for the recognition.
         */
        private final String title;

        /**
         * A sortable score for how good the recognition is relative to others. Higher should be better.
         */
        private final Float confidence;

        /**
         * Optional location within the source image for the location of the recognized object.
         */
        private RectF location;

        public Recognition(
                final String id, final String title, final Float confidence, final RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public final Float getConfidence() {
            return confidence;
        }


        @Override
        public final String toString() {
            // Builds e.g. "[5] tabby cat (87.3%)" for id 5, title "tabby cat" and confidence
            // 0.873, skipping any null part; trim removes the trailing space.
            String resultString = "";
            if (id != null) {
                resultString += "[" + id + "] ";
            }

            if (title != null) {
                resultString += title + " ";
            }

            if (confidence != null) {
                resultString += String.format("(%.1f%%) ", confidence * 100.0f);
            }

            if (location != null) {
                resultString += location + " ";
            }

            return resultString.trim();
        }
    }


    /**
     * Reads the config in a fixed order and throws LuaError 101 at the first bad value. modelPath,
     * labelPath, onSuccess and onFailure are required; the other keys fall back to the field
     * defaults. getBytesPerChannel is called here, before the subclass constructor body runs, so
     * implementations must return a constant rather than read subclass fields.
     */
    public ImageClassifier(Hashtable config,long widgetRef){
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "parseConfigHashtable called");
        final Object modelTypeValue = config.get("modelType");
        if (modelTypeValue != null) {
            // Each numeric key is passed through CommonUtil.i and cast to Double; a null result is
            // treated as a value of the wrong type.
            final Double _modelType = (Double)CommonUtil.i(modelTypeValue,1);
            if(_modelType == null){
                throw new LuaError(101,"Error","Invalid type of value passed to \"modelType\" key ,expected Constant value");
            }
            modelType = _modelType.intValue();
        }

        final Object modelPathValue = config.get("modelPath");
        // Both path keys accept a String or an instance of a; anything else, including a missing
        // key, is rejected.
        if (modelPathValue instanceof String || modelPathValue instanceof a) {
            modelPath = modelPathValue;
        }else{
            throw new LuaError(101,"Error","\"modelPath\" value is null or invalid type of value is passed ");
        }

        final Object modelPathSourceValue = config.get("modelPathSource");
        if (modelPathSourceValue != null) {
            final Double _modelPathSource = (Double)CommonUtil.i(modelPathSourceValue,1);
            if(_modelPathSource == null){
                throw new LuaError(101,"Error","Invalid type of value passed to \"modelPathSource\" key ,expected Constant value");
            }
            modelPathSource = _modelPathSource.intValue();
        }

        final Object labelPathValue = config.get("labelPath");
        if (labelPathValue instanceof String || labelPathValue instanceof a) {
            labelPath = labelPathValue;
        }else{
            throw new LuaError(101,"Error","\"labelPath\"value is null or invalid type of value is passed ");
        }

        final Object labelPathSourceValue = config.get("labelPathSource");
        if (labelPathSourceValue != null) {
            final Double _labelPathSource = (Double)CommonUtil.i(labelPathSourceValue,1);
            if(_labelPathSource == null){
                throw new LuaError(101,"Error","Invalid type of value passed to \"labelPathSource\" key ,expected Constant value");
            }
            labelPathSource = _labelPathSource.intValue();
        }


        final Object modelInputSize = config.get("modelInputSize");
        if (modelInputSize != null) {
            if(!(modelInputSize instanceof LuaTable)){
                throw new LuaError(101,"Error","Invalid type of value passed to \"modelInputSize\" key ,expected LuaTable value");
            }
            LuaTable modelInputSizeTable = (LuaTable) modelInputSize;

            // Width and height are optional on their own; a value that yields null keeps the 224
            // default, so a table with only width 299 gives a 299x224 input.
            final Object width = modelInputSizeTable.getTable("width");
            final Double _width = (Double)CommonUtil.i(width,1);
            if(_width != null){
                inputWidth = _width.intValue();
            }

            final Object height = modelInputSizeTable.getTable("height");
            final Double _height = (Double)CommonUtil.i(height,1);
            if(_height != null){
                inputHeight = _height.intValue();
            }
        }

        final Object onSuccessValue = config.get("onSuccess");
        if (onSuccessValue instanceof Function) {
            this.onSuccessCallback = (Function) onSuccessValue;
        }else{
            throw new LuaError(101,"Error","Invalid type of value passed to \"onSuccess\" key ,expected Function type value");
        }

        final Object onFailureValue = config.get("onFailure");
        if (onFailureValue instanceof Function) {
            this.onFailureCallback = (Function) onFailureValue;
        }else{
            throw new LuaError(101,"Error","Invalid type of value passed to \"onFailure\" key ,expected Function type value");
        }

        final Object deviceValue = config.get("device");
        if (deviceValue != null) {
            final Double _device = (Double)CommonUtil.i(deviceValue,1);
            if(_device == null){
                throw new LuaError(101,"Error","Invalid type of value passed to \"device\" key ,expected Constant value");
            }
            device = _device.intValue();
        }

        final Object numOfThreadsValue = config.get("numOfThreads");
        if (numOfThreadsValue != null) {
            final Double _numThreads = (Double)CommonUtil.i(numOfThreadsValue,1);
            if(_numThreads == null){
                throw new LuaError(101,"Error","Invalid type of value passed to \"device\" key ,expected Constant value");
            }
            numThreads = _numThreads.intValue();
        }

        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "initialize() called");


        // Sized for one scaled frame; processImage reads exactly inputWidth*inputHeight pixels
        // into it, which is why both recognition paths scale bitmaps to the model input size
        // first.
        intValues = new int[inputWidth * inputHeight];

        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "loadModelFile() called");


        // load the Tensorflow Model
        if (modelPathSource == KG_PATH_SOURCE) {
            // The loaders return null on failure instead of throwing, and the null check below
            // turns every such case into the single "model file not found" error.
            tfliteModel = loadModelFromRawFolder();
        } else if (modelPathSource == FILE_PATH_SOURCE) {
            tfliteModel = loadModelFromFilePath();
        } else {
            throw new LuaError(101,"Error","Invalid value  passed to \"modelPathSource\" param ");
        }

        if(tfliteModel == null){
            throw new LuaError(101,"Error","model file not found ");
        }

        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "loadLabelList() called");

        // load the labels for the model
        if(labelPath != null && !labelPath.equals("")) {
            if (labelPathSource == KG_PATH_SOURCE) {
                labels = loadLabelListFromRawFolder();
            } else if (labelPathSource == FILE_PATH_SOURCE) {
                labels = loadLabelListFromFilePath();
            } else {
                throw new LuaError(101,"Error","Invalid value  passed to \"labelPathSource\" param ");
            }
        }else{
            KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "labelPath == null)");
            labels = null;
        }

        // A null list is fatal because the subclass constructors size their output arrays from
        // getNumOfLabels right after this constructor returns.
        if(labels == null){
            throw new LuaError(101,"Error","label file not found ");
        }


        // Must run before the Interpreter is built, since the options are only read at
        // construction; the delegate is kept in gpuDelegate so releaseResource can close it.
        switch (device) {
            case DEVICE_GPU:
                gpuDelegate = new GpuDelegate();
                tfliteOptions.addDelegate(gpuDelegate);
                break;
            case DEVICE_NNAPI:
                tfliteOptions.setUseNNAPI(true);
                break;
        }
        // Zero leaves the interpreter's own thread default in place, because setNumThreads is only
        // called for a non-zero count.
        if(numThreads != 0) {
            tfliteOptions.setNumThreads(numThreads);
        }

        interpreter = new Interpreter(tfliteModel,tfliteOptions);

        imgData = ByteBuffer.allocateDirect(1 * inputWidth* inputHeight * 3 * getBytesPerChannel());
        imgData.order(ByteOrder.nativeOrder());

        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "Created a Tensorflow Lite  KonyImageClassifier.");
        backgroundThread = new HandlerThread("ImageClassifier");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        // Created last, so a constructor that throws during validation or loading never starts the
        // thread or creates a persistent handle.
        aOO = KonyJSVM.createPersistent(widgetRef);
    }

    /**
     * Per frame, processImage calls addPixelValue once per pixel to fill imgData, then
     * runInference once, then getProbability for each label index from 0 to getNumOfLabels()-1;
     * getBytesPerChannel is called once, from the constructor.
     */
    protected abstract  int getBytesPerChannel();
    protected abstract  void addPixelValue(int pixelValue);
    protected abstract  float getProbability(int labelIndex);
    protected abstract  void runInference();


    /**
     * Returns a read-only mapping of the model, or null when there is no activity, no modelPath,
     * or any exception. When the app type is 3 the whole file at the base directory plus "/" +
     * modelPath + ".tflite" is mapped, e.g. modelPath "mobilenet" maps ".../mobilenet.tflite";
     * otherwise modelPath is looked up by name as a raw resource.
     */
    private MappedByteBuffer loadModelFromRawFolder() {
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "loadModelFromRawFolder() called");

        Activity activity = KonyMain.getActivityContext();
        if (activity == null || modelPath == null || modelPath.equals("")) {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "activityContext or modelPath is null");
            return null;
        }

        MappedByteBuffer retFile;
        try {
            FileChannel fileChannel;
            long startOffset;
            long declaredLength;

            if (KonyMain.getAppType() == 3) {
                String rawFilePath = com.solvavo.android.a.g().q();

                rawFilePath = rawFilePath + "/" + modelPath + ".tflite";
                File file = new File(rawFilePath);
                FileInputStream inputStream = new FileInputStream(file);
                fileChannel = inputStream.getChannel();
                startOffset = 0;
                declaredLength = fileChannel.size();
                retFile = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
                // Closing the stream does not invalidate the mapping, since a MappedByteBuffer
                // stays valid after its channel is closed.
                inputStream.close();
                return retFile;
            }

            AssetFileDescriptor fileDescriptor = activity.getResources().openRawResourceFd(activity.getResources().getIdentifier((String)modelPath, "raw", activity.getPackageName()));
            FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
            fileChannel = inputStream.getChannel();
            // A raw resource can sit inside the package file at an offset, so the descriptor's
            // start offset and declared length bound the mapping instead of the whole file.
            startOffset = fileDescriptor.getStartOffset();
            declaredLength = fileDescriptor.getDeclaredLength();
            retFile = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
            fileDescriptor.close();
        } catch (Exception e) {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "Exception:" + e.toString());
            return null;
        }

        return retFile;
    }


    /**
     * Uses modelPath directly when it is an instance of a, or wraps a String in one, then maps the
     * whole file opened from modelFile.dQ(). Returns null on any exception; a modelPath of another
     * type leaves retFile null.
     */
    private MappedByteBuffer loadModelFromFilePath() {
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "loadModelFromFilePath() called");

        MappedByteBuffer retFile = null;

        a modelFile=null;
        if (modelPath instanceof a) {
            modelFile = (a) modelPath;
        }else if(modelPath instanceof String){
            modelFile = new a((String)modelPath,0);
        }

        if(modelFile != null) {
            try {
                modelFile.dP();
                FileInputStream inputStream = new FileInputStream(modelFile.dQ());
                FileChannel fileChannel = inputStream.getChannel();
                long startOffset = 0;
                long declaredLength = fileChannel.size();
                retFile = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
                inputStream.close();
            } catch (Exception e) {
                KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "Exception:" + e.toString());
                return null;
            }
        }

        return retFile;
    }

    /**
     * Reads one label per line, so line k counting from 0 names model output k and blank lines
     * still take an index. Returns null without an activity or on any exception. When the app type
     * is 3 it reads the base directory plus "/" + labelPath + ".txt"; otherwise labelPath names a
     * raw resource.
     */
    private List<String> loadLabelListFromRawFolder() {

        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "loadLableFileFromRawFolder() called");

        Activity activity = KonyMain.getActivityContext();
        if(activity == null) {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "activity context is null");
            return null;
        }

        List<String> labels = new ArrayList<String>();
        BufferedReader br = null;
        try {
            InputStream ims = null;
            if(KonyMain.getAppType() == 3){
                String rawFilePath = com.solvavo.android.a.g().q();

                rawFilePath =  rawFilePath + "/" +  labelPath +".txt";
                File file = new File(rawFilePath);
                ims = new FileInputStream(file);
            }else{
                ims = activity.getResources().openRawResource(activity.getResources().getIdentifier((String)labelPath,"raw", activity.getPackageName()));
            }

            br = new BufferedReader(new InputStreamReader(ims));
            String line;
            // The line count becomes the label count, which sets the size of the subclass output
            // array passed to the interpreter, so the file needs one line per model output.
            while ((line = br.readLine()) != null) {
                labels.add(line);
            }
            br.close();
        }catch (Exception e) {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "Exception:" + e.toString());
            return null;
        }

        return labels;
    }

    /**
     * Same one-label-per-line format as the raw loader, read through an instance of a; returns
     * null without an activity or on any exception, and a labelPath of another type leaves the
     * result null.
     */
    private List<String> loadLabelListFromFilePath() {
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "loadLabelFileFromFilePath() called");

        KonyMain activity = KonyMain.getActivityContext();
        if(activity == null) {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "activity context is null");
            return null;
        }

        List<String> labels = null;
        a labelFile = null;
        if (labelPath instanceof a) {
            labelFile = (a) labelPath;
        }else if(labelPath instanceof String){
            labelFile = new a((String)labelPath,0);
        }

        if(labelFile != null) {
            try {
                labels = new ArrayList<String>();
                labelFile.dP();
                FileInputStream inputStream = new FileInputStream(labelFile.dQ());
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = br.readLine()) != null) {
                    labels.add(line);
                }
                br.close();
            } catch (Exception e) {
                KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "Exception:" + e.toString());
                return null;
            }
        }

        return labels;
    }

    /**
     * Decodes encoded image bytes on the background thread, scales them to the model size without
     * filtering and reports through the callbacks. A frame that arrives while isProcessing is set
     * is dropped with no callback. Failure codes: 8 for null input, 9 after release, 10 for any
     * exception while decoding, scaling or classifying.
     */
    public final synchronized void recognizeImage(final RawBytes rawBytes) {
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "recognizeImage(RawBytes) called");

        if (rawBytes == null) {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "rawBytes is null");
            raiseOnFailureCallback(8);
            return;
        }

        if(backgroundHandler == null ){
            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "recognizeImage is called after releasing ");
            raiseOnFailureCallback(9);
            return;
        }

        if (isProcessing) {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "Dropping frame !");
            return;
        }

        // Set before posting, so a call made before the posted work has even started still sees
        // the frame as in flight.
        isProcessing = true;

        backgroundHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InputStream is = rawBytes.ee();
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            final Bitmap resizedBitmap  = Bitmap.createScaledBitmap(bitmap, inputWidth, inputHeight, false);
                            ArrayList<Recognition> results = processImage(resizedBitmap);
                            // Cleared before the callback is sent, so the next frame can be
                            // accepted as soon as the results exist.
                            isProcessing = false;
                            raiseOnSuccessCallback(results);
                            releaseJSObject();
                        } catch (Exception e) {
                            isProcessing = false;
                            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "processingImage exception:" + e.toString());
                            raiseOnFailureCallback(10);
                            releaseJSObject();
                        }
                    }
                });
    }


    /**
     * Posts conversion and classification of one camera frame; width and height are those of the
     * raw frame, not the model input. Conversion failure and inference exceptions both report
     * failure code 10, and frames that arrive while isProcessing is set are dropped.
     */
    public final void recognizeImage(final byte[] data, final int format, final int width, final int height) {

        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "recognizeImage called");

        if(backgroundHandler == null ){
            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "recognizeImage is called after releasing ");
            raiseOnFailureCallback(9);
            return;
        }

        if (isProcessing) {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "Dropping frame !");
            return;
        }


        isProcessing = true;

        backgroundHandler.post(
                new Runnable() {
                    @Override
                    public void run() {

                        // camera frames are always converted as NV21
                        final Bitmap bitmap = createResizedBitmap(data, ImageFormat.NV21, width, height);
                        // createResizedBitmap returns null instead of throwing, so this branch has
                        // to clear isProcessing itself or every later frame would be dropped.
                        if (bitmap == null) {
                            isProcessing = false;
                            raiseOnFailureCallback(10);
                            return;
                        }

                        try {
                            ArrayList<Recognition> results = processImage(
                                    bitmap);
                            isProcessing = false;
                            raiseOnSuccessCallback(results);
                            releaseJSObject();
                        } catch (Exception e) {
                            isProcessing = false;
                            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "processingImage exception:" + e.toString());
                            raiseOnFailureCallback(10);
                            releaseJSObject();
                        }
                    }

                });
    }

    /**
     * Turns a YUV frame into a bitmap by compressing the whole frame to JPEG at quality 50 and
     * decoding the result, then scales it to the model input with filtering on; returns null on
     * any exception.
     */
    private Bitmap createResizedBitmap(final byte[] data, final int format, final int width , final int height) {
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "createResizedBitmap called");
        try {
            final YuvImage yuvImage = new YuvImage(data, format, width, height, null);
            final ByteArrayOutputStream bitmapData = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(
                    new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 50, bitmapData);

            final byte[] imageBytes = bitmapData.toByteArray();
            final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            return Bitmap.createScaledBitmap(bitmap, inputWidth, inputHeight, true);
        } catch (Exception e) {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyImageClassifier", "Exception:" + e.toString());
            return null;
        }
    }

    /** Classifies the bitmap and returns the most confident results. */
    public final synchronized ArrayList<Recognition> processImage(Bitmap bitmap) throws Exception{
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "processImage called");

        // convert the bitmap image to bytebuffer imgData
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "convertBitmapToByteBuffer() called");
        // The method holds the instance monitor, so releaseResource cannot close the interpreter
        // while a frame is being classified. The bitmap must be exactly inputWidth x inputHeight,
        // because getPixels writes width*height pixels into intValues.
        if(imgData == null){
            KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "imgData == null");
        }else {
            // Resets the write position so each frame overwrites the buffer from the start;
            // without it the second frame would overflow the fixed-size buffer.
            imgData.rewind();
            bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            int pixel = 0;
            long startTime = SystemClock.uptimeMillis();
            // The nested loops only count out inputWidth*inputHeight pixels; intValues is already
            // in row order from getPixels, so pixel walks it sequentially and i and j are not used
            // as coordinates.
            for (int i = 0; i < inputWidth; ++i) {
                for (int j = 0; j < inputHeight; ++j) {
                    final int val = intValues[pixel++];
                    addPixelValue(val);
                }
            }
            long endTime = SystemClock.uptimeMillis();
            KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "Timecost to put values into ByteBuffer: " + (endTime - startTime));
        }

        // Run the inference call.
        long startTime = SystemClock.uptimeMillis();
        runInference();
        long endTime = SystemClock.uptimeMillis();
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "Timecost to run model inference: " + (endTime - startTime));

        // Find the best classifications.
        PriorityQueue<Recognition> pq =
                new PriorityQueue<Recognition>(
                        3,
                        new Comparator<Recognition>() {
                            @Override
                            public int compare(Recognition lhs, Recognition rhs) {
                                // The arguments are swapped, so the head of the queue is the
                                // highest confidence; the 3 above is only the initial capacity,
                                // and the queue holds every label.
                                return Float.compare(rhs.getConfidence(), lhs.getConfidence());
                            }
                        });
        for (int i = 0; i < labels.size(); ++i) {
            pq.add(
                    new Recognition(
                            "" + i,
                            labels.size() > i ? labels.get(i) : "unknown",
                            getProbability(i),
                            null));
        }

        final ArrayList<Recognition> recognitions = new ArrayList<Recognition>();
        // Polling gives scores in descending order: 1001 labels yield the top 3, while 2 labels
        // yield only 2.
        int recognitionsSize = Math.min(pq.size(), MAX_RESULTS);
        for (int i = 0; i < recognitionsSize; ++i) {
            recognitions.add(pq.poll());
        }
        return recognitions;
    }


    /**
     * Turns each result into a LuaTable with only title and confidence and sends the onSuccess
     * function with the vector under key0 through KonyMain.X(); a null or empty list sends an
     * empty vector.
     */
    private void raiseOnSuccessCallback(final ArrayList<Recognition> results) {
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "raiseOnSuccessCallback called");
        Vector resultsVector = new Vector();
        if (results != null && results.size() > 0) {
            for (final Recognition recog : results) {
                LuaTable recogObject = new LuaTable();
                recogObject.setTable("title", recog.title);
                recogObject.setTable("confidence", recog.confidence);
                resultsVector.add(recogObject);
            }
        }
        if (onSuccessCallback != null) {
            Message m = Message.obtain();
            m.what = 7;
            m.obj = onSuccessCallback;

            Bundle b = new Bundle();
            b.putSerializable("key0", resultsVector);
            b.putSerializable("hideProgress", Boolean.TRUE);
            m.setData(b);

            KonyMain.X().sendMessage(m);
        }
    }

    /**
     * Uses the same message shape as the success path, with the numeric errorCode under key0 in
     * place of the results.
     */
    private void raiseOnFailureCallback(final int errorCode) {
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "raiseOnFailureCallback called");
        if (onFailureCallback != null) {
            Message m = Message.obtain();
            m.what = 7;
            m.obj = onFailureCallback;

            Bundle b = new Bundle();
            b.putSerializable("key0", errorCode);
            b.putSerializable("hideProgress", Boolean.TRUE);
            m.setData(b);

            KonyMain.X().sendMessage(m);
        }
    }

    /**
     * Valid only after the constructor has loaded labels; subclasses call it right after super()
     * to size their output arrays.
     */
    protected final int getNumOfLabels(){
        return labels.size();
    }

    /**
     * Closes the interpreter before the GPU delegate it uses, then stops the thread and clears the
     * handler. Each field is nulled after closing, so a repeat call, for example from finalize,
     * skips work that is already done. Being synchronized, it waits for a running processImage to
     * finish.
     */
    public final synchronized void releaseResource() {
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "releaseResource is called");
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }

        if (gpuDelegate != null) {
            gpuDelegate.close();
            gpuDelegate = null;
        }

        tfliteModel = null;

        synchronized (lock) {
            if (backgroundThread != null) {
                // quitSafely lets messages that are already due finish before the looper stops,
                // while quit drops every pending message.
                if (KonyMain.cZ > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    backgroundThread.quitSafely();
                } else {
                    backgroundThread.quit();
                }
            }
            backgroundThread = null;
            backgroundHandler = null;
        }

        releaseJSObject();
    }


    /**
     * Disposes the persistent handle once and sets aOO to 0, so later calls after a callback, on
     * release or from finalize do nothing.
     */
    private void releaseJSObject(){
        KonyApplication.getKonyLoggerInstance().c(0, "KonyImageClassifier", "releaseJSObject called");

        if (aOO != 0){
            KonyJSVM.disposePersistent(aOO);
            aOO = 0;
        }
    }

    /**
     * Releases the native resources if the object is collected without releaseResource having been
     * called; calling release twice is harmless because each step checks for null or zero first.
     */
    @Override
    protected void finalize() throws Throwable{
        releaseResource();
        super.finalize();
    }
}
