/*
 * Draws a view-wide mask colour everywhere except an ellipse, outlines that ellipse, and draws two
 * opposite arc segments just inside it. The ellipse bounds are fractions of the view width and
 * height. Animators set these bounds and the arc angles through the protected setters, looked up
 * by property name such as ellipseXMin, startAngle and lineSegmentAlpha, so renaming a setter
 * silently stops its animation. onDraw draws the mask first because that step fills ovalRect,
 * which the arc step then reads. A face-capture warning starts the arc sweep, and
 * applyEllipseParams animates the ellipse to new bounds.
 */
package aai.liveness;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;

import org.json.JSONException;
import org.json.JSONObject;

class Liveness3DMaskView extends View {
    private final Paint arcPaint;
    private final Paint strokePaint;

    private int swipeAngle;
    /**
     * Degrees; the second arc is drawn 180 degrees further on, giving a symmetric pair.
     */
    private int startAngle = -125;//开始角度
    private int lineAlpha = 255;
    private int maskColor;

    private boolean animating;

    /**
     * Fractions of the view size; a negative ellipseXMax disables the mask, the outline and the
     * arcs.
     */
    private float ellipseXMin;
    private float ellipseXMax;
    private float ellipseYMax;

    private RectF arcRect;
    private RectF ovalRect;
    private Path arcPath;
    private Path clipPath;
    /**
     * When null, applyEllipseParams uses 1200 ms and an AnticipateOvershootInterpolator.
     */
    private Long duration;
    private TimeInterpolator interpolator;

    public Liveness3DMaskView(Context context) {
        super(context);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        maskColor = Color.WHITE;
        int color = Color.parseColor("#5BC413");
        strokePaint.setColor(color);
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(color);

        this.ellipseXMin = 0.275F;
        this.ellipseXMax = 0.725F;
        this.ellipseYMax = 0.8F;

    }

    private String getDefaultEllipseJson() {
        return "{\"ellipseXMin\":0.275,\"ellipseXMax\":0.725,\"ellipseYMax\":0.8}";
    }

    private void drawArcs(Canvas canvas) {
        // When ellipseXMax is positive, drawEllipseMask has already filled ovalRect during the
        // same onDraw, so ovalRect is non-null here.
        if (this.ellipseXMax <= 0.0F) return;
        arcPaint.setStrokeWidth(strokePaint.getStrokeWidth());
        arcPaint.setAlpha(this.lineAlpha);
        if (arcPath == null) {
            arcPath = new Path();
        }
        arcPath.reset();
        if (arcRect == null) {
            arcRect = new RectF();
        }
        // Example: a view 1000 px wide gives a margin of 30, so the arcs sit 30 px inside the oval
        // on every side.
        float margin = getMeasuredWidth() * 0.03F;
        arcRect.left = ovalRect.left + margin;
        arcRect.right = ovalRect.right - margin;
        arcRect.top = ovalRect.top + margin;
        arcRect.bottom = ovalRect.bottom - margin;
        arcPath.addArc(arcRect, startAngle, swipeAngle);
        arcPath.addArc(arcRect, startAngle + 180, swipeAngle);
        canvas.drawPath(arcPath, arcPaint);
    }

    private void drawEllipseMask(Canvas canvas) {
        int viewWidth = this.getMeasuredWidth();
        int viewHeight = this.getMeasuredHeight();
        // Example: a width of 1000 px gives a stroke of 13 px, which drawArcs copies.
        this.strokePaint.setStrokeWidth((float) viewWidth * 0.013F);
        if (this.ellipseXMax > 0.0F) {
            if (this.ovalRect == null) {
                this.ovalRect = new RectF();
            }
            // Example: a 1000x2000 view with the defaults gives left 275, right 725, top 400 and
            // bottom 1600. The oval is vertically centred because top uses 1 - ellipseYMax.
            this.ovalRect.left = (float) viewWidth * this.ellipseXMin;
            this.ovalRect.right = (float) viewWidth * this.ellipseXMax;
            this.ovalRect.top = (float) viewHeight * (1.0F - this.ellipseYMax);
            this.ovalRect.bottom = (float) viewHeight * this.ellipseYMax;
            if (this.clipPath == null) {
                this.clipPath = new Path();
            }
            this.clipPath.reset();
            this.clipPath.addOval(this.ovalRect, Path.Direction.CCW);
            canvas.save();
            // DIFFERENCE clipping paints the mask colour only outside the oval and leaves the oval
            // area untouched.
            canvas.clipPath(this.clipPath, Region.Op.DIFFERENCE);
            canvas.drawColor(this.maskColor);
            canvas.restore();
            // Insetting by half the stroke keeps the whole outline inside the cut-out edge.
            // Example: a 13 px stroke is inset by 6.5 px.
            float stroke = this.strokePaint.getStrokeWidth() / 2.0F;
            this.ovalRect.left = this.ovalRect.left + stroke;
            this.ovalRect.right = (float) viewWidth * this.ellipseXMax - stroke;
            this.ovalRect.top = (float) viewHeight * (1.0F - this.ellipseYMax) + stroke;
            this.ovalRect.bottom = (float) viewHeight * this.ellipseYMax - stroke;
            canvas.drawOval(this.ovalRect, this.strokePaint);
        }

    }

