/*
 * Segment from (x1, y1) to (x2, y2), passed to the constructor in that order; there are no
 * setters, so the points stay as built.
 */
package app.visualizer;

public class Line {
    private int x1;
    private int x2;
    private int y1;
    private int y2;

    public Line(final int x1, final int y1, final int x2, final int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public int getX1() {
        return this.x1;
    }

    public int getX2() {
        return this.x2;
    }

    public int getY1() {
        return this.y1;
    }

    public int getY2() {
        return this.y2;
    }
}
