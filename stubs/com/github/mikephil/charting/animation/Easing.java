/* Stand-in for MPAndroidChart's com.github.mikephil.charting.animation.Easing: only the easing names the app passes to
   animateX/animateY. The stand-in's animations are instant, so the names are not used for anything. */
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad,
        EaseInOutQuart
    }
}
