/*
 * Stores a rectangle as x, y, width and height in percent of some container. It converts this to a
 * percent Polygon or to pixel bounds inside a container, and tests whether a point in the same
 * percent units falls within it.
 */
package com.dradenia.syndeca.model;

import android.graphics.PointF;
import android.graphics.RectF;

import com.dradenia.syndeca.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RelativeRectangle implements Serializable {

	public RelativeRectangle() {

	}

	/**
	 * Copies left and top as x and y and derives width and height from the opposite edges; no
	 * percent conversion is done.
	 */
	public RelativeRectangle(RectF rect) {
		x = rect.left;
		y = rect.top;
		width = rect.right - rect.left;
		height = rect.bottom - rect.top;
	}

	public float x;
	public float y;
	public float width;
	public float height;

	/**
	 * Point order walks around the edge: top-left, top-right, bottom-right, bottom-left.
	 */
	public Polygon toPolygon() {
		List<PointF> points = new ArrayList<PointF>(4);

		points.add(new PointF(x, y));
		points.add(new PointF(x + width, y));
		points.add(new PointF(x + width, y + height));
		points.add(new PointF(x, y + height));

		return new Polygon(points, Polygon.CoordinateSystem.PERCENT);
	}

	/**
	 * Example: x=10, y=20, width=50, height=25 in a 200x400 container gives left 20, top 80, right
	 * 120, bottom 180; container.left and container.top are not added.
	 */
	public RectF toRectInside(RectF container) {
		Logger.d(this.getClass().getSimpleName(), "toRectInside("
				+ container.toString() + ")\n" + "x = " + x + "\ny= " + y
				+ "\nwidth = " + width + "\nheight = " + height);

		RectF insideRect = new RectF();
		insideRect.left = (x / 100) * container.width();
		insideRect.top = (y / 100) * container.height();

		insideRect.right = ((x + width) / 100) * container.width();
		insideRect.bottom = ((y + height) / 100) * container.height();

		Logger.d(this.getClass().getSimpleName(), "toRectInside inner = "
				+ insideRect.toString());
		return insideRect;
	}

	/**
	 * Edges count as inside, and the inputs must be in the same percent units as x and y.
	 */
	public boolean isTouched(float xinput, float yinput) {
		Logger.d(this.getClass().getSimpleName(), "isTouched(" + xinput + ", "
				+ yinput + ")");
		return xinput >= x && xinput <= x + width && yinput >= y
				&& yinput <= y + height;
	}

	@Override
	public String toString() {
		return "[" + x + ", " + y + ", " + width + ", " + height + "]";
	}
}
