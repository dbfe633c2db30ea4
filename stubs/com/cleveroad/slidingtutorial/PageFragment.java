// Stand-in for cleveroad slidingtutorial, written for this project; not the library itself.
package com.cleveroad.slidingtutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PageFragment extends Fragment {
    protected abstract int getLayoutResId();

    protected abstract TransformItem[] getTransformItems();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        view.setTag(getTransformItems());
        return view;
    }
}
