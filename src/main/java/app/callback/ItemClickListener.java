/*
 * Reports a click as the clicked View plus an int position.
 */
package app.callback;

import android.view.View;

public interface ItemClickListener {
    void onItemClick (View v, int position);
}
