// Stand-in for cleveroad slidingtutorial, written for this project; not the library itself.
package com.cleveroad.slidingtutorial;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class TutorialSupportFragment extends Fragment {
    protected abstract TutorialOptions provideTutorialOptions();

    public static TutorialOptions.Builder newTutorialOptionsBuilder(Context context) {
        return new TutorialOptions.Builder(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TutorialOptions options = provideTutorialOptions();
        return options.createView(inflater.getContext(), new FragmentStatePagerAdapter(getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return (Fragment) options.pageProvider.providePage(position);
            }

            @Override
            public int getCount() {
                return options.pagesCount;
            }
        });
    }
}
