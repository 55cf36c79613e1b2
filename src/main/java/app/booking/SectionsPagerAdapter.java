package app.booking;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves fragments and titles by index. addFragment adds both together, so each title stays at its
 * fragment's index.
 */
public class SectionsPagerAdapter extends e.l.a.o_2 {
    public final List<Fragment> fragments = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();

    public SectionsPagerAdapter(e.l.a.i_2 fm, Context context) {
        super(fm);
    }

    @Override
    public Fragment e(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int a() {
        return this.fragments.size();
    }

    public void addFragment(Fragment f, String title) {
        this.fragments.add(f);
        this.titles.add(title);
    }

    @Override
    public CharSequence c(int position) {
        return this.titles.get(position);
    }
}
