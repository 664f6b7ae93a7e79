/*
 * Gathers what the library reports and lets a test wait for it on its own thread. config puts two
 * callbacks into each table that append their first argument to received. await notes the count,
 * then idles Robolectric's main looper until the count grows, because work posted to the main
 * thread runs only when the looper is idled. The static helpers build inputs: a solid image, its
 * PNG bytes, an NV21 frame, and readers for the result Vector.
 */
package vision;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvavo.android.KonyMain;
import com.solvavo.api.io.RawBytes;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/** Does the app runtime's part for the tests and the example: its activity, config tables with the callbacks, and main looper. */
final class RuntimeHarness {
    /**
     * setup() takes the activity through create, start and resume, so KonyMain's onCreate has
     * stored its static activity context before any test runs.
     */
    final KonyMain activity = Robolectric.buildActivity(KonyMain.class).setup().get();
    /**
     * Every callback value in arrival order. It is never cleared, so await compares counts rather
     * than testing for emptiness.
     */
    final List<Object> received = new ArrayList<Object>();
    boolean print;

    /** A config table of the given keys and values, with onSuccess and onFailure adding what they get to received. */
    LuaTable config(Object... keysAndValues) {
        LuaTable config = new LuaTable();
        config.setTable("onSuccess", callback("onSuccess"));
        config.setTable("onFailure", callback("onFailure"));
        // Keys and values alternate, and an odd count throws ArrayIndexOutOfBoundsException. Given
        // keys are set after the callbacks, so a test can replace onSuccess or onFailure.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.setTable(keysAndValues[i], keysAndValues[i + 1]);
        }
        return config;
    }

    private Function callback(final String name) {
        // Only the first argument is kept, so a callback called with no arguments throws at
        // args[0].
        return args -> {
            if (print) {
                System.out.println(name + ": " + describe(args[0]));
            }
            received.add(args[0]);
            return null;
        };
    }

    /** Runs the main looper until onSuccess or onFailure is called, or the time is up; returns what it got or null. */
    Object await(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        int before = received.size();
        // Each pass sleeps 10 ms so background work can post, then runs all queued main-looper
        // tasks. With 20000 ms and no callback, that is about 2000 passes before null.
        while (received.size() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A callback that receives null is counted but returns null, the same as a timeout. If
        // several arrive in one pass, only the last is returned.
        return received.size() == before ? null : received.get(received.size() - 1);
    }

    static String describe(Object value) {
        // A result Vector is shown as the maps of its LuaTables; anything else as its string
        // value.
        if (!(value instanceof Vector)) {
            return String.valueOf(value);
        }
        List<Object> results = new ArrayList<Object>();
        for (Object result : (Vector<?>) value) {
            results.add(((LuaTable) result).map);
        }
        return results.toString();
    }

    static LuaTable result(Object results, int index) {
        return (LuaTable) ((Vector<?>) results).get(index);
    }

    static BufferedImage solid(int rgb) {
        // The solid image is 64 by 64; png and nv21 both start from such an image.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

    static RawBytes png(BufferedImage image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return new RawBytes(bytes.toByteArray());
    }

    /** The image scaled to width by height as an NV21 camera frame (full-range YUV, one chroma pair for each 2x2 block). */
    static byte[] nv21(BufferedImage image, int width, int height) {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // drawImage scales the picture to the frame size the camera reports.
        scaled.createGraphics().drawImage(image, 0, 0, width, height, null);
        // A Y plane of width*height bytes, then interleaved chroma of half that. For 640 by 480,
        // that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = scaled.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                frame[y * width + x] = clamp(0.299f * r + 0.587f * g + 0.114f * b);
                // Only even x and even y write chroma, so each 2x2 block takes the chroma of its
                // top-left pixel.
                if (y % 2 == 0 && x % 2 == 0) {
                    // Chroma row y/2 is width bytes long, and an even x puts the pair at x and
                    // x+1. At width 8 and height 8, x=4, y=6 gives 64 + 3*8 + 4 = 92.
                    int chroma = width * height + (y / 2) * width + x;
                    // NV21 stores V before U. Red 255, 0, 0 gives Y 76, V 255.5 clamped to 255,
                    // and U 84.9, rounded to 85.
                    frame[chroma] = clamp(0.5f * r - 0.419f * g - 0.081f * b + 128);
                    frame[chroma + 1] = clamp(-0.169f * r - 0.331f * g + 0.5f * b + 128);
                }
            }
        }
        return frame;
    }

    private static byte clamp(float value) {
        // Rounded and clamped to 0..255 before the cast, so values above 127 become negative
        // bytes; Java stores 128..255 that way.
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
