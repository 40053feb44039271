// Stand-in for the Fotoapparat camera library (io.fotoapparat), which the registry does not serve.
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view for tap-to-focus, placed in layouts. The stand-in draws nothing into it.
 */
public class FocusView extends View {
    public FocusView(Context context) {
        super(context);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
