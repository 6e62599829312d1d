/*
 * Shows a history screen with two swipeable tabs, recent purchases and recent sales, each built as
 * its own fragment by HistorialPagerAdapter through the child fragment manager. The context, tabs
 * and pager are held in static fields. The adapter's titles and the posted tab setup therefore
 * read whatever the most recently created instance stored.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelio.scrapital.state.AppState;

public class HistorialFragment extends Fragment{
    AppState appController;
    public HistorialFragment(){
        appController= AppState.getInstance();

    }
    static Context context=null;

    private static TabLayout tabs=null;
    private static ViewPager viewPager=null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This first view is returned only if the inflation below throws; otherwise it is replaced
        // by the history layout.
        View view = inflater.inflate(R.layout.activity_vpager, container, false);
        context = getActivity();

        try {

            view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.activity_vpager_historial, null);

            TextView banner_title = (TextView) view.findViewById(R.id.tvBanner);
            banner_title.setText(getResources().getString(R.string.txt_titulo_historial));

            // Get the ViewPager and set it's PagerAdapter so that it can display items
            tabs = (TabLayout) view.findViewById(R.id.tabs);
            viewPager = (ViewPager) view.findViewById(R.id.container);
            HistorialPagerAdapter adapter=new HistorialPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(adapter);
            // With exactly two pages, a limit of 2 keeps both tab fragments alive, so switching
            // tabs does not re-create them or repeat their loads.
            viewPager.setOffscreenPageLimit(2);

            // Posted to the tab layout's queue, so the tabs are linked to the pager after
            // onCreateView has returned.
            tabs.post(new Runnable() {
                @Override
                public void run() {
                    tabs.setupWithViewPager(viewPager);
                }
            });



        }catch (Exception e){
            Log.e("HistorialFragment","onCreateView:error "+e.getMessage());
        }

        return view;
    }


    class HistorialPagerAdapter extends FragmentPagerAdapter {

        public HistorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 produce a fragment; getCount of 2 keeps the pager from asking
            // for any other position.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new HistComprasFragment();
                    break;
                case 1:
                    fragment = new HistorialVentasFragment();
                    break;
            }
            return fragment;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the static context, so it must have been set by onCreateView before
            // the tabs ask for them.
            String title=null;
            switch (position) {
                case 0:
                    title = context.getResources().getString(R.string.txt_compras_recientes);
                    break;
                case 1:
                    title = context.getResources().getString(R.string.txt_ventas_recientes);
                    break;
            }
            return title;
        }
    }


}
