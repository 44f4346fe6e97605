/*
 * Supplies a view pager with three fixed pages in the order main block, if block and work block.
 * All three fragments are created with the adapter and returned as they are by position. The
 * two-argument constructor puts the formula into one Bundle under the key "formula" and gives that
 * same Bundle to all three fragments. The one-argument constructor leaves the fragments without
 * arguments.
 */
package Fragments.Formulas;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import essentials.DB.DBRows.FormulaRow;

public class FormulaFragmentsCustomAdapter extends FragmentStatePagerAdapter {

    private IfBlockFragment _ifBlockFragment = new IfBlockFragment();
    private WorkBlockFragment _workBlockFragment = new WorkBlockFragment();
    private MainBlockFragment _mainBlockFragment = new MainBlockFragment();
    /**
     * The array is only read for its length, so the page count stays 3 while it lists three
     * fragments.
     */
    private Fragment[] fragments = new Fragment[]{_mainBlockFragment, _ifBlockFragment, _workBlockFragment};
    private Bundle _bundle;

    public FormulaFragmentsCustomAdapter(FragmentManager supportFragmentManager) {
        super(supportFragmentManager);
    }

    public FormulaFragmentsCustomAdapter(FragmentManager supportFragmentManager, FormulaRow formula) {
        super(supportFragmentManager);

        _bundle = new Bundle();
        _bundle.putParcelable("formula", formula);

        _mainBlockFragment.setArguments(_bundle);
        _ifBlockFragment.setArguments(_bundle);
        _workBlockFragment.setArguments(_bundle);
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return _mainBlockFragment;
            case 1:
                return _ifBlockFragment;
            case 2:
                return _workBlockFragment;
        }
        // Any position outside 0 to 2 gives no fragment.
        return null;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No page has a title.
        return null;
    }
}
