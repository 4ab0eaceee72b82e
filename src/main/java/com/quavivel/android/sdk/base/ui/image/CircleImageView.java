/*
 * An ImageView that clips its image to the largest circle centred in the view and can stroke a
 * border ring inside that circle. The border setters update the stroke paint and request a redraw.
 */
package com.quavivel.android.sdk.base.ui.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class CircleImageView extends ImageView {
    private float borderWidth = 0F;

    private int borderColor = 0;
    private final Paint fillPaint = new Paint(1);
    private final Paint borderPaint = new Paint(1);
    private final Path clipPath;

    public CircleImageView(@NonNull Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    public float getBorderWidth() {
        return this.borderWidth;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // The radius is half the smaller side: a 200x100 view gives radius 50, centred at
            // (100, 50).
            float radius = Math.max(0.0F,
                    (float) Math.min(this.getWidth(), this.getHeight()) / 2.0F);
            float centerX = (float) this.getWidth() / 2.0F;
            float centerY = (float) this.getHeight() / 2.0F;

            // The path is reused across draws, so reset clears the previous circle before the new
            // one is added.
            clipPath.reset();
            clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);

            super.onDraw(canvas);


            if (this.borderWidth > 0.0F && this.borderColor != 0) {
                // A stroke is centred on its path, so pulling the radius in by half the width
                // keeps the ring inside the clip. For width 4, the ring is drawn at radius 48 and
                // covers 46 to 50.
                canvas.drawCircle(centerX, centerY, radius - this.borderWidth / 2.0F, this.borderPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setBorderColor(int color) {
        this.borderColor = color;
        this.borderPaint.setColor(color);
        this.invalidate();
    }

    public void setBorderWidth(float width) {
        this.borderWidth = width;
        this.borderPaint.setStrokeWidth(width);
        this.invalidate();
    }

    public CircleImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        clipPath = new Path();
        // Forces software rendering for this view, including the path clip used in onDraw.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
