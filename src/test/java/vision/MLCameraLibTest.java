/*
 * Drives MLCameraLib on a widget backed by Robolectric's shadow camera. The first test sets a
 * file-based float classifier, starts detection, fires one red NV21 frame through the shadow's
 * preview callback and expects the same 0.787 red result as ImageClassifierLibTest. It then stops
 * detection and checks that a later frame brings no callback. The second test checks error codes
 * for wrong arguments and an unknown method.
 */
package vision;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.solvavo.js.api.ImageClassifierLib;
import com.solvavo.js.api.MLCameraLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MLCameraLibTest {
    final RuntimeHarness runtime = new RuntimeHarness();
    final MLCameraLib lib = new MLCameraLib();
    /**
     * Built on the harness's activity; its camera field stays null until startDetection.
     */
    final MLCameraWidget widget = new MLCameraWidget(runtime.activity);

    @Test
    public void classifiesCameraFramesBetweenStartAndStop() throws Exception {
        Object classifier = new ImageClassifierLib().createInstance(new Object[] {runtime.config(
                "modelPath", ImageClassifierLibTest.FLOAT_MODEL, "modelPathSource", 3.0,
                "labelPath", ImageClassifierLibTest.LABELS, "labelPathSource", 3.0)}, 1);
        lib.execute("setImageClassifier", new Object[] {widget, classifier});
        lib.execute("startDetection", new Object[] {widget});
        // Kept in a local because stopDetection sets the widget's field back to null.
        Camera camera = widget.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Sized to the shadow camera's preview size, which onPreviewFrame reads from the same
        // parameters.
        byte[] frame = RuntimeHarness.nv21(RuntimeHarness.solid(ImageClassifierLibTest.RED), size.width, size.height);
        shadowOf(camera).invokePreviewCallback(frame);
        ImageClassifierLibTest.assertResult(runtime.await(20000), 0, "red", 0.787);

        lib.execute("stopDetection", new Object[] {widget});
        assertTrue(shadowOf(camera).isReleased());
        // The widget cleared its preview callback before release, so this frame goes nowhere. One
        // second of waiting is enough to show that no callback arrives.
        shadowOf(camera).invokePreviewCallback(frame);
        assertNull(runtime.await(1000));
    }

    @Test
    public void rejectsNonClassifiersAndUnknownMethods() {
        // A string or a missing classifier gives 101, and an unknown method name gives 108.
        ImageClassifierLibTest.assertLuaError(101, () -> lib.execute("setImageClassifier", new Object[] {widget, "classifier"}));
        ImageClassifierLibTest.assertLuaError(101, () -> lib.execute("setImageClassifier", new Object[] {widget}));
        ImageClassifierLibTest.assertLuaError(108, () -> lib.execute("takePicture", new Object[] {widget}));
    }
}
