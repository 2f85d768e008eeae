/*
 * Runs a chain of image filters on its own GL context, taking either a GPU texture or an NV21 byte
 * frame and writing the result to a matching output stage. initialize creates the context and, in
 * a queued task, every filter object. Each draw call is also queued, so GL work runs in queue
 * order on that context. On the first draw, drawFrame links head, the non-null effect filters and
 * tail once, then the input and output stages for that frame's kind are attached and marked ready.
 * Setters forward parameters to filters that exist, and release2 tears everything down and clears
 * the flags.
 */
package app.filter;

import app.beauty.core.filter.effect.FilterCallback;
import app.beauty.core.filter.effect.MakeupFilter;
import app.beauty.core.filter.effect.smooth.SmoothFilter;
import app.beauty.core.filter.effect.distortion.EffectFilter;
import app.beauty.core.filter.gl.FilterNode;
import app.beauty.core.filter.gl.GlContext;
import app.beauty.core.filter.gl.Rotation;
import app.beauty.core.filter.gl.io.BlendFilter;
import app.beauty.core.filter.gl.io.I420Filter;
import app.beauty.core.filter.gl.io.NV21Filter;
import app.beauty.core.filter.gl.io.TextureFilter;
import app.render.jitter.JitterFilter;
import app.render.watermark.WatermarkFilter;

