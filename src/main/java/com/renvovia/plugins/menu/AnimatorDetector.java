/*
 * Abstract factory for a menu animator: newInstance always returns an AnimatorStandard, and
 * subclasses must supply an ending animation for a view, a parameter update and a bound evaluator.
 */
package com.renvovia.plugins.menu;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public abstract class AnimatorDetector {
    
    public static AnimatorDetector newInstance() {
        AnimatorDetector detector = new AnimatorStandard();
        return detector;
    }
    
    
    public abstract void manageEndingAni(View view);
    
    public abstract void updateParams(BitmapDrawable bitmap, Rect mBoundOut, MenuOrdinamento menu);
    
    public abstract void createBoundEvaluator();
}
