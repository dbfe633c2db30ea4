/*
 * Last tutorial page and the busiest: besides the two text views it animates nine image views,
 * each with its own direction and factor, which layers their motion as the page scrolls.
 */
package ru.telroria.currency;

import android.support.annotation.NonNull;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.TransformItem;

public class CustomPageFragment9 extends PageFragment {

    @NonNull
    @Override
    protected TransformItem[] getTransformItems() {
        // Images 2, 3, 4, 6 and 7 move left to right at 0.06. Of the faster ones at 0.1,
        // imageView1 also goes left to right, while 5, 8 and 9 go right to left.
        return new TransformItem[]{
                TransformItem.create(R.id.textView1, Direction.RIGHT_TO_LEFT, 0.2f),
                TransformItem.create(R.id.textView2, Direction.RIGHT_TO_LEFT, 0.2f),
                TransformItem.create(R.id.imageView1, Direction.LEFT_TO_RIGHT, 0.1f),
                TransformItem.create(R.id.imageView2, Direction.LEFT_TO_RIGHT, 0.06f),
                TransformItem.create(R.id.imageView3, Direction.LEFT_TO_RIGHT, 0.06f),
                TransformItem.create(R.id.imageView4, Direction.LEFT_TO_RIGHT, 0.06f),
                TransformItem.create(R.id.imageView5, Direction.RIGHT_TO_LEFT, 0.1f),
                TransformItem.create(R.id.imageView6, Direction.LEFT_TO_RIGHT, 0.06f),
                TransformItem.create(R.id.imageView7, Direction.LEFT_TO_RIGHT, 0.06f),
                TransformItem.create(R.id.imageView8, Direction.RIGHT_TO_LEFT, 0.1f),
                TransformItem.create(R.id.imageView9, Direction.RIGHT_TO_LEFT, 0.1f)
        };
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tutorial_page9;
    }
}
