/*
 * Slides the lifted row's bitmap from its current bounds to a target rectangle, repaints the list
 * on every frame, and hands the drop back to the list when the animation ends. The three overrides
 * must run in order: updateParams stores the inputs, createBoundEvaluator builds the animator from
 * them, and manageEndingAni starts it.
 */
package com.renvovia.plugins.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/** Moves the lifted row's bitmap from where the finger left it into the row's slot. */
public class AnimatorStandard extends AnimatorDetector {
    /**
     * In milliseconds, as setDuration takes it.
     */
    private static final long DURATION = 150;

    private BitmapDrawable bitmap;
    private Rect mBoundOut;
    private MenuOrdinamento menu;
    private ObjectAnimator animator;

    @Override
    public void updateParams(BitmapDrawable bitmap, Rect mBoundOut, MenuOrdinamento menu) {
        this.bitmap = bitmap;
        this.mBoundOut = mBoundOut;
        this.menu = menu;
    }

    @Override
    public void createBoundEvaluator() {
        TypeEvaluator<Rect> boundEvaluator = new TypeEvaluator<Rect>() {
            @Override
            public Rect evaluate(float fraction, Rect start, Rect end) {
                return new Rect(interpola(start.left, end.left, fraction), interpola(start.top, end.top, fraction),
                        interpola(start.right, end.right, fraction), interpola(start.bottom, end.bottom, fraction));
            }
        };
        // The start is a copy of the drawable's bounds taken now, so the animator's setBounds call
        // on each frame does not move its own start point.
        animator = ObjectAnimator.ofObject(bitmap, "bounds", boundEvaluator, new Rect(bitmap.getBounds()), mBoundOut);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The bitmap is painted by the list's dispatchDraw, so a frame shows only after
                // the list is invalidated.
                menu.invalidate();
            }
        });
    }

    private static int interpola(int start, int end, float fraction) {
        // Linear per edge and truncated toward zero: start 100, end 300 and fraction 0.25 give
        // 150, while start 0, end -3 and fraction 0.5 give -1.
        return (int) (start + fraction * (end - start));
    }

    @Override
    public void manageEndingAni(final View view) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                menu.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menu.setEnabled(true);
                menu.spostamentoConcluso(view);
            }
        });
        animator.start();
    }
}
