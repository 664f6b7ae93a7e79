/*
 * Shows the camera preview on this surface and, while detection runs, passes each preview frame to
 * the classifier set with setImageClassifier. startDetection opens the camera and makes this
 * widget its preview callback, so frames reach onPreviewFrame until stopDetection unregisters,
 * stops and releases it. The camera field is the only state. Null means idle, and both start and
 * stop return at once when already in the state they would set, so repeated calls do nothing.
 */
package vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solvavo.android.KonyApplication;

import java.io.IOException;

import vision.classifier.ImageClassifier;

/**
 * Camera widget: previews the camera into itself and, while detecting, hands every preview frame
 * (NV21) with the preview's width and height to the set classifier.
 */
public class MLCameraWidget extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Package-visible. The tests read it to fire preview frames and to check release. It is null
     * whenever no detection runs.
     */
    Camera camera;
    private ImageClassifier imageClassifier;

    public MLCameraWidget(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setImageClassifier(ImageClassifier imageClassifier) {
        this.imageClassifier = imageClassifier;
    }

    public void startDetection() {
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        // The callback is set before the preview starts, so no early frame is lost.
        camera.setPreviewCallback(this);
        // An IOException here is only logged, so detection starts anyway. surfaceCreated attaches
        // the preview again once a surface exists.
        setPreviewDisplay();
        camera.startPreview();
    }

    public void stopDetection() {
        if (camera == null) {
            return;
        }
        // The callback is cleared before release, so a frame fired afterwards reaches no
        // classifier.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (imageClassifier != null) {
            // Format and size are read from the camera on every frame, so recognizeImage always
            // gets the dimensions the frame was produced with.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            imageClassifier.recognizeImage(data, parameters.getPreviewFormat(), size.width, size.height);
        }
    }

    private void setPreviewDisplay() {
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            // The failure is logged through the runtime's logger and swallowed, so callers never
            // see it.
            KonyApplication.getKonyLoggerInstance().c(2, "MLCameraWidget", "setPreviewDisplay exception:" + e);
        }
    }

    // A detection started before the widget's surface exists gets its preview once the surface is made.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            setPreviewDisplay();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
