package com.vellelio.scrapital;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The advanced (auction) sale: step one, PasoUnoFragment, and step two, PublishStepFragment, as
 * the two pages of a view pager. Step two reads step one's fields through AppState's main view.
 */
public class VentaIndAvanzadaFragment extends Fragment {

    public VentaIndAvanzadaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_venta_ind_avanzada, container, false);

        TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.container);
        viewPager.setAdapter(new PasosPagerAdapter(getChildFragmentManager()));
        tabs.setupWithViewPager(viewPager);

        return view;
    }

    class PasosPagerAdapter extends FragmentPagerAdapter {

        public PasosPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // With two pages the pager keeps both alive, so step one's view stays readable from
            // step two.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new PasoUnoFragment() : new PublishStepFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.txt_paso_uno : R.string.txt_paso_dos);
        }
    }
}
