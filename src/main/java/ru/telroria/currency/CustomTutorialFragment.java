/*
 * Hosts the nine-page sliding tutorial by building the options the library reads: the page count,
 * one background colour per page, a provider that creates page fragments by index, and a skip
 * action that closes the host activity. The count, the colour array and the provider's switch
 * cases all follow TOTAL_PAGES, so they must change together.
 */
package ru.telroria.currency;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;

import com.cleveroad.slidingtutorial.TutorialFragment;
import com.cleveroad.slidingtutorial.TutorialOptions;
import com.cleveroad.slidingtutorial.TutorialPageProvider;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CustomTutorialFragment extends TutorialFragment {

    /**
     * Raising this without adding a switch case makes providePage throw for the new positions.
     * Lowering it below 9 breaks the colour code, which writes indices 0 to 8 into an array of
     * this size.
     */
    private static final int TOTAL_PAGES = 9;

    protected TutorialOptions provideTutorialOptions() {

        // Colours cycle teal, indigo, green, blue every four pages, so pages 0, 4 and 8 are all
        // teal. Each lookup needs the fragment attached to an activity, because getActivity()
        // supplies the resources.
        final int[] pagesColors = new int[TOTAL_PAGES];

        pagesColors[0]=this.getActivity().getResources().getColor(
                R.color.md_teal_500);
        pagesColors[1]=this.getActivity().getResources().getColor(
                R.color.md_indigo_500);
        pagesColors[2]=this.getActivity().getResources().getColor(
                R.color.md_green_500);
        pagesColors[3]=this.getActivity().getResources().getColor(
                R.color.md_blue_500);
        pagesColors[4]=this.getActivity().getResources().getColor(
                R.color.md_teal_500);
        pagesColors[5]=this.getActivity().getResources().getColor(
                R.color.md_indigo_500);
        pagesColors[6]=this.getActivity().getResources().getColor(
                R.color.md_green_500);
        pagesColors[7]=this.getActivity().getResources().getColor(
                R.color.md_blue_500);
        pagesColors[8]=this.getActivity().getResources().getColor(
                R.color.md_teal_500);

        return newTutorialOptionsBuilder(getActivity())
                .setPagesCount(TOTAL_PAGES)
                .setTutorialPageProvider(mTutorialPageProvider)
                .setPagesColors(pagesColors)
                .setOnSkipClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skipping ends the whole host activity, not just this fragment.
                        getActivity().finish();
                    }
                }).build();
    }

    /**
     * Created when the fragment is constructed and passed to the options builder as the source of
     * pages; each position from 0 to 8 gets a new page fragment.
     */
    private final TutorialPageProvider<Fragment> mTutorialPageProvider = new TutorialPageProvider<Fragment>() {
        @Override
        @NonNull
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
                default:
                    // Throws rather than returning null, which the @NonNull contract forbids.
                    throw new IllegalArgumentException("Unknown position: " + position);
            }

        }
    };
}
