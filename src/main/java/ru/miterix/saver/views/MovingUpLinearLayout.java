/*
 * LinearLayout whose only added trait is its annotation: when it is a direct child of a
 * CoordinatorLayout, it gets MoveUpwardBehavior without a layout_behavior attribute.
 */
package ru.miterix.saver.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.miterix.saver.behaviors.MoveUpwardBehavior;

/**
 * Обыкновенный LinearLayout, привязанный к поведению MoveUpward
 */

@CoordinatorLayout.DefaultBehavior(MoveUpwardBehavior.class)
public class MovingUpLinearLayout extends LinearLayout {

    /**
     * The three constructors cover creation from code and inflation from XML, with and without a
     * default style attribute.
     */
    public MovingUpLinearLayout(Context context) {
        super(context);
    }

    public MovingUpLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MovingUpLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
