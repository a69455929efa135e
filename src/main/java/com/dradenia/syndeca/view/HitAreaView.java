/*
 * Draws a filled polygon for each ElementModel's hit area and reports which element a touch falls
 * inside. Polygons in PERCENT coordinates are scaled by convertToAbsolute against drawSize when it
 * is set, or else against the view's own size, so drawing and hit testing use the same mapping.
 * Fills are fully transparent unless IS_DEBUG is true. hitTest turns each polygon into vertex
 * arrays and ray-casts in isPointInPoly, returning the first element in list order that contains
 * the touch point.
 */
package com.dradenia.syndeca.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent view that tracks the areas that can be tapped by the consumer (in classes that use this view).
 */
public class HitAreaView extends View {

    /**
     * When true, hit areas are painted opaque so they can be seen; changing it does not redraw the
     * view by itself.
     */
    public boolean IS_DEBUG = false;
    private List<ElementModel> elements = new ArrayList<ElementModel>();

    private Rect drawSize;

    public HitAreaView(Context context) {
        this(context, null);
    }

    public HitAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public HitAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Keeps the caller's list object rather than a copy, so later changes to that list show on the
     * next draw or hitTest; a null list makes both throw.
     */
    public void setElements(List<ElementModel> elements) {
        this.elements = elements;

        invalidate();
    }

    public List<ElementModel> getElements() {
        return this.elements;
    }

    /**
     * Unlike setElements this does not invalidate, so the new size is used only from the next draw
     * or hitTest.
     */
    public void setDrawSize(Rect value) {
        drawSize = value;
        Log.d("HitAreaView", "Draw size:" + drawSize);
    }

    public Rect getDrawSize() {
        return drawSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint wallpaint = new Paint();
        wallpaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < elements.size(); i++){
            // Alpha is 0 unless debugging; red rises with the index so that neighbouring areas
            // differ, e.g. element 2 of 4 gets red (int)(0.5 * 255) = 127.
            int color = Color.argb(IS_DEBUG ? 255 : 0,
                    (int)((float)i/(float)elements.size() * 255.0f), 255, 255);
            wallpaint.setColor(color);
            Polygon p = elements.get(i).hitAreaPolygon;
            Path calculatedPath = getPolygonPath(p);

            if (calculatedPath != null){
                canvas.drawPath(calculatedPath, wallpaint);
            }
        }
    }

    /**
     * Coordinates are percentages: with a 400x200 size, (25, 50) maps to (100, 100). Without
     * drawSize the view's laid-out size is used, which is 0 before layout, so every point
     * collapses to the origin.
     */
    protected PointF convertToAbsolute(PointF relativePoint){
        int width = 0;
        int height = 0;

        if (this.drawSize != null){
            width = drawSize.width();
            height = drawSize.height();
        }
        else
        {
            width = this.getWidth();
            height = this.getHeight();
        }

        return new PointF((relativePoint.x/100.0f) * width,
                (relativePoint.y/100.0f) * height);
    }

    /**
     * Returns null for a missing or empty polygon, and onDraw skips it. The path starts at the
     * first point, draws lines through every point (the first one again as a zero-length segment),
     * then closes back to the first.
     */
    protected Path getPolygonPath(Polygon p){
        Path retVal = null;
        if (p != null && p.points != null && !p.points.isEmpty()){
            retVal = new Path();
            retVal.reset();

            PointF ref = p.points.get(0);

            if (p.coordinateSystem == Polygon.CoordinateSystem.PERCENT){
                ref = convertToAbsolute(ref);
            }

            retVal.moveTo(ref.x,ref.y);
            for (PointF point : p.points) {
                if (p.coordinateSystem == Polygon.CoordinateSystem.PERCENT){
                    point = convertToAbsolute(point);
                }
                retVal.lineTo(point.x, point.y);
            }
            retVal.lineTo(ref.x,ref.y); //Close the loop.
        }

        return retVal;
    }

    public ElementModel hitTest(MotionEvent motionEvent) {
        for (ElementModel e : elements){
            final Polygon p = e.hitAreaPolygon;
            if (p != null && p.points != null){
                // A polygon with an empty point list gives empty arrays, and isPointInPoly then
                // reports no hit.
                final int numSides = p.points.size();
                final float mx = motionEvent.getX();
                final float my = motionEvent.getY();
                float[] vertx = new float[numSides];
                float[] verty = new float[numSides];

                for (int i = 0; i < numSides; i++){
                    PointF ref = p.points.get(i);
                    if (p.coordinateSystem == Polygon.CoordinateSystem.PERCENT){
                        ref = convertToAbsolute(ref);
                    }
                    vertx[i] = ref.x;
                    verty[i] = ref.y;
                }
                boolean hit = isPointInPoly(numSides, vertx, verty, mx, my);

                if (hit){
                    Log.d(this.getClass().getSimpleName(), "Hit element: " + e.toString() + "at " + motionEvent.toString());
                    return e;
                }
            }
        }
        Log.d(this.getClass().getSimpleName(), "Did not hit any elements at " + motionEvent.toString());

        return null;
    }

    //Ray casting: toggles for every polygon edge crossed by a horizontal ray from the point.
    boolean isPointInPoly(int sides, float[] x, float[] y,
                                 float pointx, float pointy){

        int i, j;
        boolean hit = false;
        // j trails i by one and starts at the last vertex, so each pass tests the edge from vertex
        // j to vertex i, including the closing edge.
        for (i = 0, j = sides - 1; i < sides; j = i++) {
            // The first test keeps only edges that straddle the point's y, which also excludes
            // horizontal edges and their division by zero; the second checks whether the edge
            // crosses that y to the right of the point. An odd number of crossings means inside.
            if ( ((y[i]>pointy)!=(y[j]>pointy)) &&
                    (pointx<(x[j]-x[i])*(pointy-y[i])/(y[j]-y[i]) + x[i]) ) {
                hit = !hit;
            }
        }
        return hit;
    }
}
