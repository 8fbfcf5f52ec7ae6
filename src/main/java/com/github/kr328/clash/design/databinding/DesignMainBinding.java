/*
 * Typed view holder for the design_main layout. inflate resolves the layout's views into an index
 * array using the id table of DesignMainBindingImpl, then passes them to that subclass in a fixed
 * argument order. setSelf later supplies a MainDesign and schedules a rebind, so the subclass can
 * read the design's surface and pad the safe area.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.github.kr328.clash.design.MainDesign;
import com.github.kr328.clash.design.view.HomeGlassPanel;
import com.kk.beauty.R;

public abstract class DesignMainBinding extends BoundBinding {
  /**
   * Public and writable, but assigning it directly schedules no rebind; setSelf is the path that
   * does.
   */
  public MainDesign mSelf;

  public final ImageView applicationLogo;

  public final ImageView checkBeautify;

  public final ImageView checkFeatures;

  public final TextView connectionCaption;

  public final HomeGlassPanel connectionCard;

  public final ImageView connectionIcon;

  public final ProgressBar connectionProgress;

  public final TextView connectionTitle;

  public final LinearLayout featureModeBeautify;

  public final LinearLayout featureModeFeatures;

  public final TextView homeBrand;

  public final HomeGlassPanel homeNavigation;

  public final FrameLayout homeSafeArea;

  public final ScrollView homeScroll;

  public final FrameLayout homeSurface;

  public final TextView noticeHeading;

  public final TextView noticeText;

  public final ImageButton settingsButton;

  public final ScrollView settingsScroll;

  public final LinearLayout tabHome;

  public final LinearLayout tabSettings;

  /**
   * Only stores the references. The argument order, not the index order of the bindings array,
   * decides which view lands in which field.
   */
  public DesignMainBinding(DataBindingComponent dataBindingComponent, View root, ImageView applicationLogo, ImageView checkBeautify, ImageView checkFeatures, TextView connectionCaption, HomeGlassPanel connectionCard, ImageView connectionIcon, ProgressBar connectionProgress, TextView connectionTitle, LinearLayout featureModeBeautify, LinearLayout featureModeFeatures, TextView homeBrand, HomeGlassPanel homeNavigation, FrameLayout homeSafeArea, ScrollView homeScroll, FrameLayout homeSurface, TextView noticeHeading, TextView noticeText, ImageButton settingsButton, ScrollView settingsScroll, LinearLayout tabHome, LinearLayout tabSettings) {
    // A single observable (the design's surface) is tracked.
    super(dataBindingComponent, root, 1);
    this.applicationLogo = applicationLogo;
    this.checkBeautify = checkBeautify;
    this.checkFeatures = checkFeatures;
    this.connectionCaption = connectionCaption;
    this.connectionCard = connectionCard;
    this.connectionIcon = connectionIcon;
    this.connectionProgress = connectionProgress;
    this.connectionTitle = connectionTitle;
    this.featureModeBeautify = featureModeBeautify;
    this.featureModeFeatures = featureModeFeatures;
    this.homeBrand = homeBrand;
    this.homeNavigation = homeNavigation;
    this.homeSafeArea = homeSafeArea;
    this.homeScroll = homeScroll;
    this.homeSurface = homeSurface;
    this.noticeHeading = noticeHeading;
    this.noticeText = noticeText;
    this.settingsButton = settingsButton;
    this.settingsScroll = settingsScroll;
    this.tabHome = tabHome;
    this.tabSettings = tabSettings;
  }

  public MainDesign getSelf() {
    return mSelf;
  }

  /**
   * invalidateAll in DesignMainBindingImpl marks every binding dirty and requests a rebind, so the
   * next pass reads the new design's surface. Passing null is accepted; that pass then pads the
   * safe area with zeros.
   */
  public void setSelf(MainDesign self) {
    mSelf = self;
    invalidateAll();
  }

  /** Inflates design_main and binds its 22 tagged or id'd views in the order above. */
  public static DesignMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the call returns the layout's own root rather than the
    // parent, which is the tree map must walk; attaching, if asked for, happens later through
    // attach.
    View root = inflater.inflate(R.layout.design_main, parent, false);
    // Reading the subclass's static table initializes that class first, so its id-to-index entries
    // are filled before map uses them.
    Object[] b = map(root, 22, DesignMainBindingImpl.sViewsWithIds);
    // Each cast index must match the slot given to that view's id: application_logo is put at 3
    // and read as b[3]. homeSurface and homeSafeArea take slots 0 and 1, which have no entry in
    // the id table.
    DesignMainBinding binding = new DesignMainBindingImpl(null, root, (ImageView) b[3], (ImageView) b[12],
        (ImageView) b[14], (TextView) b[10], (HomeGlassPanel) b[6], (ImageView) b[7], (ProgressBar) b[8],
        (TextView) b[9], (LinearLayout) b[11], (LinearLayout) b[13], (TextView) b[4], (HomeGlassPanel) b[19],
        (FrameLayout) b[1], (ScrollView) b[2], (FrameLayout) b[0], (TextView) b[16], (TextView) b[17],
        (ImageButton) b[5], (ScrollView) b[18], (LinearLayout) b[20], (LinearLayout) b[21]);
    attach(root, parent, attachToParent);
    return binding;
  }
}
