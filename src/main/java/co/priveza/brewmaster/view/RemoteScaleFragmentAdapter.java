/*
 * Feeds a pager one RemoteScaleFragment per brewer name, and uses the same name as the page title,
 * so each tab label matches the layout its fragment inflates.
 */
package co.priveza.brewmaster.view;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class RemoteScaleFragmentAdapter extends FragmentPagerAdapter {

    protected static final String[] CONTENT = ("brewmaster".equals("brewmaster_jp") ? new String[]{"Chemex", "Clever", "Espresso"} : new String[]{"V60", "Chemex", "Clever","Espresso"});
    private int mCount = CONTENT.length;

    public RemoteScaleFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public RemoteScaleFragment getItem(int position) {
        // Each call builds a new fragment; because mCount equals the list length, the modulo
        // leaves every in-range position unchanged.
        return RemoteScaleFragment.newInstance(CONTENT[position % CONTENT.length]);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return CONTENT[position % CONTENT.length];
    }


}
