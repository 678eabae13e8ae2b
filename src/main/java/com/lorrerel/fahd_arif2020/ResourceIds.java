/*
 * Holds resource id arrays in nested classes with private constructors, so code reads the
 * styleable as ResourceIds.Styleable.AspectRatioImageView and indexes it by the documented
 * positions.
 */
package com.lorrerel.fahd_arif2020;

/**
 * Resource ids read by index. The styleable aliases the generated array, whose attribute ids are
 * in the ascending order that obtainStyledAttributes needs.
 */
final class ResourceIds {

    private ResourceIds() {}

    static final class Styleable {

        private Styleable() {}

        /** Indices: 0 fitToDrawable, 1 heightRatio, 2 parentViewId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
