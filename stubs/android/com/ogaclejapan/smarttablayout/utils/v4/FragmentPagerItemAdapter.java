// Stand-in for SmartTabLayout's FragmentPagerItemAdapter (not served here): makes each page's
// fragment with its position in its arguments.
package com.ogaclejapan.smarttablayout.utils.v4;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FragmentPagerItemAdapter extends FragmentPagerAdapter {
    private final FragmentPagerItems pages;

    public FragmentPagerItemAdapter(FragmentManager fragmentManager, FragmentPagerItems pages) {
        super(fragmentManager);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        // Keeps no created fragment, so the library adapter's getPage lookup has no counterpart
        // here.
        return Fragment.instantiate(pages.context, pages.get(position).fragmentClass.getName(),
                FragmentPagerItem.arguments(position));
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).title;
    }
}
