// Stand-in for cleveroad slidingtutorial, written for this project; not the library itself.
package com.cleveroad.slidingtutorial;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class TutorialFragment extends Fragment {
    protected abstract TutorialOptions provideTutorialOptions();

    public static TutorialOptions.Builder newTutorialOptionsBuilder(Context context) {
        return new TutorialOptions.Builder(context);
    }

    // Each page shows the view its PageFragment creates; the page fragments are not attached.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TutorialOptions options = provideTutorialOptions();
        return options.createView(inflater.getContext(), new PagerAdapter() {
            @Override
            public int getCount() {
                return options.pagesCount;
            }

            @Override
            public Object instantiateItem(ViewGroup pager, int position) {
                // Only onCreateView runs, on a page fragment never added to a manager, so
                // getActivity() there returns null and onViewCreated never runs, unlike the
                // library, which attaches its pages.
                View page = ((PageFragment) options.pageProvider.providePage(position)).onCreateView(inflater, pager, null);
                pager.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup pager, int position, Object page) {
                pager.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
    }
}
