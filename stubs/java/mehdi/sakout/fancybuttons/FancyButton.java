// Stand-in for fancybuttons' FancyButton (mehdi.sakout.fancybuttons, not served): a text button
// whose text font can be set from a font resource.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;

public class FancyButton extends AppCompatButton {

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomTextFont(int fontResource) {
        setTypeface(ResourcesCompat.getFont(getContext(), fontResource));
    }
}
