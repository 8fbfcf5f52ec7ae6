/*
 * Implements the design_main binding, whose one data-driven effect is padding the safe-area frame
 * by the insets of the design's surface. A bit mask of dirty flags, guarded by the instance lock,
 * records why a rebind is needed. invalidateAll sets it wholesale, while surface notifications
 * arriving through onFieldChange add single bits. executeBindings takes and clears the mask,
 * re-registers on the current surface, and writes the four inset values as padding.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.HomeGlassPanel;
import com.kk.beauty.R;

public final class DesignMainBindingImpl extends DesignMainBinding {
  // Maps view ids to their index in the bindings array.
  public static final SparseIntArray sViewsWithIds = new SparseIntArray();

  /**
   * Bit 0x1 is set for a whole-object surface change (field id 0) and 0x4 for field id 9. Bit 0x8
   * comes from invalidateAll. Any bit within 0xF triggers the padding update.
   */
  public long mDirtyFlags;

  static {
    // Filled during class initialization, before inflate in DesignMainBinding hands this table to
    // map.
    sViewsWithIds.put(R.id.home_scroll, 2);
    sViewsWithIds.put(R.id.application_logo, 3);
    sViewsWithIds.put(R.id.home_brand, 4);
    sViewsWithIds.put(R.id.settings_button, 5);
    sViewsWithIds.put(R.id.connection_card, 6);
    sViewsWithIds.put(R.id.connection_icon, 7);
    sViewsWithIds.put(R.id.connection_progress, 8);
    sViewsWithIds.put(R.id.connection_title, 9);
    sViewsWithIds.put(R.id.connection_caption, 10);
    sViewsWithIds.put(R.id.feature_mode_beautify, 11);
    sViewsWithIds.put(R.id.check_beautify, 12);
    sViewsWithIds.put(R.id.feature_mode_features, 13);
    sViewsWithIds.put(R.id.check_features, 14);
    sViewsWithIds.put(R.id.announcement_card, 15);
    sViewsWithIds.put(R.id.notice_heading, 16);
    sViewsWithIds.put(R.id.notice_text, 17);
    sViewsWithIds.put(R.id.settings_scroll, 18);
    sViewsWithIds.put(R.id.home_navigation, 19);
    sViewsWithIds.put(R.id.tab_home, 20);
    sViewsWithIds.put(R.id.tab_settings, 21);
  }

  public DesignMainBindingImpl(DataBindingComponent bindingComponent, View root, ImageView applicationLogo, ImageView checkBeautify, ImageView checkFeatures, TextView connectionCaption, HomeGlassPanel connectionCard, ImageView connectionIcon, ProgressBar connectionProgress, TextView connectionTitle, LinearLayout featureModeBeautify, LinearLayout featureModeFeatures, TextView homeBrand, HomeGlassPanel homeNavigation, FrameLayout homeSafeArea, ScrollView homeScroll, FrameLayout homeSurface, TextView noticeHeading, TextView noticeText, ImageButton settingsButton, ScrollView settingsScroll, LinearLayout tabHome, LinearLayout tabSettings) {
    super(bindingComponent, root, applicationLogo, checkBeautify, checkFeatures, connectionCaption, connectionCard, connectionIcon, connectionProgress, connectionTitle, featureModeBeautify, featureModeFeatures, homeBrand, homeNavigation, homeSafeArea, homeScroll, homeSurface, noticeHeading, noticeText, settingsButton, settingsScroll, tabHome, tabSettings);
    // The first pass binds everything, which registers the surface and applies its insets.
    invalidateAll();
  }

  @Override
  public final void invalidateAll() {
    synchronized(this) {
      // Assigns rather than ORs: 0x8 alone lies inside the 0xF mask, so earlier bits add nothing
      // to a full rebind.
      this.mDirtyFlags = 8L;
    } 
    requestRebind();
  }

  @Override
  public final boolean hasPendingBindings() {
    synchronized(this) {
      return (this.mDirtyFlags != 0L);
    } 
  }

  @Override
  public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable object) {
    // Local id 0 is the slot executeBindings registers the surface in. Returning true tells the
    // data binding runtime to rebind; false ignores the notification.
    switch (localFieldId) {
      default:
        return false;
      case 0:
        return onChangeSelfSurface((Surface)object, fieldId);
    } 
  }

  /**
   * Both handled ids set bits inside 0xF, so either one repaints all four paddings. Other field
   * ids are ignored.
   */
  private boolean onChangeSelfSurface(Surface SelfSurface, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        this.mDirtyFlags |= 0x1L;
      } 
      return true;
    } 
    if (fieldId == 9) {
      synchronized(this) {
        this.mDirtyFlags |= 0x4L;
      } 
      return true;
    } 
    return false;
  }

  // Applies the surface insets as padding of the safe area.
  @Override
  public final void executeBindings() {
    int uiSurfaceInsetsStart, uiSurfaceInsetsTop, uiSurfaceInsetsEnd, uiSurfaceInsetsBottom;
    long dirtyFlags;
    // Flags are copied and cleared under the lock. A change arriving while this pass runs sets
    // fresh bits and schedules another pass instead of being lost.
    synchronized(this) {
      dirtyFlags = this.mDirtyFlags;
      this.mDirtyFlags = 0L;
    } 
    Design Self = this.mSelf;
    if ((dirtyFlags & 0xFL) != 0L) {
      Surface surface = (Self != null) ? Self.surface : null;
      // Registering slot 0 on each pass moves the listener to the current surface when the design
      // or its surface was replaced.
      updateRegistration(0, surface);
      Insets SelfSurfaceInsets = (surface != null) ? surface.insets : null;
      // A missing design, surface or insets object falls through to zero padding. Example: insets
      // start 16, top 48, end 0 and bottom 24 give the safe area exactly those paddings.
      if (SelfSurfaceInsets != null) {
        int uiSurfaceInsetsStart1 = SelfSurfaceInsets.start;
        int uiSurfaceInsetsTop1 = SelfSurfaceInsets.top;
        uiSurfaceInsetsStart = uiSurfaceInsetsStart1;
        uiSurfaceInsetsEnd = SelfSurfaceInsets.end;
        uiSurfaceInsetsTop = uiSurfaceInsetsTop1;
        uiSurfaceInsetsBottom = SelfSurfaceInsets.bottom;
      } else {
        uiSurfaceInsetsStart = 0;
        uiSurfaceInsetsTop = 0;
        uiSurfaceInsetsEnd = 0;
        uiSurfaceInsetsBottom = 0;
      } 
    } else {
      // Reached only when no flag is set. These zeros are never applied, because the padding block
      // below checks the same mask.
      uiSurfaceInsetsStart = uiSurfaceInsetsTop = uiSurfaceInsetsEnd = uiSurfaceInsetsBottom = 0;
    } 
    if ((dirtyFlags & 0xFL) != 0L) {
      ViewBindingAdapter.setPaddingStart(this.homeSafeArea, uiSurfaceInsetsStart);
      ViewBindingAdapter.setPaddingTop(this.homeSafeArea, uiSurfaceInsetsTop);
      ViewBindingAdapter.setPaddingEnd(this.homeSafeArea, uiSurfaceInsetsEnd);
      ViewBindingAdapter.setPaddingBottom(this.homeSafeArea, uiSurfaceInsetsBottom);
    } 
  }
}
