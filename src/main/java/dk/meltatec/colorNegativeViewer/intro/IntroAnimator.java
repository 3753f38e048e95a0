/*
 * Builds the intro Lottie animation as an AnimatorSet: one pass drives the animation's progress
 * from 0 to 1, then a second animator repeats forever from a fixed fraction to 1. Each animator
 * updates the Lottie view through a listener that pushes new progress values. The activity must
 * already have the layout that contains animation_view set before buildAnimatorSet is called, and
 * the caller must start the returned set.
 */
package dk.meltatec.colorNegativeViewer.intro;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;

import com.airbnb.lottie.LottieAnimationView;

import dk.meltatec.colorNegativeViewer.R;

class IntroAnimator {

    private Activity activity;

    IntroAnimator(Activity activity) {
        this.activity = activity;
    }

    private ValueAnimator createLoopAnimator(final LottieAnimationView lottieView) {
        // The loop restarts at this fixed fraction rather than at 0, so its repeats skip the
        // opening part of the animation; over the same 10 s duration it covers about 0.66 of the
        // range, so it plays more slowly than the first pass.
        ValueAnimator loopAnimator = createProgressAnimator(lottieView, 0.34395605f);
        loopAnimator.setRepeatMode(ValueAnimator.RESTART);
        loopAnimator.setRepeatCount(ValueAnimator.INFINITE);
        return loopAnimator;
    }

    private ValueAnimator createProgressAnimator(final LottieAnimationView lottieView, float fromProgress) {
        ValueAnimator animator = ValueAnimator.ofFloat(fromProgress, 1f);
        // Duration is fixed at 10 s whatever the start fraction, so a shorter range plays more
        // slowly.
        animator.setDuration(10000);
        animator.addUpdateListener(createUpdateListener(lottieView));
        return animator;
    }

    private ValueAnimator.AnimatorUpdateListener createUpdateListener(final LottieAnimationView lottieView) {
        return new ValueAnimator.AnimatorUpdateListener() {
            private float lastProgress;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // Skips setProgress when the value has not changed; lastProgress starts at 0f, so
                // the first 0.0 frame of the unwind pass is never pushed.
                if (progress != lastProgress) {
                    lottieView.setProgress(progress);
                }
                lastProgress = progress;
            }
        };
    }

    AnimatorSet buildAnimatorSet() {

        // Fetch views
        LottieAnimationView lottieView = activity.findViewById(R.id.animation_view);

        // Set animator set
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator unwind = createProgressAnimator(lottieView, 0.0f);
        ValueAnimator loop = createLoopAnimator(lottieView);
        // The loop starts only after the unwind pass ends; since the loop never finishes, the set
        // as a whole never ends either.
        animatorSet.playSequentially(unwind, loop);
        return animatorSet;
    }
}