    private void startAnimation() {
        // Triggers are ignored while a sweep runs; the flag is cleared in onAnimationEnd.
        if (this.animating) return;
        this.animating = true;
        // The start angle advances 180 degrees from its current value, so it accumulates across
        // runs, e.g. -125, then 55, then 235.
        ObjectAnimator startAngleAnimator = ObjectAnimator.ofInt(this, "startAngle", new int[]{this.startAngle, this.startAngle + 180});
        ObjectAnimator swipeAngleAnimator = ObjectAnimator.ofInt(this, "swipeAngle", new int[]{0, 150});
        // Every sweep ends at alpha 0. So only the first run, which starts at 255, uses 255,200,0,
        // and later runs use 150,255,0.
        ObjectAnimator lineAlphaAnimator = this.lineAlpha == 0 ? ObjectAnimator.ofInt(this, "lineSegmentAlpha", new int[]{150, 255, 0}) : ObjectAnimator.ofInt(this, "lineSegmentAlpha", new int[]{255, 200, 0});
        AnimatorSet set = new AnimatorSet();
        // This fixed 1500 ms is independent of setAnimationParams, which affects only the ellipse
        // animation.
        set.setDuration(1500L);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animating = false;
            }
        });
        set.playTogether(startAngleAnimator, swipeAngleAnimator, lineAlphaAnimator);
        set.start();
    }

    void setMaskColor(int color) {
        this.maskColor = color;
        // postInvalidate may be called from a non-UI thread.
        this.postInvalidate();
    }

    void onWarning(Detector.WarnCode warnCode) {
        if (warnCode == Detector.WarnCode.FACECAPTURE) {
            this.startAnimation();
        }
    }

    void setAnimationParams(TimeInterpolator interpolator, Long duration) {
        this.interpolator = interpolator;
        this.duration = duration;
    }

    void applyEllipseParams(String paramStr) {
        if (paramStr == null) {
            // Null hides the ellipse and arcs by making the fractions negative.
            this.ellipseXMax = this.ellipseYMax = this.ellipseXMin = -1F;
        } else {
            try {
                JSONObject param = new JSONObject(paramStr);
                // A missing or non-numeric key throws JSONException, which leaves every field
                // unchanged.
                float newEllipseXMax = (float) param.getDouble("ellipseXMax");
                float newEllipseXMin = (float) param.getDouble("ellipseXMin");
                float newEllipseYMax = (float) param.getDouble("ellipseYMax");
                // Only the ellipseXMin change decides whether anything animates. Example: 0.275 to
                // 0.29 differs by 0.015, so the xMax and yMax changes are dropped too.
                if ((double) Math.abs(newEllipseXMin - this.ellipseXMin) > 0.03D) {
                    ObjectAnimator xMin = ObjectAnimator.ofFloat(this, "ellipseXMin", new float[]{this.ellipseXMin, newEllipseXMin});
                    // Only the xMax setter calls postInvalidate, so these frames redraw through
                    // this animator.
                    ObjectAnimator xMax = ObjectAnimator.ofFloat(this, "ellipseXMax", new float[]{this.ellipseXMax, newEllipseXMax});
                    ObjectAnimator yMax = ObjectAnimator.ofFloat(this, "ellipseYMax", new float[]{this.ellipseYMax, newEllipseYMax});
                    AnimatorSet set = new AnimatorSet();
                    set.setDuration(this.duration == null ? 1200L : this.duration);
                    set.setInterpolator(this.interpolator == null ? new AnticipateOvershootInterpolator() : this.interpolator);
                    set.playTogether(xMin, xMax, yMax);
                    set.start();
                }
            } catch (JSONException e) {
                // malformed parameters are ignored
            }
        }
    }

    void resetEllipse() {
        // Still subject to the 0.03 threshold in applyEllipseParams, so a nearly default ellipse
        // is left as it is.
        this.applyEllipseParams(this.getDefaultEllipseJson());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: drawArcs uses the ovalRect computed here.
        this.drawEllipseMask(canvas);
        this.drawArcs(canvas);
    }

    /**
     * This is the only ellipse setter that requests a redraw.
     */
    protected void setEllipseXMax(float ellipseXMax) {
        this.ellipseXMax = ellipseXMax;
        this.postInvalidate();
    }

    /**
     * No redraw here; the ellipseXMax animator that runs alongside triggers it.
     */
    protected void setEllipseXMin(float ellipseXMin) {
        this.ellipseXMin = ellipseXMin;
    }

    protected void setEllipseYMax(float ellipseYMax) {
        this.ellipseYMax = ellipseYMax;
    }

    /**
     * No redraw here; the startAngle animator in the same set posts it.
     */
    protected void setLineSegmentAlpha(int alpha) {
        this.lineAlpha = alpha;
    }

    protected void setOvalColor(int color) {
        this.strokePaint.setColor(color);
        this.arcPaint.setColor(color);
        this.postInvalidate();
    }

    protected void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
        this.postInvalidate();
    }

    /**
     * Like setLineSegmentAlpha, this relies on setStartAngle for the redraw.
     */
    protected void setSwipeAngle(int swipeAngle) {
        this.swipeAngle = swipeAngle;
    }
}
