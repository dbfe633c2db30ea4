/*
 * Eighth tutorial page, returning fragment_tutorial_page8 and the transforms for its text and
 * image views as the user swipes.
 */
package ru.telroria.currency;

import android.support.annotation.NonNull;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.TransformItem;

public class CustomPageFragment8 extends PageFragment {

    @NonNull
    @Override
    protected TransformItem[] getTransformItems() {
        // Text slides right to left at 0.2 and the image left to right at 0.02, as on pages two to
        // seven.
        return new TransformItem[]{
                TransformItem.create(R.id.textView1, Direction.RIGHT_TO_LEFT, 0.2f),
                TransformItem.create(R.id.textView2, Direction.RIGHT_TO_LEFT, 0.2f),
                TransformItem.create(R.id.imageView1, Direction.LEFT_TO_RIGHT, 0.02f)
        };
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tutorial_page8;
    }
}
