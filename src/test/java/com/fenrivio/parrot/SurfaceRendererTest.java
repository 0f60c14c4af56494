/*
 * Runs SurfaceRenderer under Robolectric against a Host.Display, and counts the permits on the
 * display's frames to wait for rendered frames. The first test draws a background and a parrot,
 * samples pixel colours, then checks that no frames arrive after stop(). The second checks that a
 * layer's init runs once, off the main looper's thread, before its render, across two start and
 * stop cycles.
 */
package com.fenrivio.parrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurfaceRendererTest {

    @Test
    public void drawsTheBackgroundThenTheParrotUntilStopped() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        SurfaceRenderer renderer = new SurfaceRenderer(Arrays.asList(new BackgroundLayer(context), new Parrot(context)));
        Host.Display display = new Host.Display(720, 1000);
        renderer.start();
        renderer.surfaceCreated(display);
        // Two frames within ten seconds show the loop rendered after both start and
        // surfaceCreated; here start comes first, while the other test reverses that order.
        assertTrue(display.frames.tryAcquire(2, 10, TimeUnit.SECONDS));
        renderer.stop();

        // x, y and the colour there: background, body, tail, wing, both eyes, upper and lower beak.
        int[][] expected = {{10, 10, 0xFF8ECAE6}, {300, 450, 0xFF2E9E4F}, {407, 700, 0xFFD62828},
                {444, 295, 0xFF1D3557}, {329, 154, 0xFFFFFFFF}, {404, 154, 0xFFFFFFFF},
                {350, 165, 0xFFFFB703}, {370, 205, 0xFFA0522D}};
        for (int[] point : expected)
            assertEquals(Integer.toHexString(point[2]), Integer.toHexString(display.screen.getPixel(point[0], point[1])));
        display.frames.drainPermits();
        // After draining, a 200 ms pause with no new permit shows that stop() halted rendering.
        Thread.sleep(200);
        assertEquals(0, display.frames.availablePermits());
    }

    @Test
    public void initRunsOnceOffTheUiThreadBeforeRendering() throws InterruptedException {
        // One-element arrays let the anonymous layer record counts and threads that the enclosing
        // method reads afterwards.
        int[] inits = {0};
        Thread[] initThread = {null};
        SurfaceRenderer.Layer layer = new SurfaceRenderer.Layer() {
            @Override
            public void init() {
                inits[0]++;
                initThread[0] = Thread.currentThread();
            }

            @Override
            public void render(Canvas canvas) {
                assertEquals(1, inits[0]);
            }
        };
        SurfaceRenderer renderer = new SurfaceRenderer(Collections.singletonList(layer));
        Host.Display display = new Host.Display(10, 10);
        renderer.surfaceCreated(display);
        // Two start and stop cycles check that restarting never calls init a second time.
        for (int run = 0; run < 2; run++) {
            renderer.start();
            assertTrue(display.frames.tryAcquire(10, TimeUnit.SECONDS));
            renderer.stop();
        }
        assertEquals(1, inits[0]);
        assertNotSame(Looper.getMainLooper().getThread(), initThread[0]);
    }
}
