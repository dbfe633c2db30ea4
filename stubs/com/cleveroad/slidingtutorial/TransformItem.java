// Stand-in for cleveroad slidingtutorial, written for this project; not the library itself.
package com.cleveroad.slidingtutorial;

import android.view.View;

public final class TransformItem {
    private final int viewId;
    private final Direction direction;
    private final float shiftCoefficient;

    private TransformItem(int viewId, Direction direction, float shiftCoefficient) {
        this.viewId = viewId;
        this.direction = direction;
        this.shiftCoefficient = shiftCoefficient;
    }

    public static TransformItem create(int viewId, Direction direction, float shiftCoefficient) {
        return new TransformItem(viewId, direction, shiftCoefficient);
    }

    // Page transformer: shifts a page's items (kept in its root view's tag); position 0 = centred.
    static void transform(View page, float position) {
        if (!(page.getTag() instanceof TransformItem[])) return;
        for (TransformItem item : (TransformItem[]) page.getTag()) {
            View view = page.findViewById(item.viewId);
            if (view != null)
                view.setTranslationX(item.direction.sign * item.shiftCoefficient * position * page.getWidth());
        }
    }
}
