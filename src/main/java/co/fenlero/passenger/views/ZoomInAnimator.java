package co.fenlero.passenger.views;

import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * The login intro: the background fades in while it slowly grows past its full size.
 */
public class ZoomInAnimator extends BaseViewAnimator {

    @Override
    protected void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "scaleX", 1f, 1.2f),
                ObjectAnimator.ofFloat(target, "scaleY", 1f, 1.2f),
                ObjectAnimator.ofFloat(target, "alpha", 0f, 1f)
        );
    }
}
