// Stand-in for cleveroad slidingtutorial, written for this project; not the library itself.
package com.cleveroad.slidingtutorial;

public enum Direction {
    LEFT_TO_RIGHT(-1), RIGHT_TO_LEFT(1);

    final int sign;

    Direction(int sign) {
        this.sign = sign;
    }
}
