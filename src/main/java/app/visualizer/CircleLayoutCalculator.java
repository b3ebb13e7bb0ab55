/*
 * Computes geometry and colors for a ring of spokes. The constructor caches cosine and sine for
 * evenly spaced angles. createSpokes turns these into Line segments between two radii, and
 * interpolateColors builds a linear RGB gradient.
 */
package app.visualizer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class CircleLayoutCalculator {
    private double[] cosTable;
    private double[] sinTable;

    public CircleLayoutCalculator(final int nSpokes) {
        this.cosTable = new double[nSpokes];
        this.sinTable = new double[nSpokes];
        // A full turn is split evenly; with 4 spokes the angles are 0, π/2, π and 3π/2.
        final double stepAngle = 6.283185307179586 / nSpokes;
        for (int i = 0; i < nSpokes; ++i) {
            final double delta = i * stepAngle;
            this.cosTable[i] = Math.cos(delta);
            this.sinTable[i] = Math.sin(delta);
        }
    }

    public int[] interpolateColors(final int c1, final int c2, final int steps, final int alpha) {
        final int[] colors = new int[steps];
        final int r1 = Color.red(c1);
        final int g1 = Color.green(c1);
        final int b1 = Color.blue(c1);
        final int r2 = Color.red(c2);
        final int g2 = Color.green(c2);
        final int b2 = Color.blue(c2);
        // This is the change per step in each channel; with steps of at least 2, the first and
        // last entries are c1 and c2. Example: red from 0 to 255 over 3 steps gives a delta of
        // 127.5 and values 0, 127, 255, because the int cast truncates.
        final double delta_r = (r2 - r1) / (double) (steps - 1);
        final double delta_g = (g2 - g1) / (double) (steps - 1);
        final double delta_b = (b2 - b1) / (double) (steps - 1);
        for (int i = 0; i < steps; ++i) {
            colors[i] = Color.argb(alpha, (int) (r1 + i * delta_r), (int) (g1 + i * delta_g), (int) (b1 + i * delta_b));
        }
        return colors;
    }

    public List createSpokes(final int height, final int centerSize, final int radius, final int nSpokes, final int width) {
        final List spokes = new ArrayList(nSpokes);
        final double centerX = height / 2.0;
        final double centerY = width / 2.0;
        final double xSize = (height - centerSize) / 2.0;
        final double radiusX = radius / 2.0;
        // Each spoke runs from the outer ring inward to the inner radius
        for (int i = 0; i < nSpokes; ++i) {
            final double cosValue = this.cosTable[i];
            final double sinValue = this.sinTable[i];
            // nSpokes must not exceed the count given to the constructor. Example: height and
            // width 200, centerSize 40 and radius 60 give Line(20, 100, 70, 100) for spoke 0.
            spokes.add(new Line((int) (centerY - xSize * cosValue), (int) (centerX + xSize * sinValue), (int) (centerY - radiusX * cosValue), (int) (centerX + radiusX * sinValue)));
        }
        return spokes;
    }
}
