/*
 * A drawable target that also exposes the view it draws into.
 */
package target;

import android.view.View;

public interface ViewTarget extends DrawableTarget {
    View getView();
}
