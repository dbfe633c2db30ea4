/*
 * Defines the first tutorial page: the layout it inflates and how three of its views shift as the
 * page is swiped in or out.
 */
package ru.telroria.currency;

import android.support.annotation.NonNull;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.TransformItem;

public class CustomPageFragment1 extends PageFragment {

    @NonNull
    @Override
    protected TransformItem[] getTransformItems() {
        // Text moves left to right at 0.2, while the image moves the opposite way at a tenth of
        // that rate.
        return new TransformItem[]{
                TransformItem.create(R.id.textView1, Direction.LEFT_TO_RIGHT, 0.2f), //+0.1 - чем больше значение, тем "шустрее едет" координата
                TransformItem.create(R.id.textView2, Direction.LEFT_TO_RIGHT, 0.2f),
                TransformItem.create(R.id.imageView1, Direction.RIGHT_TO_LEFT, 0.02f)

        };
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tutorial_page1;
    }

}
