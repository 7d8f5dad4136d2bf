package syvovex.autoresponderforsignal.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarJumpFix extends CoordinatorLayout.Behavior<View> {

  public SnackbarJumpFix(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
    return dependency instanceof Snackbar.SnackbarLayout;
  }

  @Override
  public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
    // The result is never positive. With height 120, translation 0 gives -120, and translation 80
    // during slide-in gives -40.
    float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
    // The child follows the snackbar once it is visible, to its resting offset zero as well. Before
    // its slide-in starts, the snackbar is laid out invisible at offset zero, and the child stays.
    if (dependency.getVisibility() == View.VISIBLE)
      child.setTranslationY(translationY);
    return true;
  }

  @Override
  public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
    super.onDependentViewRemoved(parent, child, dependency);
    // Puts the child back at rest once the snackbar is gone.
    child.setTranslationY(0);
  }

}
