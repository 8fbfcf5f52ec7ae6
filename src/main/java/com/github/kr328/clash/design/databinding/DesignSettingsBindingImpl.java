/*
 * Binds the main settings screen to a SettingsDesign. The design's surface insets set the padding
 * on the activity bar, the root and the list container, and clicks on five labels become design
 * requests. onFieldChange and invalidateAll record pending work as bits in mDirtyFlags and ask for
 * a rebind. executeBindings takes and clears that mask under the instance lock, then applies only
 * the groups whose bits were set. Each padding pass registers the surface as observed field 0, and
 * that registration is what makes onFieldChange fire when the surface changes.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.SettingsDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActionLabel;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;
import com.kk.beauty.R;

public final class DesignSettingsBindingImpl extends DesignSettingsBinding implements OnClickListener.Listener {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Bit set of pending work. Bits 1 and 4 come from surface field changes, and bit 8 comes from
     * invalidateAll and also selects the click-listener wiring. Zero means nothing is pending.
     */
    public long mDirtyFlags;
    public final CoordinatorLayout mboundView0;
    public final LinearLayout mboundView1;
    public final ActionLabel mboundView3;
    public final ActionLabel mboundView4;
    public final ActionLabel mboundView5;
    public final ActionLabel mboundView6;
    public final OnClickListener mCallback28;
    public final OnClickListener mCallback32;
    public final OnClickListener mCallback29;
    public final OnClickListener mCallback30;
    public final OnClickListener mCallback31;

    static {
        // Puts scroll_root in slot 8 of the bindings array, where the constructor reads it as the
        // scroll view.
        sViewsWithIds.put(R.id.scroll_root, 8);
    }

    public DesignSettingsBindingImpl(View view) {
        // Collects the nine views of the layout into an array, finding scroll_root by its id
        // through sViewsWithIds, and passes the array to the private constructor.
        this(view, ViewDataBinding.mapBindings(null, view, 9, null, sViewsWithIds));
    }

    private DesignSettingsBindingImpl(View view, Object[] bindings) {
        // Slots 7, 2 and 8 go to the base class as the activity bar, the recording label and the
        // scroll view. Slots 0, 1 and 3 to 6 are kept in the fields below.
        super(null, view, (ActivityBarLayout) bindings[7], (ActionLabel) bindings[2], (ObservableScrollView) bindings[8]);
        // invalidateAll at the end of the constructor overwrites this, leaving only bit 8 pending.
        this.mDirtyFlags = -1;
        this.activityBarLayout.setTag(null);
        this.battleRecordingSettings.setTag(null);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView3 = (ActionLabel) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (ActionLabel) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (ActionLabel) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (ActionLabel) bindings[6];
        this.mboundView6.setTag(null);
        setRootTag(view);
        // Each callback carries the source id that _internalCallbackOnClick switches on: 1 for
        // battleRecordingSettings, and 2 to 5 for mboundView3 to mboundView6 in that order.
        this.mCallback28 = new OnClickListener(this, 1);
        this.mCallback32 = new OnClickListener(this, 5);
        this.mCallback29 = new OnClickListener(this, 2);
        this.mCallback30 = new OnClickListener(this, 3);
        this.mCallback31 = new OnClickListener(this, 4);
        // Schedules the first binding pass. Bit 8 falls inside mask 15 as well, so that pass sets
        // the padding as well as the listeners.
        invalidateAll();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Replaces the mask instead of OR-ing into it. Bit 8 alone is enough, because
            // executeBindings treats it as both a padding change and a listener change.
            this.mDirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable object) {
        // Only the surface is observed, under local id 0. Anything else returns false, so no
        // rebind follows.
        if (localFieldId != 0) {
            return false;
        }
        Surface surface = (Surface) object;
        // Field id 0 sets bit 1 and field id 9 sets bit 4, and both lead to the padding being
        // recomputed. Any other surface field is ignored.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId != 9) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
            return true;
        }
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        float top;
        int topInset = 0;
        int bottom;
        int end;
        int start;
        // Snapshots and clears the mask while holding the lock. A change flagged while bindings
        // run then stays in the mask for the next pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        // Any of the four low bits means the padding must be recomputed, and that includes bit 8
        // from invalidateAll.
        long changed = 15 & dirtyFlags;
        if (changed != 0) {
            Design<?> design = this.mSelf;
            Surface surface = (design != null ? design.surface : null);
            // Re-registered on every padding pass, so whatever surface the design holds now is the
            // one observed, and the observed field follows it to null if the design has none.
            updateRegistration(0, surface);
            Insets insets = (surface != null ? surface.insets : null);
            if (insets != null) {
                start = insets.start;
                end = insets.end;
                topInset = insets.top;
                bottom = insets.bottom;
            } else {
                // With no surface or no insets, every side is padded by zero.
                end = 0;
                start = 0;
                bottom = 0;
                topInset = 0;
            }
            // The container clears both the top inset and the toolbar height in pixels. For
            // example, a top inset of 24 plus a toolbar_height of 56 px gives a top padding of
            // 80.0.
            top = ((float) topInset) + this.mboundView1.getResources().getDimension(R.dimen.toolbar_height);
        } else {
            top = 0.0f;
            start = 0;
            end = 0;
            bottom = 0;
        }
        if (changed != 0) {
            // The activity bar takes only the raw top inset. The root takes the side insets, and
            // the container takes the toolbar-adjusted top and the bottom inset.
            ViewBindingAdapter.setPaddingTop(this.activityBarLayout, topInset);
            ViewBindingAdapter.setPaddingStart(this.mboundView0, start);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, end);
            ViewBindingAdapter.setPaddingTop(this.mboundView1, top);
            ViewBindingAdapter.setPaddingBottom(this.mboundView1, bottom);
        }
        // Listeners are set only on a full invalidation, not on surface changes, because the
        // callback objects stay the same for the binding's life.
        if ((8 & dirtyFlags) != 0) {
            this.battleRecordingSettings.setOnClickListener(this.mCallback28);
            this.mboundView3.setOnClickListener(this.mCallback29);
            this.mboundView4.setOnClickListener(this.mCallback30);
            this.mboundView5.setOnClickListener(this.mCallback31);
            this.mboundView6.setOnClickListener(this.mCallback32);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId) {
        // Maps the source id to a request: 1 is ExportRecording, 2 is StartApp, 3 is StartNetwork,
        // 4 is StartOverride and 5 is StartMetaFeature. Other ids, or a null mSelf, send nothing.
        SettingsDesign.Request request = null;
        if (sourceId != 1) {
            if (sourceId != 2) {
                if (sourceId != 3) {
                    if (sourceId != 4) {
                        if (sourceId == 5) {
                            SettingsDesign design = this.mSelf;
                            if (design != null) {
                                request = SettingsDesign.Request.StartMetaFeature;
                            }
                            // request stays null exactly when mSelf is null, so this check also
                            // keeps design.request from being called on null.
                            if (request != null) {
                                design.request(request);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    SettingsDesign design = this.mSelf;
                    if (design != null) {
                        request = SettingsDesign.Request.StartOverride;
                    }
                    if (request != null) {
                        design.request(request);
                        return;
                    }
                    return;
                }
                SettingsDesign design = this.mSelf;
                if (design != null) {
                    request = SettingsDesign.Request.StartNetwork;
                }
                if (request != null) {
                    design.request(request);
                    return;
                }
                return;
            }
            SettingsDesign design = this.mSelf;
            if (design != null) {
                request = SettingsDesign.Request.StartApp;
            }
            if (request != null) {
                design.request(request);
                return;
            }
            return;
        }
        SettingsDesign design = this.mSelf;
        if (design != null) {
            request = SettingsDesign.Request.ExportRecording;
        }
        if (request != null) {
            design.request(request);
        }
    }
}
