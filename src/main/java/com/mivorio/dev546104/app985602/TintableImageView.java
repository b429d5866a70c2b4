package com.mivorio.dev546104.app985602;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that tints its drawable with a color filter taken from a ColorStateList, and re-picks
 * the color whenever the drawable state changes.
 */
public class TintableImageView extends ImageView {
  /** Holds the local tint color list */
  private ColorStateList tintList = null;

  /** Holds the local tint mode value */
  private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

  /**
   * Applies the tint for the current drawable state.
   */
  private void applyTint() {
    if (tintList != null) {
      setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }
  }

  /**
   * Load attributes for this view.
   *
   * @param context The context
   * @param attrs The attributes
   * @param defStyle The default style
   */
  private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
    if (context == null) {
      return;
    }

    // A Resources.NotFoundException leaves the view untinted.
    try {
      TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs,
              R.styleable.TintableImageView,
              defStyle, 0);

      int colorListId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);

      // A resource id is resolved through AppCompatResources so a color selector resource loads.
      // Without an id, a plain color value at the same index is read instead.
      tintList = (colorListId != 0) ? android.support.v7.content.res.AppCompatResources.getColorStateList(context, colorListId) :
              typedArray.getColorStateList(R.styleable.TintableImageView_tint);

      // Clean up
      typedArray.recycle();

      // And finally apply the tint at creation time
      applyTint();

    } catch (Resources.NotFoundException ex) {
      // Missing resources are ignored
    }
  }

  /**
   * Create a new view.
   *
   * @param context The context
   * @param attrs The attributes
   */
  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadAttributes(context, attrs, 0);
  }

  /**
   * Create a new view.
   *
   * @param context The context
   * @param attrs The attributes
   * @param defStyle The default style
   */
  public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadAttributes(context, attrs, defStyle);
  }

  /**
   * Method to allow the application layer to set a tint.
   *
   * @param tint the tint color list, or null to clear the color filter
   * @param mode the blending mode
   */
  public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
    tintList = tint;
    tintMode = mode;
    // A null tint also stops drawableStateChanged from re-applying a filter, because tintList is
    // then null.
    if (tint != null) {
      super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
      invalidate();
    } else {
      super.clearColorFilter();
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Only a stateful list can give a different color after a state change, so a stateless one
    // keeps the filter set at creation or by setTint.
    if (tintList != null && tintList.isStateful()) {
      applyTint();
    }
  }
}
