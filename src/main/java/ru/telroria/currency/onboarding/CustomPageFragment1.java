/*
 * Supplies the first onboarding page, giving its layout and the views that shift, with a direction
 * and a factor each, as the page is swiped.
 */
package ru.telroria.currency.onboarding;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.PageSupportFragment;
import com.cleveroad.slidingtutorial.TransformItem;

import ru.telroria.currency.R;

public class CustomPageFragment1 extends PageSupportFragment {
    @Override
    protected TransformItem[] getTransformItems() {
        // The texts and the image run opposite ways, and the image's 0.02 factor is a tenth of the
        // texts' 0.2, so it moves far less.
        return new TransformItem[]{
                TransformItem.create(R.id.textView1, Direction.LEFT_TO_RIGHT, 0.2F),
                TransformItem.create(R.id.textView2, Direction.LEFT_TO_RIGHT, 0.2F),
                TransformItem.create(R.id.imageView1, Direction.RIGHT_TO_LEFT, 0.02F),
        };
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tutorial_page1;
    }
}
