package com.priritor.wardamusic;

/**
 * The styleable attribute sets of the app's custom views.
 */
final class ViewAttributes {

    private ViewAttributes() {
    }

    static final class Styleable {

        /** Indices: 0 fit (match flags), 1 heightRatio, 2 targetView, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
