// Stand-in for androidx.viewbinding (served only by Google's repository, not reachable here):
// the one interface that the hand-written bindings in com.peltalix.www.databinding implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
