/*
 * Tests ImageClassifierLib through createInstance and execute, using the colour models under
 * src/test/res/raw. Each test builds a config table with RuntimeHarness, whose onSuccess and
 * onFailure collect what the library reports. recognize sends a solid 64x64 PNG and pumps the main
 * looper until a callback fires, so results and error codes are read from the returned value.
 * Errors thrown at once are checked by code through assertLuaError. resetAppType runs after each
 * test because appType is static and shared.
 */
package vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvavo.android.KonyMain;
import com.solvavo.api.io.RawBytes;
import com.solvavo.js.api.ImageClassifierLib;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import vision.classifier.ImageClassifier;

@RunWith(RobolectricTestRunner.class)
public class ImageClassifierLibTest {
    /**
     * Relative paths, resolved against the working directory; MLCameraLibTest reuses them.
     */
    static final String FLOAT_MODEL = "src/test/res/raw/colour_float.tflite";
    static final String QUANT_MODEL = "src/test/res/raw/colour_quant.tflite";
    static final String LABELS = "src/test/res/raw/colour_labels.txt";
    /**
     * Packed 0xRRGGBB values: ORANGE is red 255, green 128, blue 0.
     */
    static final int RED = 0xFF0000, ORANGE = 0xFF8000;

    /**
     * JUnit makes a new instance for each test, so every test gets its own harness, activity and
     * received list.
     */
    final RuntimeHarness runtime = new RuntimeHarness();
    final ImageClassifierLib lib = new ImageClassifierLib();

    @After
    public void resetAppType() {
        // Without this, the 3 set in loadsFromTheAppFolderForAppType3 would carry into later
        // tests.
        KonyMain.appType = 0;
    }

    /**
     * Only the given keys plus the two harness callbacks; no source keys are added unless passed.
     */
    ImageClassifier create(Object... keysAndValues) {
        return (ImageClassifier) lib.createInstance(new Object[] {runtime.config(keysAndValues)}, 1);
    }

    /**
     * The extra keys go in first, so the file paths and source 3.0 set after them override any
     * modelPath or labelPath passed in more.
     */
    ImageClassifier fromFiles(String model, Object... more) {
        LuaTable config = runtime.config(more);
        config.setTable("modelPath", model);
        config.setTable("modelPathSource", 3.0);
        config.setTable("labelPath", LABELS);
        config.setTable("labelPathSource", 3.0);
        return (ImageClassifier) lib.createInstance(new Object[] {config}, 1);
    }

    /**
     * Returns what onSuccess or onFailure received, or null if neither is called within 20
     * seconds.
     */
    Object recognize(ImageClassifier classifier, int rgb) throws Exception {
        lib.execute("recognizeImage", new Object[] {classifier, RuntimeHarness.png(RuntimeHarness.solid(rgb))});
        return runtime.await(20000);
    }

    /**
     * Confidence is cast to Float, so any other number type fails the test; it is compared within
     * 0.005.
     */
    static void assertResult(Object results, int index, String title, double confidence) {
        LuaTable result = RuntimeHarness.result(results, index);
        assertEquals(title, result.getTable("title"));
        assertEquals(confidence, (Float) result.getTable("confidence"), 0.005);
    }

    /**
     * fail throws AssertionError, not LuaError, so a call that raises nothing escapes the catch. A
     * wrong code reports the LuaError's own message.
     */
    static void assertLuaError(int code, Runnable call) {
        try {
            call.run();
            fail("no LuaError " + code);
        } catch (LuaError e) {
            assertEquals(e.getMessage(), code, e.code);
        }
    }

    @Test
    public void createsFloatAndQuantizedClassifiersFromFilesAndRecognizesRed() throws Exception {
        // With the scaling in the orange comment below, solid red's channel means are 1, -1 and
        // -1. Softmax gives 2.718 / (2.718 + 0.368 + 0.368) = 0.787. The quantized model's top
        // byte, 255 / 255, gives 1.0.
        assertResult(recognize(fromFiles(FLOAT_MODEL), RED), 0, "red", 0.787);
        assertResult(recognize(fromFiles(QUANT_MODEL, "modelType", 1.0), RED), 0, "red", 1.0);
    }

