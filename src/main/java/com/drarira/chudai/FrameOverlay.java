/*
 * Draws the scan frame on every onDraw from the view's current size, keeping no state besides its
 * two paints.
 */
package com.drarira.chudai;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * 取景框：压暗居中方框四周的区域，并描出方框。
 */
final class FrameOverlay extends View {

    private final Paint dim = new Paint();
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);

    FrameOverlay(Context context) {
        super(context);
        dim.setColor(0x99000000);
        edge.setColor(0xFF2F6FE0);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // The square takes 70% of the shorter side.
        float side = Math.min(w, h) * 0.7f, l = (w - side) / 2, t = (h - side) / 2, r = l + side, b = t + side;
        // Four bands above, below, left and right of the square that do not overlap, so no area is
        // darkened twice.
        c.drawRect(0, 0, w, t, dim);
        c.drawRect(0, b, w, h, dim);
        c.drawRect(0, t, l, b, dim);
        c.drawRect(r, t, w, b, dim);
        c.drawRect(l, t, r, b, edge);
    }
}
