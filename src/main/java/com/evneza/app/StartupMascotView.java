/*
 * Draws a fixed crop of a pixel-art bitmap, scaled to fit and centred, with a looping bob and
 * eyelid blinks while loading. showLoading, stopLoading and setActive set flags, and each attach
 * and visibility callback calls updateAnimation, which starts a single infinite animator only when
 * every condition holds and otherwise stops it. The animator writes offset and blink, and onDraw
 * reads them. The constructor throws if the resource fails to decode or is not 1536 by 1024.
 */
package com.evneza.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class StartupMascotView extends View {
    private static final int SOURCE_WIDTH = 1080;
    private static final int SOURCE_HEIGHT = 580;
    private static final long LOOP_MS = 4400L;

    private final Bitmap mascot;
    private final Paint imagePaint = new Paint();
    private final Paint lidPaint = new Paint();
    /**
     * The crop is 1080 by 580 bitmap pixels, the same size as target, so it maps one to one into a
     * logical space that onDraw then scales.
     */
    private final Rect source = new Rect(230, 310, 1310, 890);
    private final RectF target = new RectF(0, 0, SOURCE_WIDTH, SOURCE_HEIGHT);
    /**
     * Lid coordinates use that logical space, and both lids start at y 395, the pivot onDraw
     * scales them about.
     */
    private final Path leftLid = eyelid(356, 395, 120, 102, .525f, .850f);
    private final Path rightLid = eyelid(627, 395, 119, 102, .160f, .496f);
    private boolean active;
    private boolean loading;
    private ValueAnimator idle;
    private float offset;
    private float blink;

    StartupMascotView(Context context) {
        super(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without density scaling the decoded size stays at its pixel size, so the dimension check
        // and the crop rectangle match it.
        options.inScaled = false;
        mascot = BitmapFactory.decodeResource(getResources(), R.drawable.whale_girl_pixel_dango, options);
        if (mascot == null || mascot.getWidth() != 1536 || mascot.getHeight() != 1024) {
            throw new IllegalStateException("Startup mascot resource has invalid dimensions");
        }
        // Unfiltered drawing keeps pixel edges hard when scaled up.
        imagePaint.setFilterBitmap(false);
        lidPaint.setColor(Color.rgb(0xfe, 0xf2, 0xeb));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void showLoading() {
        loading = true;
        updateAnimation();
    }

    void stopLoading() {
        loading = false;
        stopAnimation();
    }

    void setActive(boolean active) {
        this.active = active;
        updateAnimation();
    }

    boolean canAnimate() {
        return active && isShown() && getWindowVisibility() == View.VISIBLE && ValueAnimator.areAnimatorsEnabled();
    }

    private void updateAnimation() {
        if (!loading || !isAttachedToWindow() || !canAnimate()) {
            stopAnimation();
            return;
        }
        // A running animator is kept, so repeated calls neither restart the loop nor reset its
        // phase.
        if (idle != null) {
            return;
        }
        // The value runs linearly from 0 to 4400 over 4400 ms, so it equals milliseconds into the
        // current loop.
        idle = ValueAnimator.ofFloat(0f, LOOP_MS);
        idle.setDuration(LOOP_MS);
        idle.setInterpolator(new LinearInterpolator());
        idle.setRepeatCount(ValueAnimator.INFINITE);
        idle.addUpdateListener(animation -> {
            // At value 550 the sine is 1, so on density 3 the offset is -9 px, moving the image
            // up; at 1100 it is 0.
            float value = (float) animation.getAnimatedValue();
            // Two full sine cycles per loop; the offset is rounded to whole pixels.
            offset = Math.round(
                    (-3f * getResources().getDisplayMetrics().density) *
                            (float) Math.sin(Math.PI * 4d * value / LOOP_MS));
            // Blinks start at 1450 and 3450 ms and never overlap, so max just picks whichever is
            // active.
            blink = Math.max(blinkAt(value, 1450), blinkAt(value, 3450));
            invalidate();
        });
        idle.start();
    }

    private void stopAnimation() {
        if (idle != null) {
            // Listeners go first so no late update writes offset or blink after the reset below.
            idle.removeAllUpdateListeners();
            idle.cancel();
            idle = null;
        }
        blink = 0f;
        offset = 0f;
        invalidate();
    }

    // Lid closure for a 230 ms blink starting at start: closes over 70 ms, holds, then reopens.
    private static float blinkAt(float time, float start) {
        // With start 1450, time 1485 gives value 35 and closure 0.5, and value 170 gives 1 -
        // 60/120 = 0.5 while reopening.
        float value = time - start;
        if (value < 0f || value >= 230f) {
            return 0f;
        }
        if (value < 70f) {
            return value / 70f;
        }
        if (value < 110f) {
            return 1f;
        }
        return 1f - ((value - 110f) / 120f);
    }

    // Lid shape: a band across the eye with a lower tab between notchStart and notchEnd.
    private static Path eyelid(float left, float top, float width, float height,
            float notchStart, float notchEnd) {
        Path path = new Path();
        // For height 102 the band is about 80 units deep, with the tab reaching the full 102.
        float notchHeight = height * .784f;
        path.moveTo(left, top);
        path.lineTo(left + width, top);
        path.lineTo(left + width, top + notchHeight);
        path.lineTo(left + width * notchEnd, top + notchHeight);
        path.lineTo(left + width * notchEnd, top + height);
        path.lineTo(left + width * notchStart, top + height);
        path.lineTo(left + width * notchStart, top + notchHeight);
        path.lineTo(left, top + notchHeight);
        path.close();
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a 540 by 580 view the scale is min(0.5, 1.0) = 0.5, the image is 540 by 290, and
        // the top margin is 145.
        float scale = Math.min(getWidth() / (float) SOURCE_WIDTH, getHeight() / (float) SOURCE_HEIGHT);
        float left = (getWidth() - SOURCE_WIDTH * scale) / 2f;
        // The bob is added in screen pixels, so it stays whole-pixel regardless of scale.
        float top = (getHeight() - SOURCE_HEIGHT * scale) / 2f + offset;
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        canvas.drawBitmap(mascot, source, target, imagePaint);
        if (blink > 0f) {
            canvas.save();
            // Scaling y by blink about y 395 grows each lid down from its top edge; at 0.5 the
            // lids cover half their height.
            canvas.scale(1f, blink, 0f, 395f);
            canvas.drawPath(leftLid, lidPaint);
            canvas.drawPath(rightLid, lidPaint);
            canvas.restore();
        }
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping before super ensures the animator never keeps running on a detached view.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }
}
