/*
 * Custom view that draws a filled, mostly opaque green right triangle in its top-left corner and
 * paints an icon drawable over the triangle's corner. Each leg is two fifths of the view's width.
 * The path, paint and icon are rebuilt on every onDraw call and depend only on the current width.
 */
package com.cylanix.tookbook.library.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cylanix.tookbook.library.R;

public class TriangleShapeView extends View {

    public TriangleShapeView(Context context) {
        super(context);
    }

    public TriangleShapeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TriangleShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: a view 250 pixels wide gives legs of 100 pixels; the cast drops any fraction.
        int size = (int) (getWidth()/2.5);

        // start in the top left corner
        int startX = 0;
        int startY = 0;

        Path path = new Path();
        path.moveTo(startX, startY); // top left
        path.lineTo(startX + size, startY); // top left -> top right
        path.lineTo(startX, startY + size); // top right -> bottom left
        path.lineTo(startX, startY); // bottom left -> back to top left
        path.close();

        Paint paint = new Paint();
        paint.setColor(Color.argb(229,117,212,101));

        canvas.drawPath(path, paint);

        Drawable icon = getResources().getDrawable(R.drawable.icon_freebook_library);
        // With size 100 the icon spans from 5,5 to 50,50.
        icon.setBounds(5, 5, size / 2, size / 2);             //left, top, right, bottom
        icon.draw(canvas);
    }
}
