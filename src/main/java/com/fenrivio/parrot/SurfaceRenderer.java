/*
 * Runs a loop on its own thread that draws a fixed list of layers onto whatever surface the
 * SurfaceHolder callbacks have handed over. start() and stop() create and end that thread, and
 * surfaceCreated and surfaceDestroyed set and clear the holder. All of them share the object's
 * monitor with the loop. The loop holds the monitor while drawing and releases it only while
 * waiting between frames, so a surface can't go away mid-frame and stop() wakes the loop at once.
 */
package com.fenrivio.parrot;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.util.List;

/**
 * Draws the layers, in list order, on the surface from a thread of its own, about 30 times a
 * second between start() and stop(). Each layer's init() runs once on that thread before the
 * layer is first rendered.
 */
public class SurfaceRenderer implements SurfaceHolder.Callback, Runnable {

    public interface Layer {
        void init();
        void render(Canvas canvas);
    }

    /**
     * A 33 ms wait after each frame gives roughly 30 frames a second, less whatever the drawing
     * takes.
     */
    private static final long FRAME_MS = 33;

    private List<Layer> layers = null;
    /**
     * Touched only on the render thread and never reset, so a restart after stop() skips init().
     */
    private boolean initialized = false;
    private boolean running = false;
    private Thread thread = null;
    // Set while the surface exists. Guarded by this, so surfaceDestroyed waits for the frame
    // being drawn.
    private SurfaceHolder holder = null;

    public SurfaceRenderer(List<Layer> layers) {
        this.layers = layers;
    }

    public synchronized void start() {
        // A second start() while a thread exists does nothing.
        if (thread != null)
            return;

        running = true;
        thread = new Thread(this, "SurfaceRenderer");
        thread.start();
    }

    public void stop() {
        Thread stopped;

        synchronized (this) {
            stopped = thread;
            thread = null;
            running = false;
            // Wakes the loop from its wait, so it sees running as false at once instead of after
            // 33 ms or never.
            notifyAll();
        }

        // The join happens outside the lock because the render thread needs the monitor to leave
        // its loop; joining while holding it would deadlock.
        if (stopped != null) {
            try {
                stopped.join();
            } catch (InterruptedException e) {
                // Keeps the caller's interrupt flag set; the render thread may still be running
                // when this returns.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        // init() runs before the lock is taken, so slow layer setup doesn't hold up surface
        // callbacks or stop().
        if (!initialized) {
            for (Layer layer : layers)
                layer.init();
            initialized = true;
        }

        synchronized (this) {
            while (running) {
                if (holder != null) {
                    Canvas canvas = holder.lockCanvas();

                    // A null canvas skips this frame.
                    if (canvas != null) {
                        for (Layer layer : layers)
                            layer.render(canvas);
                        holder.unlockCanvasAndPost(canvas);
                    }
                }

                try {
                    // With no surface it waits for surfaceCreated, else for the next frame.
                    wait(holder == null ? 0 : FRAME_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread at once, without drawing another frame.
                    return;
                }
            }
        }
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        // Wakes a loop that is waiting with no surface, so it draws straight away.
        notifyAll();
    }

    /**
     * Nothing to do here, because each frame draws on the canvas lockCanvas returns, at whatever
     * size it has then.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
    }
}
