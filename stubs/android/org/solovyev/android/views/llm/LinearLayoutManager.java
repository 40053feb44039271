// Stand-in for org.solovyev's wrap-content LinearLayoutManager: the served one extends the old
// support library's class, not androidx's. androidx's LinearLayoutManager measures its children
// when the RecyclerView wraps its content, which is the work this class was for.
package org.solovyev.android.views.llm;

import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {
    public LinearLayoutManager(RecyclerView view, int orientation, boolean reverseLayout) {
        super(view.getContext(), orientation, reverseLayout);
    }
}
