/*
 * Supplies the third onboarding page, giving its layout and the views that shift, with a direction
 * and a factor each, during a swipe.
 */
package ru.telroria.currency.onboarding;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.PageSupportFragment;
import com.cleveroad.slidingtutorial.TransformItem;

import ru.telroria.currency.R;

public class CustomPageFragment3 extends PageSupportFragment {
    @Override
    protected TransformItem[] getTransformItems() {
        // The same transform set is used on pages two to eight; only the layout returned below
        // differs from page to page.
        return new TransformItem[]{
                TransformItem.create(R.id.textView1, Direction.RIGHT_TO_LEFT, 0.2F),
                TransformItem.create(R.id.textView2, Direction.RIGHT_TO_LEFT, 0.2F),
                TransformItem.create(R.id.imageView1, Direction.LEFT_TO_RIGHT, 0.02F),
        };
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tutorial_page3;
    }
}
