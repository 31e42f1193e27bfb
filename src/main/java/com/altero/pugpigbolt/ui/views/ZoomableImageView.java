/*
 * Shows a bitmap through an image matrix with pinch zoom, drag, fling, double-tap zoom, tap
 * reporting in normalized image coordinates, and a vertical drag-to-dismiss gesture. Each gesture
 * builds a candidate transform in tempMatrix, usually starting from savedMatrix (the matrix
 * captured at gesture start), and hands it to modifyMatrixWithinBounds. That method clamps scale
 * and translation, then applies the result to matrix either directly or through
 * ImageViewMatrixAnimation. smallestScale, the fit-to-frame scale set by reset, is the base for
 * the zoom cap and for deciding whether the image counts as zoomed. Touches go first to a
 * GestureDetector and then to handleImageTouch.
 */
package com.altero.pugpigbolt.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.OverScroller;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.IRunnableWith2;

public class ZoomableImageView extends AppCompatImageView {

    @Nullable
    private Runnable onChangeStart = null;

    @Nullable
    private Runnable onChangeEnd = null;

    @Nullable
    private IRunnableWith<Boolean> onZoomChanged = null;

    @Nullable
    private Runnable onDismiss = null;

    @Nullable
    private IRunnableWith<PointF> onTapped = null;

    @Nullable
    private IRunnableWith2<Integer, Integer> onScrollChanged = null;

    /**
     * matrix is the transform shown on screen, savedMatrix is the snapshot taken at gesture start,
     * and tempMatrix is the candidate being built.
     */
    private Matrix matrix   = new Matrix();
    private Matrix savedMatrix  = new Matrix();
    private Matrix tempMatrix   = new Matrix();
    /**
     * Values of the last candidate; zoomed(), currentScale() and atHorizontalScrollEdge read these
     * rather than matrix.
     */
    private float[] tempMatrixValues = new float[9];

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int DISMISS = 3;
    /**
     * One of NONE, DRAG, ZOOM or DISMISS; set on press or second finger and cleared on any release
     * or cancel.
     */
    private int mode = NONE;

    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    /**
     * Fit-to-frame scale; stays 0 until reset runs with a laid-out view and an image.
     */
    private float smallestScale = 0;
    /**
     * Multiplier on smallestScale; candidates whose scale is above the product are rejected
     * outright.
     */
    public float maxScale = 8.0f;
    private Bitmap image;
    private int frameWidth = 0;
    private int frameHeight = 0;
    /**
     * True between a posted onChangeStart and the matching changeEnded, so that start is posted
     * once per change.
     */
    private boolean changing = false;
    /**
     * True from a zoomed press until the first move with nonzero travel, so the edge handoff to
     * the parent is decided only once per drag.
     */
    private boolean checkingEdges = false;

    private int lastXTouch;
    private int lastYTouch;
    private Flinger flinger;

    private int knownWidth;

