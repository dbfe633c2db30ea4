/*
 * Supplies the last and busiest onboarding page: over the page-nine layout it animates the two
 * texts plus nine images, each with its own direction and factor.
 */
package ru.telroria.currency.onboarding;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.PageSupportFragment;
import com.cleveroad.slidingtutorial.TransformItem;

import ru.telroria.currency.R;

public class CustomPageFragment9 extends PageSupportFragment {
    @Override
    protected TransformItem[] getTransformItems() {
        // The texts keep the right-to-left 0.2 motion of pages two to eight, and the images use
        // one of two factors, larger than the 0.02 of earlier pages.
        return new TransformItem[]{
                TransformItem.create(R.id.textView1, Direction.RIGHT_TO_LEFT, 0.2F),
                TransformItem.create(R.id.textView2, Direction.RIGHT_TO_LEFT, 0.2F),
                TransformItem.create(R.id.imageView1, Direction.LEFT_TO_RIGHT, 0.1F),
                TransformItem.create(R.id.imageView2, Direction.LEFT_TO_RIGHT, 0.06F),
                TransformItem.create(R.id.imageView3, Direction.LEFT_TO_RIGHT, 0.06F),
                TransformItem.create(R.id.imageView4, Direction.LEFT_TO_RIGHT, 0.06F),
                TransformItem.create(R.id.imageView5, Direction.RIGHT_TO_LEFT, 0.1F),
                TransformItem.create(R.id.imageView6, Direction.LEFT_TO_RIGHT, 0.06F),
                TransformItem.create(R.id.imageView7, Direction.LEFT_TO_RIGHT, 0.06F),
                TransformItem.create(R.id.imageView8, Direction.RIGHT_TO_LEFT, 0.1F),
                TransformItem.create(R.id.imageView9, Direction.RIGHT_TO_LEFT, 0.1F),
        };
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tutorial_page9;
    }
}
