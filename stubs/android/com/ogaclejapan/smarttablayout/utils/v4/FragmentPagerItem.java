// Stand-in for SmartTabLayout's FragmentPagerItem (not served here): a page's title and fragment
// class; the fragment finds its position in its arguments.
package com.ogaclejapan.smarttablayout.utils.v4;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class FragmentPagerItem {
    private static final String KEY_POSITION = "FragmentPagerItem:Position";
    final CharSequence title;
    final Class<? extends Fragment> fragmentClass;

    private FragmentPagerItem(CharSequence title, Class<? extends Fragment> fragmentClass) {
        this.title = title;
        this.fragmentClass = fragmentClass;
    }

    public static FragmentPagerItem of(CharSequence title, Class<? extends Fragment> fragmentClass) {
        return new FragmentPagerItem(title, fragmentClass);
    }

    public static int getPosition(Bundle arguments) {
        return arguments.getInt(KEY_POSITION);
    }

    static Bundle arguments(int position) {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_POSITION, position);
        return arguments;
    }
}
