/*
 * Holds a crop quadrilateral as four mutable PointF corners. The crop view uses them normalized to
 * [0,1]; scale turns them into bitmap pixels and transformMatrix into view pixels. The flat array
 * form orders the corners top-left, top-right, bottom-left, bottom-right, while iteration goes
 * around the perimeter, swapping the last two.
 */
package com.jalbetix.shoebox.scanning;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.jalbetix.shoebox.utils.Util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Represents a quadrilateral area for cropping.
 */
public class Quadrangle implements Iterable<PointF> {

    public PointF topLeft;
    public PointF topRight;
    public PointF bottomLeft;
    public PointF bottomRight;

    public Quadrangle() {
        topLeft = new PointF();
        topRight = new PointF();
        bottomLeft = new PointF();
        bottomRight = new PointF();
    }

    public Quadrangle(float[] points) {
        this();
        setPoints(points);
    }

    /**
     * Needs at least eight values, x then y for each corner. A shorter array throws
     * ArrayIndexOutOfBoundsException after the earlier corners are already updated.
     */
    public void setPoints(float[] points) {
        topLeft.x = points[0];
        topLeft.y = points[1];
        topRight.x = points[2];
        topRight.y = points[3];
        bottomLeft.x = points[4];
        bottomLeft.y = points[5];
        bottomRight.x = points[6];
        bottomRight.y = points[7];
    }

    public float[] points() {
        float[] points = {
                topLeft.x, topLeft.y,
                topRight.x, topRight.y,
                bottomLeft.x, bottomLeft.y,
                bottomRight.x, bottomRight.y
        };
        return points;
    }

    /**
     * Returns a new Quadrangle with each coordinate truncated to a whole number, for example 0.5 *
     * 1001 = 500.5 becomes 500.
     */
    public Quadrangle scale(float widthScale, float heightScale) {
        Quadrangle newQ = new Quadrangle();
        newQ.topLeft.x = (int) (topLeft.x * widthScale);
        newQ.topLeft.y = (int) (topLeft.y * heightScale);
        newQ.topRight.x = (int) (topRight.x * widthScale);
        newQ.topRight.y = (int) (topRight.y * heightScale);
        newQ.bottomLeft.x = (int) (bottomLeft.x * widthScale);
        newQ.bottomLeft.y = (int) (bottomLeft.y * heightScale);
        newQ.bottomRight.x = (int) (bottomRight.x * widthScale);
        newQ.bottomRight.y = (int) (bottomRight.y * heightScale);
        return newQ;
    }

    /**
     * Maps a fresh copy of the coordinates, leaving this instance unchanged.
     */
    public Quadrangle transformMatrix(Matrix m) {
        float[] points = points();
        Util.matrixMapPoints(m, points);

        return new Quadrangle(points);
    }

    @Override
    public String toString() {
        return "Quadrangle: [" + topLeft.x + " " + topLeft.y + "][" + topRight.x + " " + topRight.y + "][" + bottomLeft.x + " " + bottomLeft.y + "][" + bottomRight.x + " " + bottomRight.y + "]";
    }

    @Override
    public Iterator<PointF> iterator() {
        // The list holds the corner objects themselves, so a caller can move a corner through the
        // PointF it iterates.
        LinkedList<PointF> ll = new LinkedList<>();
        ll.add(topLeft);
        ll.add(topRight);
        ll.add(bottomRight);
        ll.add(bottomLeft);
        return ll.iterator();
    }
}
