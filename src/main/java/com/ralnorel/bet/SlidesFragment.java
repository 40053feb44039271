/*
 * Base fragment that owns one Slides instance and ties its automatic slide changes to the
 * fragment: they start on show and stop on hide and when the view is destroyed.
 */
package com.ralnorel.bet;

public class SlidesFragment extends BaseFragment {
    private static final String LOG_TAG = SlidesFragment.class.getSimpleName();

    private Slides slides = new Slides();

    protected Slides getSlides() {
        return slides;
    }

    @Override
    public void show(Main activity) {
        super.show(activity);
        slides.start();
    }

    @Override
    public void hide(Main activity) {
        super.hide(activity);
        slides.stop();
    }

    @Override
    public void onDestroyView() {
        // Stopped before the base class tears the view down, while the pager it drives still
        // exists.
        slides.stop();
        super.onDestroyView();
    }
}
