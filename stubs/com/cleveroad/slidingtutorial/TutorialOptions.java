// Stand-in for cleveroad slidingtutorial, written for this project; not the library itself.
package com.cleveroad.slidingtutorial;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public final class TutorialOptions {
    // Fixed, so that restored pages find their container.
    private static final int PAGER_ID = 0x0fab0001;

    int pagesCount;
    TutorialPageProvider<?> pageProvider;
    private int[] pagesColors;
    private boolean showSkipButton = true;
    private View.OnClickListener onSkipClickListener;

    private TutorialOptions() {
    }

    // The tutorial screen: a pager of the pages over the blended page colour, and a Skip button.
    View createView(Context context, PagerAdapter adapter) {
        // Unlike the library, whose tutorial also shows a page indicator, this stub lays out only
        // the pager and the Skip button.
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(colorAt(0, 0));
        ViewPager pager = new ViewPager(context);
        pager.setId(PAGER_ID);
        pager.setAdapter(adapter);
        pager.setPageTransformer(false, TransformItem::transform);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                root.setBackgroundColor(colorAt(position, offset));
            }
        });
        root.addView(pager);
        if (showSkipButton) {
            Button skip = new Button(context, null, android.R.attr.borderlessButtonStyle);
            skip.setText("Skip");
            skip.setOnClickListener(onSkipClickListener);
            root.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        }
        return root;
    }

    private int colorAt(int position, float offset) {
        int last = pagesColors.length - 1;
        return (int) new ArgbEvaluator().evaluate(offset, pagesColors[Math.min(position, last)], pagesColors[Math.min(position + 1, last)]);
    }

    public static final class Builder {
        private final TutorialOptions options = new TutorialOptions();

        Builder(Context context) {
        }

        public Builder setPagesCount(int pagesCount) {
            options.pagesCount = pagesCount;
            return this;
        }

        public Builder setTutorialPageProvider(TutorialPageProvider<?> pageProvider) {
            options.pageProvider = pageProvider;
            return this;
        }

        public Builder setPagesColors(int[] pagesColors) {
            options.pagesColors = pagesColors;
            return this;
        }

        public Builder setShowSkipButton(boolean showSkipButton) {
            options.showSkipButton = showSkipButton;
            return this;
        }

        public Builder setOnSkipClickListener(View.OnClickListener listener) {
            options.onSkipClickListener = listener;
            return this;
        }

        public TutorialOptions build() {
            return options;
        }
    }
}
