/*
 * Sets up EGL on a HandlerThread and sends GL tasks to it one at a time through queueEvent,
 * blocking each caller until its task has run. setSurfaceTexture must come before any GL work that
 * needs the private context, because until then tasks run inline. release tears down the EGL
 * objects and stops the looper.
 */
package app.beauty.core.filter.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * GL线程：有SurfaceTexture时自带线程和EGL上下文，否则直接在调用线程当前的上下文中执行
 */
public class GlContext {

    private Handler handler;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    public void setSurfaceTexture(final SurfaceTexture surfaceTexture) {
        HandlerThread thread = new HandlerThread("GlContext");
        thread.start();
        handler = new Handler(thread.getLooper());
        queueEvent(new Runnable() {
            @Override
            public void run() {
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] values = new int[2];
                // eglInitialize writes the EGL major and minor version into values[0] and
                // values[1].
                EGL14.eglInitialize(display, values, 0, values, 1);
                EGLConfig[] configs = new EGLConfig[1];
                // Asks for 8-bit RGB with ES 2.0 support and keeps the first match; values is
                // reused to receive the match count.
                EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, values, 0);
                int[] attributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, attributes, 0);
                // Offset 2 points at EGL_NONE, so the window surface gets an empty attribute list.
                surface = EGL14.eglCreateWindowSurface(display, configs[0], surfaceTexture, attributes, 2);
                makeCurrent();
            }
        });
    }

    /**
     * 执行完才返回
     */
    public void queueEvent(final Runnable task) {
        // Running inline when already on the GL thread keeps a task that queues another from
        // waiting on itself forever.
        if (handler == null || Looper.myLooper() == handler.getLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Counting down in finally frees the caller even if the task throws; the
                    // exception surfaces on the GL thread, not in the caller.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, perhaps before the task ran, and the interrupt
            // flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    public void makeCurrent() {
        // In inline mode there is no own context to bind.
        if (context != null) {
            EGL14.eglMakeCurrent(display, surface, surface, context);
        }
    }

    public void release() {
        if (handler != null) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            // quitSafely lets tasks already queued finish before the thread stops.
            handler.getLooper().quitSafely();
        }
    }
}
