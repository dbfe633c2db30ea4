/*
 * Hosts the onboarding tutorial by building the options the sliding tutorial library reads. These
 * set the page count, a background color for each page, a skip button that closes the host
 * activity, and a provider that creates a fresh page fragment for each position. The page count,
 * the number of colors and the provider's cases must agree, and all three are nine here.
 */
package ru.telroria.currency.onboarding;

import androidx.fragment.app.Fragment;

import com.cleveroad.slidingtutorial.TutorialOptions;
import com.cleveroad.slidingtutorial.TutorialPageProvider;
import com.cleveroad.slidingtutorial.TutorialSupportFragment;

import ru.telroria.currency.R;

public class CustomTutorialFragment extends TutorialSupportFragment {

    /**
     * Raising this without adding a provider case makes providePage throw for the new position,
     * for example position 9.
     */
    private static final int TOTAL_PAGES = 9;

    @Override
    protected TutorialOptions provideTutorialOptions() {
        return TutorialSupportFragment
                .newTutorialOptionsBuilder(getActivity())
                .setPagesCount(TOTAL_PAGES)
                .setTutorialPageProvider(mTutorialPageProvider)
                .setPagesColors(new int[]{
                    getActivity().getResources().getColor(R.color.md_teal_500),
                    getActivity().getResources().getColor(R.color.md_indigo_500),
                    getActivity().getResources().getColor(R.color.md_green_500),
                    getActivity().getResources().getColor(R.color.md_blue_500),
                    getActivity().getResources().getColor(R.color.md_teal_500),
                    getActivity().getResources().getColor(R.color.md_indigo_500),
                    getActivity().getResources().getColor(R.color.md_green_500),
                    getActivity().getResources().getColor(R.color.md_blue_500),
                    getActivity().getResources().getColor(R.color.md_teal_500),
                })
                .setShowSkipButton(true)
                .setOnSkipClickListener(v -> getActivity().finish()).build();
    }

    private final TutorialPageProvider<Fragment> mTutorialPageProvider = new TutorialPageProvider<Fragment>() {

        @Override
        public Fragment providePage(int position) {
            switch (position) {
                case 0:
                    return new CustomPageFragment1();
                case 1:
                    return new CustomPageFragment2();

                case 2:
                    return new CustomPageFragment3();

                case 3:
                    return new CustomPageFragment4();

                case 4:
                    return new CustomPageFragment5();

                case 5:
                    return new CustomPageFragment6();

                case 6:
                    return new CustomPageFragment7();

                case 7:
                    return new CustomPageFragment8();

                case 8:
                    return new CustomPageFragment9();

                // This is reached only for a position outside 0 to 8, which would mean the page
                // count and these cases no longer match.
                default:
                    throw new IllegalArgumentException("Unknown position: " + position);
            }
        }
    };
}
