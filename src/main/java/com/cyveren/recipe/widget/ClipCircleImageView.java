/*
 * Lets the user drag, step-zoom and rotate an image under a translucent overlay with a circular
 * hole, then crop the square behind that hole. A single Matrix holds the image transform: update
 * fits the drawable to cover the square whenever the frame is set and a drawable exists, touch
 * moves, setScale and rotate post changes onto it, and getImageRectF reads the image's on-screen
 * bounds back from it. When a drag ends, scrollImageToEdge starts a Scroller that onDraw steps
 * frame by frame through setPosition until the image covers the circle again. The mask is built on
 * the first draw with a non-zero size, and getImage returns null while a scroll animation is still
 * running.
 */
package com.cyveren.recipe.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Scroller;

import com.cyveren.lib.util.Logger;

public class ClipCircleImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Flags for setScale: BIGGER multiplies the scale by 1 + STEP, SMALLER by 1 - STEP, and any
     * other value leaves it unchanged.
     */
    public static final int SMALLER = 4;
    public static final int BIGGER = 3;
    static final float STEP = 0.1f;
    /**
     * Touch modes held in mode; onTouchEvent sets DRAG on ACTION_DOWN and NONE when an extra
     * finger lifts or the gesture ends.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    private Handler handler = new Handler();
    private Scroller scroller;
    ScaleGestureDetector scaleGestureDetector;
    GestureDetector gestureDetector;

    /**
     * Logs each gesture callback and otherwise keeps the default results; onScaleBegin and onScale
     * return false.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Logger.e("onSingleTapUp : " + e.getX());
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Logger.e("onScroll : " + e1.getX() + " " + e2.getX());

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Logger.e("onFling : " + e1.getX() + " " + e2.getX());

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Logger.e("onScaleBegin : " + detector.getCurrentSpan());
            return false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Logger.e("onScale : " + detector.getCurrentSpan());
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Logger.e("onScaleEnd : " + detector.getCurrentSpan());
        }
    }

    private int mode = NONE;

    /**
     * Sole source of the image transform; every change is followed by setImageMatrix, and
     * getImageRectF, getImage and the scroll logic all read it back.
     */
    private Matrix matrix = new Matrix();

    private Bitmap maskBitmap;
    private Bitmap circle;
    private Bitmap rect;

    private float beforeLenght;
    private float afterLenght;

    private int xTouchPosition;
    private int yTouchPosition;

    /**
     * Fit scale computed by update; setScale never lets a zoom-out go below it.
     */
    private float initScaleDegree;
    private float dx;
    private float dy;

    /**
     * Always one of 0, 90, 180 or 270; getImageRectF uses it to know which matrix entries hold the
     * image's corner and scale.
     */
    private int rotateDegree = 0;

    private float imageInitX;
    private float imageInitY;

    private Paint paint = new Paint();

    /**
     * width is the shorter view side and the circle's diameter, height the longer side; circleX
     * and circleY are the top-left of the circle's bounding square, all set in initMask.
     */
    private int width;
    private int height;
    private int circleX;
    private int circleY;

    /**
     * Absolute upper bound on the matrix scale; a zoom-in step that would reach it is skipped.
     */
    private float maxZoomLevel = 1.5f;

    public ClipCircleImageView(Context context) {
        super(context);
        scroller = new Scroller(context, new LinearInterpolator());
    }

    public ClipCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, new LinearInterpolator());
    }

    /**
     * Fills the whole w×h bitmap with black at about half alpha (0x7F), the dimmed part of the
     * overlay.
     */
    static Bitmap makeRect(int w, int h) {
        Bitmap bm = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0x7F000000);
        c.drawRect(0, 0, w, h, p);
        return bm;
    }

    /**
     * Draws an opaque oval touching all four edges, a circle when w equals h; it becomes the hole
     * punched into the overlay.
     */
    static Bitmap makeCircle(int w, int h) {
        Bitmap bm = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        c.drawOval(new RectF(0, 0, w, h), p);
        return bm;
    }

    /**
     * Computes a cover scale so the drawable's shorter side fills a square as wide as the view,
     * then centres it. E.g. a 400×200 drawable in a 300-wide view: 300*400 > 300*200, so scale =
     * 300/200 = 1.5, giving 600×300 and dx = (300 - 600)/2 = -150. The resulting scale and corner
     * become the zoom floor and start position, and rotation resets because the matrix is rebuilt
     * from scratch.
     */
    private void update(int l, int t, int r, int b) {
        if (getDrawable() != null) {
            float scale;
            float dx = 0, dy = 0;
            float dwidth = getDrawable().getIntrinsicWidth();
            float dheight = getDrawable().getIntrinsicHeight();
            int vwidth = getWidth();
            // the crop area is a square as wide as the view
            int vheight = vwidth;

            if (vheight * dwidth > vwidth * dheight) {
                scale = (float) vheight / dheight;
            } else {
                scale = (float) vwidth / dwidth;
            }

            // dy centres the image on the full view height rather than on the square.
            dx = (vwidth - dwidth * scale) * 0.5f;
            dy = (getHeight() - dheight * scale) * 0.5f;

            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);
            rotateDegree = 0;
            setImageMatrix(matrix);
            MatrixRectF rect = getImageRectF();
            initScaleDegree = rect.scaleX;
            imageInitX = rect.left;
            imageInitY = rect.top;
            resetPositon();
        }
    }

    /**
     * Runs update after every frame change, so a new size re-fits the image and discards the
     * user's drag, zoom and rotation when a drawable is set.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        update(l, t, r, b);
        return changed;
    }

    /**
     * Builds the overlay: a translucent rect the size of the view with a transparent circle of
     * diameter width at (0, circleY). For a 1080×1920 view, width = 1080, height = 1920 and
     * circleY = (1920 - 1080)/2 = 420, so the hole spans y 420 to 1500. With a zero size it
     * returns early, leaving maskBitmap null so onDraw retries on the next draw.
     */
    private void initMask() {
        width = Math.min(getWidth(), getHeight());
        height = Math.max(getWidth(), getHeight());
        if (width == 0 || height == 0) {
            return;
        }

        maskBitmap = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        circle = makeCircle(width, width);
        rect = makeRect(width, height);
        Canvas canvas = new Canvas(maskBitmap);
        int count = canvas.save();
        // Drawing into an offscreen layer makes DST_OUT clear only overlay pixels, and
        // restoreToCount then composites the layer into maskBitmap.
        canvas.saveLayer(0, 0,
                width,
                height,
                null,
                Canvas.ALL_SAVE_FLAG);
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setShader(null);
        canvas.drawBitmap(rect, 0, 0, paint);
        // punch the circle out of the translucent overlay
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        circleX = 0;
        circleY = (height - width) / 2;

        canvas.drawBitmap(circle, circleX, circleY, paint);
        paint.setXfermode(null);
        canvas.restoreToCount(count);
        // The helper bitmaps are recycled but the fields stay non-null, which is what stops onDraw
        // from calling initMask again.
        circle.recycle();
        rect.recycle();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    /**
     * Renders the drawable through the current matrix into a view-sized RGB_565 bitmap and cuts
     * out the width×width square under the circle. Returns null with no drawable or while a scroll
     * animation runs; allocation failure surfaces as OutOfMemoryError.
     */
    public Bitmap getImage() throws OutOfMemoryError {
        if (getDrawable() != null && scroller.isFinished()) {
            Bitmap resBitmap = null;
            Bitmap bm = Bitmap.createBitmap(width, height,
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            Matrix m = new Matrix();
            m.set(matrix);
            canvas.concat(m);
            getDrawable().draw(canvas);

            int x = 0;
            int y = (height - width) / 2;

            resBitmap = Bitmap.createBitmap(bm, x, y, width,
                    width);

            // createBitmap can return the source bitmap itself, so it is recycled only when a
            // separate copy was made.
            if (bm != resBitmap) {
                bm.recycle();
            }
            return resBitmap;
        }
        return null;

    }

    /**
     * Distance in pixels between the first two pointers; the event must hold at least two.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Starts a Scroller animation that moves the image back until it covers the circle on each
     * axis: if the left edge sits right of circleX it moves to circleX, else if the right edge
     * falls short of circleX + width it shifts right by the gap; the same holds vertically. E.g.
     * with circleY = 420 and the image top at 500, destY = 420 and the image moves up 80. Ignored
     * while a previous animation runs.
     */
    private void scrollImageToEdge() {
        if (scroller.isFinished()) {
            MatrixRectF imageRect = getImageRectF();
            int startX = (int) imageRect.left;
            int startY = (int) imageRect.top;
            int destX = (int) imageRect.left;
            int destY = (int) imageRect.top;

            if (imageRect.left > circleX) {
                destX = circleX;
            } else if (imageRect.right < width + circleX) {
                destX = (int) (startX + (width + circleX - imageRect.right));
            }
            if (imageRect.top > circleY) {
                destY = circleY;
            } else if (imageRect.bottom < width + circleY) {
                destY = (int) (startY + (width + circleY - imageRect.bottom));
            }

            if (startX != 0 || startY != 0 || destX != 0 || destY != 0) {
                scroller.startScroll(startX, startY, destX - startX, destY
                        - startY);
                // postInvalidate makes onDraw start stepping the animation.
                postInvalidate();
            }
        }

    }

    /**
     * Screen bounds of the transformed image plus its scale factors and centre, as filled in by
     * getImageRectF.
     */
    class MatrixRectF extends RectF {
        public float scaleX;
        public float scaleY;
        public float centerX;
        public float centerY;
    }

    /**
     * The translation entries give where the drawable's origin lands, which after a 90° turn is
     * the top-right corner, after 180° the bottom-right and after 270° the bottom-left, so each
     * branch anchors that corner and extends by scale × size. Under 90° and 270° the scale sits in
     * the skew entries and may be negative, hence Math.abs. Needs a non-null drawable.
     */
    private MatrixRectF getImageRectF() {
        float[] m = new float[9];
        matrix.getValues(m);
        float dwidth;
        float dheight;
        if (rotateDegree != 0 && rotateDegree != 180) {
            // rotated by 90 or 270 degrees: width and height swap
            dheight = getDrawable().getIntrinsicWidth();
            dwidth = getDrawable().getIntrinsicHeight();
        } else {
            dwidth = getDrawable().getIntrinsicWidth();
            dheight = getDrawable().getIntrinsicHeight();
        }

        MatrixRectF rect = new MatrixRectF();
        if (rotateDegree == 0) {

            rect.left = m[Matrix.MTRANS_X];
            rect.top = m[Matrix.MTRANS_Y];

            rect.scaleX = m[Matrix.MSCALE_X] ;
            rect.scaleY = m[Matrix.MSCALE_Y] ;

            rect.right = rect.left + (rect.scaleX * dwidth);
            rect.bottom = rect.top + (rect.scaleY * dheight);
        } else if (rotateDegree == 90) {

            rect.right = m[Matrix.MTRANS_X];
            rect.top = m[Matrix.MTRANS_Y];
            rect.scaleX = Math.abs(m[Matrix.MSKEW_X]);
            rect.scaleY = Math.abs(m[Matrix.MSKEW_Y]);

            rect.left = rect.right - (rect.scaleX * dwidth);
            rect.bottom = rect.top + (rect.scaleY * dheight);
        } else if (rotateDegree == 180) {

            rect.right = m[Matrix.MTRANS_X];
            rect.bottom = m[Matrix.MTRANS_Y];
            rect.scaleX = Math.abs(m[Matrix.MSCALE_X]);
            rect.scaleY = Math.abs(m[Matrix.MSCALE_Y]);

            rect.left = rect.right - (rect.scaleX * dwidth);
            rect.top = rect.bottom - (rect.scaleY * dheight);
        } else if (rotateDegree == 270) {

            rect.left = m[Matrix.MTRANS_X];
            rect.bottom = m[Matrix.MTRANS_Y];
            rect.scaleX = Math.abs(m[Matrix.MSKEW_X]);
            rect.scaleY = Math.abs(m[Matrix.MSKEW_Y]);

            rect.right = rect.left + (rect.scaleX * dwidth);
            rect.top = rect.bottom - (rect.scaleY * dheight);
        }
        rect.centerX = rect.left + (rect.right - rect.left) / 2;
        rect.centerY = rect.top + (rect.bottom - rect.top) / 2;
        return rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // ACTION_MASK strips the pointer index so a secondary finger's release matches
        // ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                xTouchPosition = (int) event.getX();
                yTouchPosition = (int) event.getY();
                break;
            // Lifting any extra finger ends dragging until the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;

                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    float x = event.getX();
                    float y = event.getY();

                    float dx = x - xTouchPosition;
                    float dy = y - yTouchPosition;

                    // Moves of 2 px or less on both axes are ignored and the anchor stays put, so
                    // slow motion builds up until it crosses the threshold and is then applied in
                    // one step.
                    if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
                        setPosition(dx, dy);

                        xTouchPosition = (int) x;
                        yTouchPosition = (int) y;
                    }
                } else if (mode == ZOOM) {
                    if (spacing(event) > 10f) {
                        afterLenght = spacing(event);
                        float gapLenght = afterLenght - beforeLenght;
                        if (gapLenght != 0 && Math.abs(gapLenght) > 5f) {
                            if (gapLenght > 0) {
                                setScale(BIGGER);
                            } else {
                                setScale(SMALLER);
                            }
                            beforeLenght = afterLenght;
                        }
                    }

                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Release or cancel springs the image back inside the circle.
            case MotionEvent.ACTION_UP:
                scrollImageToEdge();
                mode = NONE;
                break;
        }

        // Consuming every event keeps the following MOVE and UP events coming to this view.
        return true;
    }

    /**
     * Turns the image 90° clockwise about the circle's centre, wrapping rotateDegree so it stays
     * in 0..270 for getImageRectF; ignored while a scroll animation runs.
     */
    public void rotate() {
        if (scroller.isFinished()) {

            int circleCenterX = circleX + width / 2;
            int circleCenterY = circleY + width / 2;

            rotateDegree += 90;
            if (rotateDegree >= 360) {
                rotateDegree = 0;
            }
            matrix.postRotate(90, circleCenterX, circleCenterY);
            setImageMatrix(matrix);
            resetPositon();
        }
    }

    /**
     * Runs scrollImageToEdge 500 ms later through handler, which posts to the thread that
     * constructed the view.
     */
    private void scrollImageInRect() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                scrollImageToEdge();
            }
        }, 500);
    }

    /**
     * Scales by 1.1 or 0.9 about the circle's centre, then schedules a spring-back. A zoom-in that
     * would reach maxZoomLevel is dropped: at scaleX 1.4, 1.4 × 1.1 = 1.54 ≥ 1.5, so the factor
     * stays 1. A zoom-out past the floor is clamped onto it: scaleX 0.95 with initScaleDegree 0.9
     * gives 0.855 ≤ 0.9, so the factor becomes 0.9 / 0.95 and the scale lands on 0.9.
     */
    public void setScale(int flag) {
        MatrixRectF rectF = getImageRectF();

        float scaleDegree = 1;
        if (flag == BIGGER) {
            scaleDegree += STEP;
            if (rectF.scaleX * scaleDegree >= maxZoomLevel
                    || rectF.scaleY * scaleDegree >= maxZoomLevel) {
                scaleDegree = 1;
            }
        } else if (flag == SMALLER) {
            scaleDegree -= STEP;
            if (rectF.scaleX * scaleDegree <= initScaleDegree
                    || rectF.scaleY * scaleDegree <= initScaleDegree) {
                scaleDegree = initScaleDegree / rectF.scaleX;
            }
        }

        matrix.postScale(scaleDegree, scaleDegree, circleX + 0 + width / 2,
                circleY + 0 + width / 2);
        setImageMatrix(matrix);
        scrollImageInRect();
    }

    /**
     * Post-translates in screen pixels, so the shift does not depend on the current scale or
     * rotation; the amount is also kept in the dx and dy fields.
     */
    public void setPosition(float x, float y) {
        dx = x;
        dy = y;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
        resetPositon();
    }


    /**
     * Draws the mask over the image, then advances any running scroll: the image moves by the gap
     * between the Scroller's current point and its own top-left, and postInvalidate asks for
     * another frame until computeScrollOffset reports the end.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (circle == null || rect == null) {
            initMask();
        }

        if (maskBitmap != null) {

            paint.setFilterBitmap(false);
            paint.setStyle(Paint.Style.STROKE);
            paint.setShader(null);
            canvas.drawBitmap(maskBitmap, 0, 0, paint);

            if (scroller.computeScrollOffset()) {
                int currentX = scroller.getCurrX();
                int currentY = scroller.getCurrY();
                MatrixRectF rect = getImageRectF();
                // Truncating to int can leave the image up to a pixel short of the Scroller's
                // point.
                int dx = (int) (currentX - rect.left);
                int dy = (int) (currentY - rect.top);
                setPosition(dx, dy);
                postInvalidate();
            }
        }
    }


    private void resetPositon() {
        int xTouchPosition = this.xTouchPosition;
        int yTouchPosition = this.yTouchPosition;
        Rect rect = new Rect();
        getDrawingRect(rect);
        float[] m = new float[9];
        matrix.getValues(m);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
