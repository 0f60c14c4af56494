/*
 * Draws the parrot from separate part bitmaps and animates some of them. ObjectAnimators change
 * angle and offset fields through the public setters, and render reads those fields on each frame
 * to rotate or shift the parts. init must run first, because render draws nothing until the
 * bitmaps are decoded. Playback samples arrive through setCurrentSample, which moves the beak on
 * loud samples, while animTail, animWing and animEyes start one-off motions.
 */
package com.fenrivio.parrot;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class Parrot implements SurfaceRenderer.Layer {
    /**
     * Canvas pixel positions for each part bitmap, plus widths and offsets used only to place
     * rotation pivots.
     */
    private static final int BODY_X = 257;
    private static final int BODY_Y = 74;

    private static final int MOUTH_TOP_X = 260;
    private static final int MOUTH_TOP_Y = 160;
    private static final int MOUTH_BOTTOM_X = 280;
    private static final int MOUTH_BOTTOM_Y = 185;
    private static final int MOUTH_BOTTOM_WIDTH = 96;
    private static final int EYE_LEFT_X = 315;
    private static final int EYE_LEFT_Y = 140;
    private static final int EYE_RIGHT_X = 390;
    private static final int EYE_RIGHT_Y = 140;
    private static final int WING_X = 380;
    private static final int WING_Y = 220;
    private static final int WING_WIDTH = 129;
    private static final int WING_ROTATE_OFFSET_X = 64;
    private static final int WING_ROTATE_OFFSET_Y = 50;
    private static final int TAIL_X = 330;
    private static final int TAIL_Y = 510;
    private static final int TAIL_WIDTH = 155;

    private Context ctx = null;
    private Bitmap parrot = null,
            mouthBottom = null,
            mouthTop = null,
            wing = null,
            eye = null,
            tail = null;

    private int tailAngle = 0,
            mouthAngle = 0,
            wingAngle = 0,
            eyeOffset = 0;
    private volatile boolean ready = false;

    private ObjectAnimator tailAnimRight = null, tailAnimLeft = null;
    private AnimatorSet tailAnimSet = null;

    private ObjectAnimator mouthAnim = null;
    private ObjectAnimator wingAnim = null;

    private ObjectAnimator eyeAnim1 = null, eyeAnim2 = null;

    public Parrot(Context ctx) {
        this.ctx = ctx;

        // Animators reach their target by property name, so "tailAngle" drives setTailAngle, and
        // renaming a setter breaks the matching animation.
        tailAnimRight = ObjectAnimator.ofInt(this, "tailAngle", 0, -15);
        tailAnimRight.setDuration(200);
        tailAnimRight.setRepeatCount(1);
        tailAnimRight.setRepeatMode(ObjectAnimator.REVERSE);
        tailAnimRight.setInterpolator(new AccelerateInterpolator());

        tailAnimLeft = ObjectAnimator.ofInt(this, "tailAngle", 0, 15);
        tailAnimLeft.setDuration(200);
        tailAnimLeft.setRepeatCount(1);
        tailAnimLeft.setRepeatMode(ObjectAnimator.REVERSE);

        tailAnimLeft.setInterpolator(new DecelerateInterpolator());

        tailAnimSet = new AnimatorSet();
        // The tail swings to -15 degrees and back, then to 15 and back, with 200 ms each way, so a
        // whole wag takes 800 ms.
        tailAnimSet.play(tailAnimRight).before(tailAnimLeft);

        mouthAnim = ObjectAnimator.ofInt(this, "mouthAngle", 0, -15);
        // 50 ms to open and 50 ms to close, so one beak movement takes 100 ms.
        mouthAnim.setDuration(50);
        mouthAnim.setRepeatCount(1);
        mouthAnim.setRepeatMode(ObjectAnimator.REVERSE);

        wingAnim = ObjectAnimator.ofInt(this, "wingAngle", 0, -15);
        wingAnim.setDuration(300);
        // Five repeats in REVERSE give six 300 ms runs, which make three down-and-up flaps over
        // 1800 ms.
        wingAnim.setRepeatCount(5);
        wingAnim.setRepeatMode(ObjectAnimator.REVERSE);

        eyeAnim1 = ObjectAnimator.ofInt(this, "eyeOffset", 0, 15);
        eyeAnim1.setDuration(500);

        eyeAnim2 = ObjectAnimator.ofInt(this, "eyeOffset", 15, 0);
        eyeAnim2.setDuration(500);
        // Both eye animators start together: the eyes move 15 px right in 500 ms, stay there until
        // the second animator begins at 2000 ms, then return over 500 ms.
        eyeAnim2.setStartDelay(2000);
    }

    public void animEyes() {
        eyeAnim1.start();
        eyeAnim2.start();
    }

    public void animTail() {
        tailAnimSet.start();
    }

    public void animWing() {
        wingAnim.start();
    }

    @Override
    public void init() {
        BitmapFactory.Options options = new BitmapFactory.Options();

        parrot = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.parrot, options);
        mouthBottom = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.mouth_bottom, options);
        mouthTop = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.mouth_top, options);
        wing = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.wing, options);
        eye = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.eye, options);
        tail = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.tail, options);

        ready = true;
    }

    @Override
    public void render(Canvas canvas) {
        if (ready) {
            canvas.save();
            // Each rotated part is drawn between save and restore, so its rotation does not carry
            // into the next part; the tail pivots on the centre of its top edge, x 330 + 155 / 2 =
            // 407.
            canvas.rotate(tailAngle, TAIL_X + TAIL_WIDTH / 2, TAIL_Y);
            canvas.drawBitmap(tail, TAIL_X, TAIL_Y, null);
            canvas.restore();

            // Drawing order sets stacking: the tail lies under the body, and the beak, wing and
            // eyes lie over it.
            canvas.drawBitmap(parrot, BODY_X, BODY_Y, null);

            canvas.save();
            // The lower beak pivots on its right end, at x 280 + 96 = 376, y 185.
            canvas.rotate(mouthAngle, MOUTH_BOTTOM_X + MOUTH_BOTTOM_WIDTH, MOUTH_BOTTOM_Y);
            canvas.drawBitmap(mouthBottom, MOUTH_BOTTOM_X, MOUTH_BOTTOM_Y, null);
            canvas.restore();

            canvas.drawBitmap(mouthTop, MOUTH_TOP_X, MOUTH_TOP_Y, null);

            canvas.save();
            // The wing pivot is 64 and 50 pixels into the bitmap, at 444, 270.
            canvas.rotate(wingAngle, WING_X + WING_ROTATE_OFFSET_X, WING_Y + WING_ROTATE_OFFSET_Y);
            canvas.drawBitmap(wing, WING_X, WING_Y, null);
            canvas.restore();

            canvas.drawBitmap(eye, EYE_LEFT_X + eyeOffset, EYE_LEFT_Y, null);
            canvas.drawBitmap(eye, EYE_RIGHT_X + eyeOffset, EYE_RIGHT_Y, null);
        }
    }

    public void setCurrentSample(short sample) {
        // Only samples beyond plus or minus 300 move the beak, and a running movement is not
        // restarted, so a loud stretch gives a series of 100 ms flaps.
        if (sample > 300 || sample < -300)
            if (!mouthAnim.isRunning())
                mouthAnim.start();
    }

    public void setEyeOffset(int eyeOffset) {
        this.eyeOffset = eyeOffset;
    }

    public void setMouthAngle(int mouthAngle) {
        this.mouthAngle = mouthAngle;
    }

    public void setTailAngle(int tailAngle) {
        this.tailAngle = tailAngle;
    }

    public void setWingAngle(int wingAngle) {
        this.wingAngle = wingAngle;
    }
}
