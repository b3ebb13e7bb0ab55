/*
 * Wraps the span from start to end as one FrameRange with the given factor. It stores (end −
 * start) / factor in a static field, which getCurrentTime returns until the next call.
 */
package app.gl.util;

import java.util.ArrayList;

public abstract class TimeSlicer
{
    private static long currentTime;

    public static ArrayList<model.FrameRange> createSegments(final model.Track track, final long n, final long n2, final float n3) {
        final ArrayList<model.FrameRange> list = new ArrayList<model.FrameRange>();
        currentTime = 0L;
        list.add(new model.FrameRange(n, n2, n3, n));
        currentTime = (long)((n2 - n) / n3);
        return list;
    }

    public static long getCurrentTime() {
        return currentTime;
    }
}
