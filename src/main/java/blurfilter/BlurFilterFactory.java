/*
 * Maps the filter type chosen in BlurData to a newly built effect filter; nothing is cached, so
 * every call returns a fresh instance.
 */
package blurfilter;

import com.galdafen.cropvideos.blur.data.BlurData;
import com.galdafen.cropvideos.blur.data.FilterType;

import app.filter.GaussianBlurFilter;
import app.filter.GlFilter;
import app.gl.filter.CircleFilter;
import app.gl.filter.HexagonFilter;
import app.gl.filter.PixelateFilter;
import app.gl.filter.VoronoiFilter;

public abstract class BlurFilterFactory {
    public static GlFilter createFilter(BlurData data){
        if(data.getSelectedFilterType() == FilterType.PIXELATE){
            return new PixelateFilter();
        } else if(data.getSelectedFilterType() == FilterType.GAUSSIAN){
            return  new GaussianBlurFilter(9);
        } else if(data.getSelectedFilterType() == FilterType.HEXAGONAL){
            return  new HexagonFilter();
        } else if(data.getSelectedFilterType() == FilterType.POINTILLISE){
            return  new CircleFilter();
        } else if(data.getSelectedFilterType() == FilterType.CRYSTALLIZE){
            return  new VoronoiFilter();
        }
        // Any other type, including a null one, ends here, so callers must check for null before
        // building a pipeline around the result.
        return  null;
    }
}
