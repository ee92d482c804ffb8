/*
 * Compares Util's helpers with platform results: point mapping against Matrix.mapPoints, and px
 * and dp to sp conversions at xhdpi.
 */
package com.jalbetix.shoebox.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The conversions that the crop and details screens rest on: corners and taps mapped through image
 * matrices, and sizes between px, dp and sp.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void matrixMapPointsMapsAsTheMatrixDoes() {
        Matrix m = new Matrix();
        m.setScale(2f, 0.5f);
        m.postRotate(90);
        m.postTranslate(10, 20);
        // Holds the two points (3,4) and (-7,1) in one array. The platform maps this array in
        // place, and Util maps a copy of it.
        float[] expected = { 3, 4, -7, 1 };
        float[] mapped = expected.clone();
        m.mapPoints(expected);
        Util.matrixMapPoints(m, mapped);
        assertArrayEquals(expected, mapped, 1e-4f);
    }

    @Test
    public void spIsPxOverTheScaledDensity() {
        // xhdpi gives a scaledDensity of 2, as asserted below. So 40 px is 20 sp, and 10 dp stays
        // 10 sp because dp and sp share that factor here.
        RuntimeEnvironment.setQualifiers("xhdpi");
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(2f, context.getResources().getDisplayMetrics().scaledDensity, 0f);
        assertEquals(20, Util.pxToSp(context, 40));
        assertEquals(10, Util.dpToSp(context, 10));
    }
}