    @Test
    public void loadsFromRawResourcesByDefault() throws Exception {
        // Bare names with no source keys; the expected score equals the file-based one, so they
        // reach the same model.
        assertResult(recognize(create("modelPath", "colour_float", "labelPath", "colour_labels"), RED), 0, "red", 0.787);
    }

    @Test
    public void loadsFromTheAppFolderForAppType3() throws Exception {
        File folder = runtime.activity.getFilesDir();
        // The copies go into the activity's files folder with extensions, while the config names
        // them without any.
        Files.copy(new File(FLOAT_MODEL).toPath(), new File(folder, "model.tflite").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File(LABELS).toPath(), new File(folder, "labels.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        KonyMain.appType = 3;
        assertResult(recognize(create("modelPath", "model", "labelPath", "labels"), RED), 0, "red", 0.787);
    }

    @Test
    public void releasedClassifierFailsWith9() throws Exception {
        ImageClassifier classifier = fromFiles(FLOAT_MODEL);
        lib.execute("releaseResource", new Object[] {classifier});
        // After release, recognizeImage returns normally and the failure is expected through a
        // callback, as code 9.
        lib.execute("recognizeImage", new Object[] {classifier, RuntimeHarness.png(RuntimeHarness.solid(RED))});
        assertEquals(9, runtime.await(20000));
    }

    @Test
    public void releaseWaitsForTheInferenceInFlight() throws Exception {
        ImageClassifier classifier = fromFiles(FLOAT_MODEL);
        // releaseResource runs on its own thread, so this thread can hold the classifier's monitor
        // at the same time.
        Thread release = new Thread(() -> lib.execute("releaseResource", new Object[] {classifier}));
        // held as processImage holds it while the interpreter runs
        synchronized (classifier) {
            release.start();
            // Spins until the release thread either ends or is BLOCKED, which means it is waiting
            // to enter a monitor held elsewhere, here this one.
            while (release.isAlive() && release.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            // A release thread still alive while the monitor is held shows that release waits for
            // it.
            assertTrue("the interpreter was closed during inference", release.isAlive());
        }
        // Leaving the synchronized block lets release go on; join keeps the test until it ends.
        release.join();
    }

    @Test
    public void resultsAreTheTopThreeHighestFirstWithTitleAndConfidenceOnly() throws Exception {
        // orange: normalized channel means 1, 0.004, -1 -> softmax
        Object results = recognize(fromFiles(FLOAT_MODEL), ORANGE);
        assertEquals(3, ((Vector<?>) results).size());
        // e^1, e^0.004 and e^-1 are 2.718, 1.004 and 0.368. Divided by their sum, 4.090, they give
        // 0.665, 0.245 and 0.090.
        assertResult(results, 0, "red", 0.665);
        assertResult(results, 1, "green", 0.245);
        assertResult(results, 2, "blue", 0.090);
        // Only title and confidence are in each entry.
        assertEquals(2, RuntimeHarness.result(results, 0).map.size());
        // modelType 1.9 selects the quantized model, whose scores are unsigned bytes / 255
        results = recognize(fromFiles(QUANT_MODEL, "modelType", 1.9), ORANGE);
        assertResult(results, 0, "red", 1.0);
        // The green channel's byte of 128 comes through as 128 / 255, about 0.502.
        assertResult(results, 1, "green", 128 / 255.0);
        assertResult(results, 2, "blue", 0.0);
    }

    @Test
    public void createInstanceRejectsMissingAndNonTableConfigs() {
        // Only an empty argument array gives 100. A null, a string, or a bare LuaTable without
        // even the harness callbacks gives 101.
        assertLuaError(100, () -> lib.createInstance(new Object[0], 1));
        assertLuaError(101, () -> lib.createInstance(new Object[] {null}, 1));
        assertLuaError(101, () -> lib.createInstance(new Object[] {new LuaTable()}, 1));
        assertLuaError(101, () -> lib.createInstance(new Object[] {"config"}, 1));
        // modelType must be a number, and 2.0 is refused even though 1.9 is taken as quantized.
        assertLuaError(101, () -> fromFiles(FLOAT_MODEL, "modelType", "float"));
        assertLuaError(101, () -> fromFiles(FLOAT_MODEL, "modelType", 2.0));
    }

    @Test
    public void constructorRejectsInvalidConfigValues() {
        // Each case breaks one value while the rest stay valid. Here there is no modelPath; then
        // come a numeric modelPath, a boolean labelPath, source values of 4.0 and 1.0 on file
        // paths, and a string source.
        assertLuaError(101, () -> create("labelPath", LABELS, "labelPathSource", 3.0));
        assertLuaError(101, () -> create("modelPath", 7.0, "labelPath", LABELS));
        assertLuaError(101, () -> create("modelPath", FLOAT_MODEL, "modelPathSource", 3.0, "labelPath", true, "labelPathSource", 3.0));
        assertLuaError(101, () -> create("modelPath", FLOAT_MODEL, "modelPathSource", 4.0, "labelPath", LABELS, "labelPathSource", 3.0));
        assertLuaError(101, () -> create("modelPath", FLOAT_MODEL, "modelPathSource", 3.0, "labelPath", LABELS, "labelPathSource", 1.0));
        assertLuaError(101, () -> create("modelPath", FLOAT_MODEL, "modelPathSource", "file", "labelPath", LABELS));
        // Paths that do not exist: a model file, a labels file, and a raw resource name.
        assertLuaError(101, () -> fromFiles("src/test/res/raw/missing.tflite"));
        assertLuaError(101, () -> create("modelPath", FLOAT_MODEL, "modelPathSource", 3.0, "labelPath", "missing.txt", "labelPathSource", 3.0));
        assertLuaError(101, () -> create("modelPath", "missing", "labelPath", "colour_labels"));
        // Callbacks that are not functions, and a modelInputSize that is a number rather than a
        // width and height table.
        assertLuaError(101, () -> fromFiles(FLOAT_MODEL, "onSuccess", "print"));
        assertLuaError(101, () -> fromFiles(FLOAT_MODEL, "onFailure", 1.0));
        assertLuaError(101, () -> fromFiles(FLOAT_MODEL, "modelInputSize", 224.0));
    }

    @Test
    public void recognizeRejectsMissingOrWrongArguments() throws Exception {
        ImageClassifier classifier = fromFiles(FLOAT_MODEL);
        // A missing or null image, or one that is not RawBytes, throws 100.
        assertLuaError(100, () -> lib.execute("recognizeImage", new Object[] {classifier}));
        assertLuaError(100, () -> lib.execute("recognizeImage", new Object[] {classifier, null}));
        assertLuaError(100, () -> lib.execute("recognizeImage", new Object[] {classifier, "image.png"}));
        // A null params array or a null classifier makes execute return null without an error or a
        // callback.
        assertNull(lib.execute("recognizeImage", null));
        assertNull(lib.execute("recognizeImage", new Object[] {null, new RawBytes(new byte[0])}));
    }

    @Test
    public void imagesThatCannotBeClassifiedFailWith10() throws Exception {
        // as on a device, bytes that are no image decode to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The bytes do not decode, and the failure comes back through a callback as 10 rather than
        // being thrown.
        lib.execute("recognizeImage", new Object[] {fromFiles(FLOAT_MODEL), new RawBytes("not an image".getBytes())});
        assertEquals(10, runtime.await(20000));
        LuaTable size = new LuaTable();
        size.setTable("width", 112.0);
        size.setTable("height", 112.0);
        // The PNG decodes, yet with a 112 by 112 modelInputSize the test still expects 10. The
        // shown Interpreter throws when the input buffer's byte count differs from its input
        // tensor's.
        lib.execute("recognizeImage", new Object[] {fromFiles(FLOAT_MODEL, "modelInputSize", size), RuntimeHarness.png(RuntimeHarness.solid(RED))});
        assertEquals(10, runtime.await(20000));
    }

    @Test
    public void gpuAndNnapiDevicesAndThreadCountsStillClassify() throws Exception {
        // The test name pairs these device values with GPU and NNAPI. The shown Interpreter's
        // setUseNNAPI and addDelegate change nothing, so the top score stays at 0.787.
        assertResult(recognize(fromFiles(FLOAT_MODEL, "device", 5.0, "numOfThreads", 2.0), RED), 0, "red", 0.787);
        assertResult(recognize(fromFiles(FLOAT_MODEL, "device", 6.0, "numOfThreads", 1.0), RED), 0, "red", 0.787);
    }
}
