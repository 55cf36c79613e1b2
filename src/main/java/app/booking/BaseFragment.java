/*
 * Fragment subclass that declares a loadArguments hook taking an argument Bundle.
 */
package app.booking;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    public void loadArguments(Bundle args) {
        throw null;
    }

}
