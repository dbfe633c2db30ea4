// Stand-in for cleveroad slidingtutorial, written for this project; not the library itself.
package com.cleveroad.slidingtutorial;

public interface TutorialPageProvider<TFragment> {
    TFragment providePage(int position);
}