    public ZoomableImageView(Context context) {
        super(context);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setScaleType(ScaleType.MATRIX);
        // Reads the identity matrix so that zoomed() and currentScale() have values before the
        // first reset.
        tempMatrix.getValues(tempMatrixValues);

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // handleImageTouch runs only when the detector does not report the event as
                // handled.
                return gestureDetector.onTouchEvent(event) || handleImageTouch(event);
            }
        });
    }


    @Override
    public void setImageBitmap(Bitmap image) {
        super.setImageBitmap(image);

        // Setting the same bitmap again keeps the current zoom and position.
        if (image != this.image) {
            cancelFling();
            this.image = image;
            reset(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Always claims the event, so this view keeps receiving the rest of the gesture even when
        // no handler consumed the press.
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change re-fits the image, and a height-only change keeps the transform;
        // knownWidth is updated even without an image.
        if (w != knownWidth) {
            if (image != null) {
                reset(false);
            }
            knownWidth = w;
        }
    }

    public void setOnChangeStart(@Nullable Runnable onChangeStart) {
        this.onChangeStart = onChangeStart;
    }

    public void setOnChangeEnd(@Nullable Runnable onChangeEnd) {
        this.onChangeEnd = onChangeEnd;
    }

    public void setOnZoomChanged(@Nullable IRunnableWith<Boolean> onZoomChanged) {
        this.onZoomChanged = onZoomChanged;
    }

    public void setOnDismiss(@Nullable Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    public void setOnTapped(@Nullable IRunnableWith<PointF> onTapped) {
        this.onTapped = onTapped;
    }

    public void setOnScrollChanged(@Nullable IRunnableWith2<Integer, Integer> onScrollChanged) {
        this.onScrollChanged = onScrollChanged;
    }

    /**
     * Maps fractions of the bitmap to view pixels using only scale and translation, and requires
     * an image. For example, 0.5 of a 1000 px width at scale 0.5 and translate 20 gives 0.5 × 1000
     * × 0.5 + 20 = 270.
     */
    public Point normalizedToPixels(float nx, float ny) {
        float x = nx * image.getWidth();
        float y = ny * image.getHeight();

        float[] values = new float[9];
        matrix.getValues(values);

        x = x * values[Matrix.MSCALE_X];
        y = y * values[Matrix.MSCALE_Y];

        x = x + values[Matrix.MTRANS_X];
        y = y + values[Matrix.MTRANS_Y];

        return new Point((int)x, (int)y);
    }

    /**
     * Inverse of normalizedToPixels: 270 becomes (270 − 20) / 0.5 / 1000 = 0.5. Values outside 0
     * to 1 mean the point lies off the image.
     */
    public PointF pixelsToNormalized(float x, float y) {
        float[] values = new float[9];
        matrix.getValues(values);

        x = x - values[Matrix.MTRANS_X];
        y = y - values[Matrix.MTRANS_Y];

        x = x / values[Matrix.MSCALE_X];
        y = y / values[Matrix.MSCALE_Y];

        x = x / image.getWidth();
        y = y / image.getHeight();

        return new PointF(x, y);
    }

    /**
     * Computes the scale that fits the whole bitmap in the frame. For example, a 1000×2000 bitmap
     * has ratio 2, and a 500×800 frame has ratio 1.6; since 2 is not below 1.6, height fits,
     * giving 800 / 2000 = 0.4, with a width of 400 that fits in 500.
     */
    private void reset(boolean animated) {
        if(getWidth() <= 0 || image == null) {
            return;
        }
        frameWidth  = getWidth();
        frameHeight = getHeight();

        float bitmapHeight = (float) image.getHeight();
        float bitmapWidth = (float) image.getWidth();
        float frameHeight = (float) this.frameHeight;
        float frameWidth = (float) this.frameWidth;

        float ratio = bitmapHeight / bitmapWidth;
        float screenRatio = frameHeight / frameWidth;

        float screenDim;
        float imageDim;

        if (ratio < screenRatio) {
            screenDim = frameWidth;
            imageDim = image.getWidth();
        } else {
            screenDim = frameHeight;
            imageDim = image.getHeight();
        }

        float newScale = screenDim / imageDim;
        // Translation starts at 0; the clamp in modifyMatrixWithinBounds centres it. In the
        // example, max(0, 100) = 100, then min(100, 50) = 50 px.
        tempMatrix.reset();
        tempMatrix.postScale(newScale, newScale);
        smallestScale = newScale;

        if (this.getBackground() != null) {
            // Restores the background opacity that a dismiss drag fades.
            this.getBackground().setAlpha(255);
        }
        modifyMatrixWithinBounds(animated, false);
    }

    /**
     * Validates tempMatrix, copies the result into tempMatrixValues, and applies it to matrix only
     * when it differs from what is shown.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void modifyMatrixWithinBounds(boolean animated, boolean modifyXY)
    {
        tempMatrix.getValues(tempMatrixValues);

        // A candidate above the zoom cap is dropped entirely, so the view keeps its last accepted
        // transform.
        if (tempMatrixValues[Matrix.MSCALE_X] > smallestScale * maxScale) {
            return;
        }

        // During a dismiss drag (modifyXY), the scale may fall below the fit scale and translation
        // is not clamped, letting the image shrink and follow the finger.
        float desiredScale = modifyXY ? tempMatrixValues[Matrix.MSCALE_X] : Math.max(tempMatrixValues[Matrix.MSCALE_X], smallestScale);

        float imageWidth = image.getWidth() * desiredScale;
        float imageHeight = image.getHeight() * desiredScale;

        if (!modifyXY) {
            // If the image is narrower than the frame, translation is pinned to the centred
            // offset. If it is wider, translation lies between frameWidth − imageWidth and 0, so
            // no gap shows at either side.
            float maxTransX = Math.max((frameWidth - imageWidth) / 2, 0);
            float maxTransY = Math.max((frameHeight - imageHeight) / 2, 0);

            tempMatrixValues[Matrix.MTRANS_X] = Math.min(Math.max(tempMatrixValues[Matrix.MTRANS_X], frameWidth - imageWidth), maxTransX);
            tempMatrixValues[Matrix.MTRANS_Y] = Math.min(Math.max(tempMatrixValues[Matrix.MTRANS_Y], frameHeight - imageHeight), maxTransY);
        }

        // The Y scale is forced to the X scale, keeping the zoom uniform.
        tempMatrixValues[Matrix.MSCALE_X] = desiredScale;
        tempMatrixValues[Matrix.MSCALE_Y] = desiredScale;

        tempMatrix.setValues(tempMatrixValues);

        // A no-op step fires no callback and starts no animation.
        if (!tempMatrix.equals(matrix)) {

            if (onZoomChanged != null) {
                // Fires on any change, pans included, and passes zoomed() computed from the
                // candidate values.
                onZoomChanged.run(zoomed());
            }

            if (animated) {
                tempMatrix.setValues(tempMatrixValues);
                // The animation writes into matrix itself, so matrix holds the target once the
                // animation ends.
                Animation animation = new ImageViewMatrixAnimation(this, matrix, tempMatrix);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        changeStarted();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        changeEnded();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                startAnimation(animation);
            }
            else {
                matrix.setValues(tempMatrixValues);
                this.setImageMatrix(matrix);
            }
        }
    }

    /**
     * Exact float comparison: any scale other than the fit scale counts as zoomed, including the
     * smaller scales of a dismiss drag.
     */
    protected boolean zoomed() {
        return tempMatrixValues[Matrix.MSCALE_X] != smallestScale;
    }

    protected float currentScale() {
        return tempMatrixValues[Matrix.MSCALE_X];
    }

    /**
     * Drives drag, pinch and dismiss from raw touches; every move rebuilds the candidate from
     * savedMatrix.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean handleImageTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                cancelFling();
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());

                // A press on a zoomed image starts a drag and asks the parent not to intercept. An
                // unzoomed press enters dismiss mode only when onDismiss is set.
                if (zoomed()) {
                    mode = DRAG;
                    changeStarted();
                    lastXTouch = (int) event.getX();
                    lastYTouch = (int) event.getY();
                    checkingEdges = true;
                    blockParentTouches(true);
                }
                else {
                    if (onDismiss != null) {
                        mode = DISMISS;
                    }
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // A 5 px threshold keeps the later newDist / oldDist division away from a
                // near-zero divisor.
                if (oldDist > 5f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                    changeStarted();
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode == DISMISS) {
                    // Dismisses when vertical travel exceeds 20% of the frame height (more than
                    // 200 px for a 1000 px frame); otherwise the image animates back to fit.
                    if (onDismiss == null || Math.abs(event.getY() - start.y) <= frameHeight * 0.2f) {
                        reset(true);
                    }
                    else {
                        onDismiss.run();
                    }
                }
                // Lifting any finger, including one of a pinch, ends the mode, so the remaining
                // finger does not drag until a new press.
                mode = NONE;
                changeEnded();
                break;

            case MotionEvent.ACTION_MOVE:
                // Offsets are totals since the press, applied to the snapshot, not increments.
                tempMatrix.set(savedMatrix);

                if (mode == DRAG) {
                    float xDiff = event.getX() - start.x;
                    float yDiff = event.getY() - start.y;

                    // At an edge, the parent may intercept again, for example so a pager can take
                    // the swipe.
                    if (checkingEdges && atHorizontalScrollEdge(xDiff)) {
                        blockParentTouches(false);
                    }

                    if (checkingEdges && (Math.abs(xDiff) > 0 || Math.abs(yDiff) > 0)) {
                        checkingEdges = false;
                    }

                    tempMatrix.postTranslate(xDiff, yDiff);
                    modifyMatrixWithinBounds(false, false);

                    if (onScrollChanged != null) {
                        // Reports the movement since the previous move, unlike xDiff, which is
                        // measured from the press.
                        onScrollChanged.run((int) (event.getX() - lastXTouch), (int) (event.getY() - lastYTouch));
                        lastXTouch = (int) event.getX();
                        lastYTouch = (int) event.getY();
                    }
                }
                else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 5f) {
                        float scale = newDist / oldDist; //setting the scaling of the matrix...if scale > 1 means zoom in...if scale < 1 means zoom out
                        tempMatrix.postScale(scale, scale, mid.x, mid.y);
                        modifyMatrixWithinBounds(false, false);
                    }
                }
                else if (mode == DISMISS) {
                    float xDiff = Math.abs(event.getX() - start.x);
                    float yDiff = Math.abs(event.getY() - start.y);

                    // Mostly horizontal travel, or vertical travel under 10 px, is left unhandled.
                    if (xDiff > yDiff || yDiff < 10) {
                        return false;
                    }

                    changeStarted();

                    // Opacity falls to zero at half the frame height: a 200 px drag in a 1000 px
                    // frame gives 1 − 0.4 = 0.6, which is background alpha 153.
                    float alpha = Math.max((1 - (yDiff * 2) / frameHeight), 0);
                    if (this.getBackground() != null) {
                        this.getBackground().setAlpha((int) Math.min(alpha * 255, 255));
                    }

                    tempMatrix.postTranslate(0, event.getY() - start.y);// create the transformation in the matrix of points
                    // The image shrinks by the same factor around the horizontal centre and the
                    // finger's row.
                    tempMatrix.postScale(alpha, alpha, (float) frameWidth / 2, event.getY());
                    modifyMatrixWithinBounds(false, true);
                }
                break;
        }
        return true;
    }

    /**
     * True when dragging right while the left edge is already at or right of the frame's left
     * edge, or dragging left while the right edge is at or inside the frame's right edge.
     */
    private boolean atHorizontalScrollEdge(float xDiff) {
        if (image == null) {
            return true;
        }

        float rightEdge = tempMatrixValues[Matrix.MSCALE_X] * image.getWidth();
        return (xDiff > 0 && tempMatrixValues[Matrix.MTRANS_X] >= 0) || (xDiff < 0 && tempMatrixValues[Matrix.MTRANS_X] <= frameWidth - rightEdge);
    }

    private void blockParentTouches(boolean should) {
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(should);
        }
    }

    // Animates an image view's matrix from one set of values to another
    private static class ImageViewMatrixAnimation extends Animation {

        /**
         * Row 0 holds the start values, row 1 the end values, and row 2 the interpolated scratch
         * values.
         */
        private float[][] matrices;
        private ImageView target;
        /**
         * Modified in place on every frame; this is the view's live matrix.
         */
        private Matrix from;

        ImageViewMatrixAnimation(ImageView target, Matrix from, Matrix to) {
            matrices = new float[3][9];
            this.target = target;
            this.from = from;
            from.getValues(matrices[0]);
            to.getValues(matrices[1]);
            this.setDuration(500);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            for (int i = 0; i < 9; i++)
            {
                // Linear interpolation of all nine values: a scale from 0.4 to 0.8 at time 0.5
                // gives 0.6.
                matrices[2][i] = matrices[0][i] + (matrices[1][i] - matrices[0][i]) * interpolatedTime;
            }
            from.setValues(matrices[2]);
            target.setImageMatrix(from);
            target.invalidate();
        }
    }

    /**
     * onChangeEnd is posted only if no new change starts within 1000 ms, so quick successive
     * gestures produce one start/end pair.
     */
    private void changeEnded() {
        if (changing) {
            changing = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!changing && onChangeEnd != null) {
                        post(onChangeEnd);
                    }
                }
            }, 1000);
        }
    }

    private void changeStarted() {
        if (!changing) {
            changing = true;
            if (onChangeStart != null) {
                post(onChangeStart);
            }
        }
    }

    /**
     * Reads pointers 0 and 1, so the event must hold two fingers.
     */
    private float spacing(MotionEvent event) {
        //Calculate the distance between the first two fingers
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        //Calculate the mid point of the first two fingers
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private void cancelFling() {
        if (flinger != null) {
            flinger.cancel();
            flinger = null;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Reports a tap only inside the image, with each coordinate in [0, 1). An unzoomed tap
         * also dismisses when onDismiss is set, so one tap can do both.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            boolean handled = false;

            if (onTapped != null) {
                handled = true;

                if (image != null) {
                    PointF point = pixelsToNormalized(event.getX(), event.getY());
                    if (point.x >= 0.0 && point.x < 1.0 && point.y >= 0 && point.y < 1.0) {
                        onTapped.run(point);
                    }
                }
            }

            if (!zoomed() && onDismiss != null) {
                onDismiss.run();
                handled = true;
            }

            return handled;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (zoomed()) {
                reset(true);
            }
            else {
                // Zooms 2× around the tap point from the snapshot taken on press, animated; the
                // cap check may reject the result.
                tempMatrix.set(savedMatrix);
                tempMatrix.postScale(2f, 2f, e.getX(), e.getY());
                modifyMatrixWithinBounds(true, false);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Runs even when not zoomed, since the bounds clamp limits the travel. Returning false
            // leaves the event to handleImageTouch.
            cancelFling();
            flinger = new Flinger(getContext());
            flinger.fling(velocityX, velocityY);
            post(flinger);
            return false;
        }
    }

    private class Flinger implements Runnable {

        private final OverScroller scroller;
        private int lastX;
        private int lastY;

        public Flinger(final Context context) {
            this.scroller = new OverScroller(context);
        }

        public void cancel() {
            scroller.forceFinished(true);
        }

        public void fling(float velocityX, float velocityY) {
            lastY = lastX = 0;
            savedMatrix.set(matrix);

            // Starts at the origin with wide bounds, so the offsets are the total displacement
            // from savedMatrix; real limits come from the bounds clamp.
            scroller.fling(0, 0, (int) velocityX, (int) velocityY, -100000, 100000, -100000, 100000, 0, 0);
        }

        @Override
        public void run() {
            // A cancelled or finished scroller stops the frame loop.
            if (scroller.isFinished()) {
                return;
            }

            if (scroller.computeScrollOffset()) {
                final int newX = scroller.getCurrX();
                final int newY = scroller.getCurrY();

                tempMatrix.set(savedMatrix);
                tempMatrix.postTranslate(newX, newY);
                modifyMatrixWithinBounds(false, false);

                if (onScrollChanged != null) {
                    onScrollChanged.run(newX - lastX, newY - lastY);
                }

                lastX = newX;
                lastY = newY;

                // Reschedules on each animation frame until the scroller finishes.
                postOnAnimation(this);
            }
        }
    }

    /**
     * Left empty so the MATRIX scale type set in init cannot be replaced.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {

    }
}
