package ir.renvavik.app.fragment;

import android.os.Bundle;
import android.support.v4.b.o;
import android.support.v4.b.t;
import android.support.v4.b.x;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.renvavik.app.R;
import ir.renvavik.app.ui.PagerSlidingTabStrip;

/**
 * Shows one genre as two tabs over a pager; the genre name and id come from the argument bundle
 * built in newInstance.
 */
public class GenreFragment extends o {

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private String genreName;
    private String genreId;
    private GenrePagerAdapter pagerAdapter;

    public static GenreFragment newInstance(String name, String id) {
        GenreFragment fragment = new GenreFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in a(Bundle).
        args.putString("genreId", id);
        args.putString("genreName", name);
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        genreName = i().getString("genreName");
        genreId = i().getString("genreId");
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.genre_fragment, container, false);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.pager);

        TextView headerTitle = (TextView) view.findViewById(R.id.headerTitle);
        headerTitle.setText(a(R.string.genre) + ' ' + genreName);

        // The adapter is kept across view re-creation, so a rebuilt view reuses it instead of
        // making a new one.
        if (pagerAdapter == null)
            pagerAdapter = new GenrePagerAdapter(m());
        pager.setAdapter(pagerAdapter);
        tabs.setViewPager(pager);
        // Position 1 is the news tab, so the pager opens on featured albums rather than best
        // sellers.
        pager.setCurrentItem(1);
        return view;
    }

    public class GenrePagerAdapter extends x {


        /**
         * The order of titles fixes the tab positions: index 0 pairs with the best-sell list and 1
         * with featured albums in a(int).
         */
        private final String[] titles = {GenreFragment.this.a(R.string.bests), GenreFragment.this.a(R.string.news)};

        public GenrePagerAdapter(t fm) {
            super(fm);
        }

        @Override
        public CharSequence c(int position) {
            return titles[position];
        }

        @Override
        public int b() {
            return titles.length;
        }

        @Override
        public o a(int position) {
            // Positions other than 0 and 1 return null; b() keeps the count at two.
            o result = null;
            switch (position) {
                case 0:
                    result = AlbumListFragment2.newInstance("http://api.beeptunes.com/service/album/agent-best-sell/", null, "genre", genreId, 0, 0);
                    break;
                case 1:
                    result = AlbumListFragment2.newInstance("http://api.beeptunes.com/service/album/agent-featured-albums/", null, "genre", genreId, 0, 0);
                    break;
            }
            return result;
        }
    }
}
