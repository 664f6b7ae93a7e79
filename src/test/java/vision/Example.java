/*
 * Runs one classification end to end, outside the plain test run. It builds the config from system
 * properties, creates a classifier through ImageClassifierLib, and then takes one of two paths. It
 * either sends the image file's bytes to recognizeImage, or it converts the image to an NV21 frame
 * and fires it through the camera widget's preview callback. The result comes back through the
 * harness callbacks only while await pumps the main looper, so await has to run before
 * releaseResource.
 */
package vision;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.solvavo.api.io.RawBytes;
import com.solvavo.js.api.ImageClassifierLib;
import com.solvavo.js.api.MLCameraLib;
import com.solvavo.vm.LuaTable;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the app runtime's part under Robolectric. Classifies -Dimage (PNG or JPEG) with -Dmodel and
 * -Dlabels (files, or names of the app's raw resources) and -DmodelType (0 float, 1 quantized); with -Dcamera=true
 * the image goes through the camera widget as a preview frame. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        RuntimeHarness runtime = new RuntimeHarness();
        // Makes each callback print its value to standard output.
        runtime.print = true;
        String model = System.getProperty("model", "colour_float");
        String labels = System.getProperty("labels", "colour_labels");
        // Parsed to a Double, like the numeric config values in the tests; -DmodelType=1 becomes
        // 1.0.
        LuaTable config = runtime.config("modelPath", model, "labelPath", labels,
                "modelType", Double.valueOf(System.getProperty("modelType", "0")));
        // Source 3.0 is set only when the path is an existing file. The default names colour_float
        // and colour_labels therefore get no source key.
        if (new File(model).isFile()) {
            config.setTable("modelPathSource", 3.0);
        }
        if (new File(labels).isFile()) {
            config.setTable("labelPathSource", 3.0);
        }
        ImageClassifierLib classifierLib = new ImageClassifierLib();
        Object classifier = classifierLib.createInstance(new Object[] {config}, 1);
        File image = new File(System.getProperty("image", "example/red.png"));

        if (Boolean.getBoolean("camera")) {
            MLCameraWidget widget = new MLCameraWidget(runtime.activity);
            MLCameraLib cameraLib = new MLCameraLib();
            cameraLib.execute("setImageClassifier", new Object[] {widget, classifier});
            cameraLib.execute("startDetection", new Object[] {widget});
            // The frame is built at the camera's preview size, the same size onPreviewFrame reads
            // back, so the frame length matches width * height * 3 / 2.
            Camera.Size size = widget.camera.getParameters().getPreviewSize();
            // Calls the widget's onPreviewFrame directly on this thread.
            shadowOf(widget.camera).invokePreviewCallback(RuntimeHarness.nv21(ImageIO.read(image), size.width, size.height));
            // Returns the callback's value or null after 20 seconds; the value is printed when
            // print is on, never checked.
            runtime.await(20000);
            cameraLib.execute("stopDetection", new Object[] {widget});
        } else {
            classifierLib.execute("recognizeImage", new Object[] {classifier, new RawBytes(Files.readAllBytes(image.toPath()))});
            runtime.await(20000);
        }
        // Reached on both paths, after a result or a timeout.
        classifierLib.execute("releaseResource", new Object[] {classifier});
    }
}
