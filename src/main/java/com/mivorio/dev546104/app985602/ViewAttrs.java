package com.mivorio.dev546104.app985602;

/**
 * The attribute sets of the custom views, declared in res/values/attrs.xml.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
