/*
 * Robolectric tests for FilterRenderer that build its stages by hand and check the GL state held
 * by the GlRecorder shadow: uniform values keyed by name hash, texture coordinates and drawn
 * textures per draw, and a deletion count. Most tests push one 4×4 YUV frame through drawYuvFrame,
 * then compare uniforms or the bytes written back.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.beauty.core.filter.effect.*;
import app.beauty.core.filter.effect.distortion.EffectFilter;
import app.beauty.core.filter.effect.smooth.SmoothFilter;
import app.beauty.core.filter.gl.FilterNode;
import app.beauty.core.filter.gl.GlContext;
import app.beauty.core.filter.gl.Rotation.RotationMode;
import app.beauty.core.filter.gl.io.*;
import app.render.jitter.JitterFilter;
import app.render.watermark.WatermarkFilter;
import com.meihu.beautylibrary.bean.WaterAlignEnum;
import com.meihu.beautylibrary.filter.glfilter.resource.ResourceHelper;
import media.output.OutputListener;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GlRecorder.class)
public class FilterRendererTest {

    private FilterRenderer renderer = new FilterRenderer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 24 bytes fit a 4×4 I420 frame: 16 luma bytes, then 4 U and 4 V.
     */
    private final byte[] frame = new byte[24];

    @Before
    public void open() {
        open(true);
    }

    /**
     * 授权检查之后initialize()所做的
     */
    private void open(boolean own) {
        // Recorder state is static, so it is cleared before each setup to keep tests apart.
        GlRecorder.uniforms.clear();
        GlRecorder.coords.clear();
        GlRecorder.drawn.clear();
        GlRecorder.deleted = 0;
        renderer.context = context;
        renderer.glThread = new GlContext();
        // true gives the renderer its own GL thread through a SurfaceTexture; false leaves
        // queueEvent running tasks inline on the test thread.
        if (own) {
            renderer.surfaceTexture = new SurfaceTexture(0);
            renderer.glThread.setSurfaceTexture(renderer.surfaceTexture);
        }
        renderer.initialized = true;
        // Stages are built inside queueEvent so that their GL programs are created on the thread
        // that has the context.
        renderer.glThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                GlContext gl = renderer.glThread;
                renderer.materialItems = ResourceHelper.getMaterialItems();
                renderer.textureFilter = new TextureFilter(gl);
                renderer.blendFilter = new BlendFilter(gl);
                renderer.nv21Filter = new NV21Filter(gl);
                renderer.i420Filter = new I420Filter(gl);
                renderer.filterHead = new FilterNode(gl);
                renderer.filterTail = new FilterNode(gl);
                renderer.callback = new FilterCallback(gl);
                renderer.makeupFilter = new MakeupFilter(gl);
                renderer.smoothFilter = new SmoothFilter(gl);
                renderer.reshapeFilter = new JitterFilter(gl, 0);
                renderer.effectFilter = new EffectFilter(gl, 0);
                renderer.watermarkFilter = new WatermarkFilter(gl, context);
            }
        });
    }

    private void draw() {
        renderer.drawYuvFrame(frame, 4, 4);
    }

    /**
     * Draws one frame and compares the value held under the uniform name's hashCode, with zero
     * tolerance.
     */
    private void assertDrawn(String uniform, float... expected) {
        draw();
        assertArrayEquals(expected, GlRecorder.uniforms.get(uniform.hashCode()), 0);
    }

    @Test
    public void initializeStaysClosedWithoutLicence() {
        renderer = new FilterRenderer();
        // With false and 0, initialize must leave the renderer closed and create no GL thread.
        renderer.initialize(context, false, 0);
        assertFalse(renderer.isInitialized());
        assertNull(renderer.glThread);
    }

    /**
     * 读回第0行绿色，其余白色：Y平面，再U，再V；自带线程与共享上下文，各在释放后重开
     */
    @Test
    public void drawYuvFrameWritesI420() {
        byte g = (byte) 144;
        byte w = (byte) 235;
        byte c = (byte) 128;
        for (boolean own : new boolean[]{true, false}) {
            // release2 first closes the renderer that @Before opened, so each mode starts fresh.
            renderer.release2();
            open(own);
            draw();
            // One frame must record ten draws.
            assertEquals(10, GlRecorder.drawn.size());
            // Row 0 is green, giving Y 144 ((129×255+128)>>8 = 128, plus 16), and the other rows
            // are white, giving 235; U and V are 54 and 34 from row 0 and 128 from row 2.
            assertArrayEquals(new byte[]{g, g, g, g, w, w, w, w, w, w, w, w, w, w, w, w, 54, 54, c, c, 34, 34, c, c}, frame);
        }
    }

    @Test
    public void drawTextureDrawsIntoTarget() {
        renderer.drawTexture(77, 4, 4);
        // The tenth recorded draw must use the caller's texture 77.
        assertEquals(77, (int) GlRecorder.drawn.get(9));
    }

    @Test
    public void rotationSwapsForOutputs() {
        renderer.setRotationMode(RotationMode.kMHGPUImageRotateLeft);
        draw();
        // The first draw must use the chosen rotation and the tenth the opposite one.
        assertArrayEquals(RotationMode.kMHGPUImageRotateLeft.coords, GlRecorder.coords.get(0), 0);
        assertArrayEquals(RotationMode.kMHGPUImageRotateRight.coords, GlRecorder.coords.get(9), 0);
    }

    @Test
    public void captureBitmapFlipsUpright() {
        Bitmap bitmap = renderer.captureBitmap(2, 2);
        // In the 2×2 capture the green row must sit at y 1 and white at y 0.
        assertEquals(Color.GREEN, bitmap.getPixel(0, 1));
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
    }

    @Test
    public void release2FreesEveryStage() {
        draw();
        renderer.release2();
        // open() built twelve nodes, and twelve deletions are expected, with the renderer closed
        // and its GL thread cleared.
        assertEquals(12, GlRecorder.deleted);
        assertFalse(renderer.isInitialized());
        assertNull(renderer.glThread);
    }

    @Test
    public void colourSettersReachShader() throws Exception {
        // Every method FilterCallback declares is a setter; each is called by name on
        // FilterRenderer with 50, so each uniform (name minus "set", lower-cased, e.g. setHue
        // gives hue) must read 0.5.
        Method[] setters = FilterCallback.class.getDeclaredMethods();
        for (Method setter : setters) {
            FilterRenderer.class.getMethod(setter.getName(), int.class).invoke(renderer, 50);
        }
        draw();
        for (Method setter : setters) {
            assertArrayEquals(setter.getName(), new float[]{0.5f}, GlRecorder.uniforms.get(setter.getName().substring(3).toLowerCase().hashCode()), 0);
        }
    }

    @Test
    public void smoothLevelReachesShader() {
        renderer.setSmoothLevel(0.6f);
        assertDrawn("level", 0.6f);
    }

    @Test
    public void outputListenerGetsEachStageUntilCleared() {
        final int[] pixels = new int[2];
        renderer.setOutputListener(new OutputListener() {
            @Override
            public void setup(boolean flag, int value, int width, int height) {
                pixels[0] += width * height;
            }

            @Override
            public void onOutput(int texture, int width, int height) {
                pixels[1] += width * height;
            }
        });
        draw();
        renderer.setOutputListener(null);
        draw();
        // setup adds 16 (one 4×4 call) and onOutput adds 48 (three 4×4 outputs); the draw after
        // clearing adds nothing.
        assertArrayEquals(new int[]{16, 48}, pixels);
    }

    @Test
    public void filterNameLoadsMaterialOrNone() throws Exception {
        File folder = new File(ResourceHelper.getResourceDirectory(context), "lipstick");
        folder.mkdirs();
        Path config = new File(folder, "config.json").toPath();
        Files.write(config, "{\"image\":\"lips.png\",\"strength\":0.6}".getBytes());
        // The config exists but lips.png does not yet, so decoding fails and strength stays 0.
        renderer.setFilterName("lipstick");
        assertDrawn("strength", 0);
        try (OutputStream out = Files.newOutputStream(new File(folder, "lips.png").toPath())) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        renderer.setFilterName("lipstick");
        // Once a 2×2 PNG exists, the configured 0.6 reaches the shader.
        assertDrawn("strength", 0.6f);
        renderer.setFilterName("");
        // An empty name clears the material back to 0.
        assertDrawn("strength", 0);
        renderer.setFilterName("lipstick");
        renderer.setFilterName("blush");
        // blush has no folder, so switching away from a loaded lipstick still ends at 0.
        assertDrawn("strength", 0);
        renderer.setFilterName("lipstick");
        // Truncated JSON makes parsing fail, which must also leave strength at 0.
        Files.write(config, "{\"image\":".getBytes());
        renderer.setFilterName("lipstick");
        assertDrawn("strength", 0);
    }

    @Test
    public void specialNamesSetFlagsInListOrder() {
        renderer.applySpecialNames("soul");
        // "soul" sets slot 2, and an unknown name falls back to slot 0.
        assertDrawn("special", 0, 0, 1);
        renderer.applySpecialNames("unknown");
        assertDrawn("special", 1, 0, 0);
    }

    @Test
    public void distortionSetsFlagsInListOrder() {
        renderer.applyDistortion("twirl");
        // "twirl" sets slot 2 of the distortion flags.
        assertDrawn("distortion", 0, 0, 1);
    }

    @Test
    public void watermarkGoesToAlignedCorner() {
        renderer.setWatermark(Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888), WaterAlignEnum.RIGHT_BOTTOM);
        assertDrawn("size", 2, 1);
        // A 2×1 mark sends size 2,1, and RIGHT_BOTTOM sets both corner flags to 1.
        assertDrawn("corner", 1, 1);
    }
}
