// Stand-in for the RotateCircleImageView view library, which no registry here serves: an image
// view that keeps the border colours it is given and draws them as a ring round the image.
package com.vincan.rotatecircleimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateCircleImageView extends ImageView {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] borderColors = new int[0];

    public RotateCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(8f);
    }

    public void setBorderColors(int[] colors) {
        borderColors = colors.clone();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f - borderPaint.getStrokeWidth();
        for (int i = 0; i < borderColors.length; i++) {
            borderPaint.setColor(borderColors[i]);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - i * borderPaint.getStrokeWidth(), borderPaint);
        }
    }
}
