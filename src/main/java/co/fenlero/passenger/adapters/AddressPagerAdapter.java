/*
 * Supplies a fixed two-page pager with a locations tab followed by a favourites tab.
 */
package co.fenlero.passenger.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import co.fenlero.passenger.ui.fragments.TabFavourites;
import co.fenlero.passenger.ui.fragments.TabLocations;

public class AddressPagerAdapter extends FragmentPagerAdapter {

    public AddressPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gets a new TabLocations; every other position, which with a count of 2 means
        // position 1, gets a TabFavourites.
        return position == 0 ? new TabLocations() : new TabFavourites();
    }

    @Override
    public int getCount() {
        return 2;
    }

}
