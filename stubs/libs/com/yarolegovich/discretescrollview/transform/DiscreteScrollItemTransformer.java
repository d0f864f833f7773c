// Stand-in for DiscreteScrollView's item transformer type (no registry serves the library):
// changes an item by its position, 0 at the centre of the list, -1 / 1 one item width to the side.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