import app.beauty.core.data.resource.material.MaterialParser;
import app.beauty.core.data.resource.material.model.MaterialItem;
import app.beauty.core.data.resource.config.makeup.MaterialConfig;
import app.beauty.core.settings.SdkConfig;
import app.beauty.core.util.StringHelper;
import media.output.OutputListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.meihu.beautylibrary.R;
import com.meihu.beautylibrary.bean.WaterAlignEnum;
import com.meihu.beautylibrary.filter.glfilter.resource.ResourceHelper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FilterRenderer {

    /**
     * GL context whose event queue runs all drawing and teardown in order; null before initialize
     * and after the release2 task has run.
     */
    public GlContext glThread;
    /**
     * Created when not sharing, or when sharing while no EGL context is current on the calling
     * thread; otherwise it stays null.
     */
    public SurfaceTexture surfaceTexture;

    /**
     * Input and output stages of the texture path driven by drawTexture.
     */
    public TextureFilter textureFilter;
    public BlendFilter blendFilter;

    /**
     * Input and output stages of the byte-array path driven by drawYuvFrame.
     */
    public NV21Filter nv21Filter;
    public I420Filter i420Filter;

    /**
     * Set once an input and output stage have been wired to filterHead and filterTail; whichever
     * draw method runs first fixes that wiring, and later calls of the other method do not change
     * it.
     */
    public boolean ready = false;

    /**
     * Fixed ends of the chain: head receives the input stage's output and tail feeds the output
     * stage, with the effect filters linked in between.
     */
    public FilterNode filterHead;
    public FilterNode filterTail;
    /**
     * Guards the one-time linking in drawFrame; output sizes are set only then, so later frames of
     * another size keep the first frame's size.
     */
    public boolean chainBuilt = false;

    /**
     * First filter in the chain; the colour setters below forward their values to it.
     */
    public FilterCallback callback;
    public MakeupFilter makeupFilter;
    public SmoothFilter smoothFilter;
    public JitterFilter reshapeFilter;
    public EffectFilter effectFilter;
    public WatermarkFilter watermarkFilter;

    public Context context;
    public boolean initialized;

    //上一次绘制
    public int[] framebuffer = new int[1];
    /**
     * Host GL bindings captured by saveGlState before each draw and reapplied by restoreGlState
     * afterwards, so the caller's framebuffer, renderbuffer and viewport are back in place after
     * filtering.
     */
    public int[] renderbuffer = new int[1];
    public int[] viewport = new int[4];
    /**
     * Indices of vertex attribute arrays found enabled at save time; only indices 0 to maxAttribs
     * - 1 are probed.
     */
    public ArrayList<Integer> enabledAttribs;
    public int maxAttribs;

    //彩妆
    public String filterName;
    //旋转角度
    public int rotation;
    //素材
    public List<MaterialItem> materialItems;
    //色相
    public int hue;
    //饱和度
    public int saturation;
    //亮度
    public int brightness;
    //边界羽化
    public int vignette;
    //锐化
    public int sharpen;
    /**
     * Stored and forwarded to callback by their setters, like the other adjustment fields.
     */
    public int grain;
    public int lightness;
    //阴影
    public int shadow;
    //高光
    public int highlight;
    //曝光
    public int exposure;
    //温度
    public int warmth;
    //色调
    public int tint;
    //振动
    public int vibrance;
    //Surface宽
    public int viewWidth;
    //Surface高
    public int viewHeight;


    /**
     * When set, drawFrame hands it to callback, makeupFilter and effectFilter on every frame; when
     * null, those three are cleared.
     */
    public OutputListener outputListener;

    /**
     * With maxAttribs at 5, saveGlState probes attribute arrays 0 to 4 only.
     */
    public FilterRenderer() {
        this.maxAttribs = 5;
        this.enabledAttribs = new ArrayList<>(maxAttribs);
    }

    /**
     * 初始化
     */
    public void initialize(final Context context, boolean isShare, final int mode) {
        if (TextUtils.isEmpty(((SdkConfig) null).getCredentials().getAppId())) {
            return;
        }
        if (TextUtils.isEmpty(((SdkConfig) null).getCredentials().getAppKey())) {
            return;
        }
        // Repeated calls do nothing until release2's task (or setInitialized(false)) clears the
        // flag.
        if (initialized) {
            return;
        }
        this.initialized = true;
        this.context = context;
        this.glThread = new GlContext();
        // When sharing and a context is already current, no SurfaceTexture is made and none is
        // handed to glThread.
        if (isShare) {//共享其它EGL上下文
            if (EGL14.eglGetCurrentContext() == null) {
                this.surfaceTexture = new SurfaceTexture(0);
                glThread.setSurfaceTexture(this.surfaceTexture);
            }
        } else {
            this.surfaceTexture = new SurfaceTexture(0);
            glThread.setSurfaceTexture(surfaceTexture);
        }
        //切换到上下文
        glThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Everything here runs later on the GL queue, so the filter fields stay null until
                // then and the null-checking setters do nothing before it; the material list is
                // loaded first so setFilterName can match names against it.
                loadResources();

                textureFilter = new TextureFilter(FilterRenderer.this.glThread);
                blendFilter = new BlendFilter(FilterRenderer.this.glThread);
                nv21Filter = new NV21Filter(FilterRenderer.this.glThread);
                i420Filter = new I420Filter(FilterRenderer.this.glThread);
                filterHead = new FilterNode(FilterRenderer.this.glThread);
                filterTail = new FilterNode(FilterRenderer.this.glThread);

                callback = new FilterCallback(FilterRenderer.this.glThread);
                makeupFilter = new MakeupFilter(FilterRenderer.this.glThread);
                smoothFilter = new SmoothFilter(FilterRenderer.this.glThread);
                // mode reaches only the reshape and effect filters.
                reshapeFilter = new JitterFilter(FilterRenderer.this.glThread, mode);
                effectFilter = new EffectFilter(FilterRenderer.this.glThread, mode);
                watermarkFilter = new WatermarkFilter(FilterRenderer.this.glThread, context);


            }
        });
    }

    /**
     * 绘制图片
     */
    public void drawTexture(final int textureId, final int width, final int height) {

        glThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Order matters: make the context current, snapshot host state, link the chain on
                // the first call, wire input and output once, set the blend target before the
                // frame is pushed, then restore host state.
                glThread.makeCurrent();
                saveGlState();
                drawFrame(false, width, height);
                if (!ready) {
                    textureFilter.addTarget(filterHead);
                    filterTail.addTarget(blendFilter);
                    ready = true;
                }
                // The same textureId is both the source and the blend target.
                blendFilter.setTargetTexture(textureId, width, height);
                textureFilter.processTexture(textureId, width, height);
                restoreGlState();
            }
        });
    }

    /**
     * 绘制byte数据
     */
    public void drawYuvFrame(final byte[] data, final int width, final int height) {

        glThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                glThread.makeCurrent();
                saveGlState();
                drawFrame(true, width, height);
                if (!ready) {
                    nv21Filter.addTarget(filterHead);
                    filterTail.addTarget(i420Filter);
                    ready = true;
                }
                // data is both the NV21 source and the I420 target buffer; width is passed as the
                // row stride, so rows are taken as unpadded.
                i420Filter.setTargetBuffer(data, width, height, width);
                nv21Filter.processFrame(data, width, height, width);
                restoreGlState();
            }
        });

    }

    /**
     * 加载素材
     */
    private void loadResources() {
        materialItems = ResourceHelper.getMaterialItems();
    }

    private void reset() {
    }

    /**
     * GL保存
     */
    private void saveGlState() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, this.framebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, this.renderbuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, this.viewport, 0);
        // Cleared on each save so only arrays enabled at this draw are re-enabled afterwards.
        this.enabledAttribs.clear();
        for (int i = 0; i < maxAttribs; i++) {
            int[] val = new int[1];
            GLES20.glGetVertexAttribiv(i, GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED, val, 0);
            if (val[0] != 0) {
                this.enabledAttribs.add(i);
            }
        }
    }

    /**
     * GL恢复
     */
    private void restoreGlState() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer[0]);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.renderbuffer[0]);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        // Only re-enables the saved indices; arrays that were disabled at save time are not
        // touched.
        for (int index : enabledAttribs) {
            GLES20.glEnableVertexAttribArray(index);
        }
    }

    /**
     * Draw Frame
     */
    private void drawFrame(boolean isYuv, int width, int height) {
        // Chain order is callback, makeup, reshape, effect, smooth, watermark; with all six
        // present, head links to callback, the loop makes five links (i = 0 to 4) ending at
        // watermark, and watermark links to tail.
        if (!chainBuilt) {
            List<FilterNode> filters = new ArrayList<>();

            if (callback != null) {
                filters.add(callback);
            }
            if (makeupFilter != null) {
                filters.add(makeupFilter);
            }
            if (reshapeFilter != null) {
                filters.add(reshapeFilter);
            }
            if (effectFilter != null) {
                filters.add(effectFilter);
            }

            if (smoothFilter != null) {
                filters.add(smoothFilter);
            }
            if (watermarkFilter != null) {
                filters.add(watermarkFilter);
            }
            callback.setOutputSize(width, height);
            makeupFilter.setOutputSize(width, height);
            reshapeFilter.setOutputSize(width, height);
            effectFilter.setOutputSize(width, height);
            smoothFilter.setOutputSize(width, height);
            watermarkFilter.setOutputSize(width, height);

            if (filters.size() > 0) {
                filterHead.addTarget(filters.get(0));
                for (int i = 0; i < filters.size() - 1; i++) {
                    filters.get(i).addTarget(filters.get(i + 1));
                }
                filters.get(filters.size() - 1).addTarget(filterTail);
            } else {//Chain没有过滤器（直接与输入纹理、目标纹理连接）
                // With no filters present, head is linked straight to tail.
                filterHead.addTarget(filterTail);
            }
            this.chainBuilt = true;
        }

        // Checked every frame, so a listener set or cleared by setOutputListener takes effect on
        // the next draw, and setup is called with that frame's width and height.
        if (outputListener != null) {
            outputListener.setup(false, 0, width, height);
            callback.setOutputListener(outputListener);
            makeupFilter.setOutputListener(outputListener);
            effectFilter.setOutputListener(outputListener);
        } else {
            callback.setOutputListener(null);
            makeupFilter.setOutputListener(null);
            effectFilter.setOutputListener(null);
        }
    }


    /**
     * 释放资源
     */
    public void release2() {
        // Does nothing if initialize never created a context or a release already ran.
        if (glThread != null) {
            glThread.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Teardown is queued so it runs after any draw tasks already waiting on the
                    // queue.
                    FilterRenderer.this.glThread.makeCurrent();
                    FilterRenderer.this.textureFilter.destroy();
                    FilterRenderer.this.blendFilter.release();
                    FilterRenderer.this.nv21Filter.destroy();
                    FilterRenderer.this.i420Filter.release();
                    FilterRenderer.this.filterHead.destroy();
                    FilterRenderer.this.filterTail.destroy();
                    if (FilterRenderer.this.callback != null) {
                        FilterRenderer.this.callback.destroy();
                    }
                    if (FilterRenderer.this.makeupFilter != null) {
                        FilterRenderer.this.makeupFilter.destroy();
                    }
                    if (FilterRenderer.this.reshapeFilter != null) {
                        FilterRenderer.this.reshapeFilter.destroy();
                    }
                    if (FilterRenderer.this.effectFilter != null) {
                        FilterRenderer.this.effectFilter.destroy();
                    }
                    if (FilterRenderer.this.smoothFilter != null) {
                        FilterRenderer.this.smoothFilter.destroy();
                    }
                    if (FilterRenderer.this.watermarkFilter != null) {
                        FilterRenderer.this.watermarkFilter.destroy();
                    }
                    if (FilterRenderer.this.surfaceTexture != null) {
                        FilterRenderer.this.surfaceTexture.release();
                    }
                    FilterRenderer.this.glThread.release();
                    FilterRenderer.this.glThread = null;
                    // Clearing all three flags lets initialize run again and the next draw relink
                    // the chain and rewire input and output.
                    initialized = ready = chainBuilt = false;
                }
            });
        }
    }

    /**
     * 设置美颜参数
     */
    public void setSmoothLevel(final float level) {
        // Applied directly on the calling thread, not queued; ignored until initialize's task has
        // created smoothFilter.
        if (smoothFilter != null) {
            smoothFilter.setSmoothLevel(level);
        }
    }

    public void setLevel(final float level) {
    }

    /**
     * 设置彩妆
     */
    public void setFilterName(final String name) {
        // Ignored before initialize has stored a context.
        if (this.context == null) {
            return;
        }

        this.filterName = name;
        if (makeupFilter != null) {
            // An empty name clears the makeup config.
            if (StringHelper.isEmpty(name)) {
                makeupFilter.setMaterialConfig(null);
            } else {
                MaterialConfig materialConfig = null;
                // Uses the first item whose name matches; its config path is the resource
                // directory plus File.separator plus item.folder. A parse error or no match leaves
                // materialConfig null, which clears the makeup just as an empty name does.
                if (materialItems != null && materialItems.size() > 0) {
                    for (int i = 0; i < materialItems.size(); i++) {
                        MaterialItem item = materialItems.get(i);
                        if (item.name.equals(name)) {
                            String path = ResourceHelper.getResourceDirectory(context) + File.separator + item.folder;
                            try {
                                materialConfig = MaterialParser.parseConfig(path);
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
                makeupFilter.setMaterialConfig(materialConfig);
            }
        }
    }

    /**
     * 设置旋转角度
     */
    public void setRotationMode(Rotation.RotationMode mode) {
        // Input stages get the mode as given; the fields are used without null checks, so this
        // must follow initialize's queued task.
        this.textureFilter.setRotationMode(mode);
        this.nv21Filter.setRotationMode(mode);

        //Blend和I420使用左右互换的方向
        Rotation.RotationMode swap = mode;
        // Left and right are swapped for the output stages and other modes pass through; e.g.
        // kMHGPUImageRotateLeft gives Left to textureFilter and nv21Filter and Right to
        // blendFilter and i420Filter.
        if (mode == Rotation.RotationMode.kMHGPUImageRotateLeft) {
            swap = Rotation.RotationMode.kMHGPUImageRotateRight;
        } else if (mode == Rotation.RotationMode.kMHGPUImageRotateRight) {
            swap = Rotation.RotationMode.kMHGPUImageRotateLeft;
        }

        this.blendFilter.setRotationMode(swap);
        this.i420Filter.setRotationMode(swap);
    }

    /**
     * 设置水印
     */
    public void setWatermark(Bitmap bitmap, WaterAlignEnum align) {
        if (this.watermarkFilter != null) {
            watermarkFilter.setWatermark(bitmap, align);
        }

    }

    /**
     * 特殊部位
     */
    public void applySpecialNames(String name) {
        if (this.context == null) {
            return;
        }
        String[] stringArray = this.context.getResources().getStringArray(R.array.specially_name_list);
        int[] flags = new int[stringArray.length];
        for (int i = 0; i < stringArray.length; i++) {
            flags[i] = 0;
        }
        // Builds one-hot flags with index 0 as the default: for a list of three entries and a name
        // equal to entry 2, flags become [0, 0, 1]; a name matching nothing, or only entry 0,
        // gives [1, 0, 0]; duplicate matching entries each get a 1.
        flags[0] = 1;
        for (int i = 0; i < stringArray.length; i++) {
            if (i != 0 && stringArray[i].equals(name)) {
                flags[0] = 0;
                flags[i] = 1;
            }
        }
        reshapeFilter.setSpecialFlags(flags);
    }

    /**
     * 扭曲效果
     */
    public void applyDistortion(String name) {
        if (this.context == null) {
            return;
        }
        String[] stringArray = this.context.getResources().getStringArray(R.array.distortion_name_list);
        int[] flags = new int[stringArray.length];
        for (int i = 0; i < stringArray.length; i++) {
            flags[i] = 0;
        }
        // Same one-hot scheme as applySpecialNames, built from the distortion list and sent to
        // effectFilter.
        flags[0] = 1;
        for (int i = 0; i < stringArray.length; i++) {
            if (i != 0 && stringArray[i].equals(name)) {
                flags[0] = 0;
                flags[i] = 1;
            }
        }
        effectFilter.setDistortionFlags(flags);
    }

    /**
     * 在GL线程排入一个空任务
     */
    public void queueBitmap(final Bitmap bitmap) {
        glThread.queueEvent(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * 抓屏
     */
    public Bitmap captureBitmap(final int width, final int height) {
        // Four bytes per RGBA pixel, e.g. 720 × 1280 needs 3,686,400 bytes.
        final ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
        glThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            }
        });
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        Matrix matrix = new Matrix();
        // A vertical flip, since glReadPixels returns the bottom row first while a Bitmap starts
        // at the top row.
        matrix.setScale(1f, -1f);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public void setOutputListener(OutputListener outputListener) {
        this.outputListener = outputListener;
    }

    public String getFilterName() {
        return filterName;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Sets the flag directly, bypassing the guard in initialize.
     */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Only stored; the filters' rotation is set through setRotationMode.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
        // The field is stored regardless; callback receives the value only if it already exists at
        // the time of this call, and each setter below follows the same rule.
        if (callback != null){
            callback.setHue(hue);
        }
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
        if (callback != null){
            callback.setSaturation(saturation);
        }
    }

    public int getBrightness() {
        return brightness;
    }

    /**
     * Only stored; not forwarded to any filter.
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setSharpen(int sharpen) {
        this.sharpen = sharpen;
        if (callback != null){
            callback.setSharpen(sharpen);
        }
    }

    public void setGrain(int grain) {
        this.grain = grain;
        if (callback != null){
            callback.setGrain(grain);
        }
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
        if (callback != null){
            callback.setLightness(lightness);
        }
    }

    public int getShadow() {
        return shadow;
    }

    public void setShadow(int shadow) {
        this.shadow = shadow;
        if (callback != null){
            callback.setShadow(shadow);
        }
    }

    public void setVignette(int vignette) {
        this.vignette = vignette;
        if (callback != null){
            callback.setVignette(vignette);
        }
    }

    public int getHighlight() {
        return highlight;
    }

    public void setHighlight(int highlight) {
        this.highlight = highlight;
        if (callback != null){
            callback.setHighlight(highlight);
        }
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
        if (callback != null){
            callback.setExposure(exposure);
        }
    }

    public int getWarmth() {
        return warmth;
    }

    public void setWarmth(int warmth) {
        this.warmth = warmth;
        if (callback != null){
            callback.setWarmth(warmth);
        }
    }

    public int getTint() {
        return tint;
    }

    public void setTint(int tint) {
        this.tint = tint;
        if (callback != null){
            callback.setTint(tint);
        }
    }

    public int getVibrance() {
        return vibrance;
    }

    public void setVibrance(int vibrance) {
        this.vibrance = vibrance;
        if (callback != null){
            callback.setVibrance(vibrance);
        }
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * View width and height are only stored here and are not passed to the filters.
     */
    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }
}
