package androidx.collection.internal;

import android.media.CamcorderProfile;

import androidx.camera.camera2.internal.CamcorderProfileHelper;
import androidx.fragment.app.FragmentManagerViewModel;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider$Factory;
import androidx.lifecycle.viewmodel.MutableCreationExtras;
import androidx.room.RoomDatabase$MigrationContainer;

import com.google.android.datatransport.runtime.SafeLoggingExecutor;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.gms.dynamite.zze;
import com.google.android.material.shape.MarkerEdgeTreatment;
import com.google.android.material.shape.ShapePath;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.RestrictedComponentContainer;
import com.google.mlkit.common.model.CustomRemoteModel;
import com.google.mlkit.common.model.RemoteModelManager$RemoteModelManagerRegistration;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.internal.zzg;
import com.google.mlkit.vision.barcode.internal.zzi;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Executors;

public class Lock implements CamcorderProfileHelper, ViewModelProvider$Factory, Factory, ComponentFactory {
    public final int $r8$classId;

    public Lock(int i) {
        this.$r8$classId = i;
    }

    public boolean isPrecomputedText(CharSequence charSequence) {
        return false;
    }

    @Override
    public Object create(RestrictedComponentContainer container) {
        // Only ids 14 and 15 are special-cased; any other id builds zzg from its three container
        // dependencies.
        switch (this.$r8$classId) {
            case 14:
                Set setOf = container.setOf(RemoteModelManager$RemoteModelManagerRegistration.class);
                RoomDatabase$MigrationContainer migrationContainer = new RoomDatabase$MigrationContainer();
                migrationContainer.mMigrations = new HashMap();
                // All registrations share the CustomRemoteModel.class key, so only the last one
                // iterated stays in the map; an empty set leaves the map empty.
                for (RemoteModelManager$RemoteModelManagerRegistration registration : (Set<RemoteModelManager$RemoteModelManagerRegistration>) setOf) {
                    HashMap map = migrationContainer.mMigrations;
                    // A null registration throws NullPointerException here before anything is
                    // stored.
                    registration.getClass();
                    Class<? extends CustomRemoteModel> cls = CustomRemoteModel.class;
                    map.put(cls, registration.zzb);
                }
                return migrationContainer;
            case 15:
                // Passes a provider, not an instance, so zze is resolved only when the
                // registration asks for it.
                return new RemoteModelManager$RemoteModelManagerRegistration(container.getProvider(zze.class));
            default:
                return new zzg((zzi) container.get(zzi.class), (ExecutorSelector) container.get(ExecutorSelector.class), (MlKitContext) container.get(MlKitContext.class));
        }
    }

    @Override
    public boolean hasProfile(int i, int i2) {
        return CamcorderProfile.hasProfile(i, i2);
    }

    public boolean forceIntersection() {
        return this instanceof MarkerEdgeTreatment;
    }

    @Override
    public CamcorderProfile get(int i, int i2) {
        return CamcorderProfile.get(i, i2);
    }

    @Override
    public ViewModel create(Class cls) {
        // Ignores the requested class and always returns a new FragmentManagerViewModel.
        return new FragmentManagerViewModel(true);
    }

    public void getEdgePath(float f, float f2, float f3, ShapePath shapePath) {
        shapePath.lineTo(f, 0.0f);
    }

    @Override
    public ViewModel create(Class cls, MutableCreationExtras mutableCreationExtras) {
        // The creation extras are ignored.
        return create(cls);
    }

    @Override
    public Object get() {
        // Each call creates a new single-thread executor, so its tasks run one at a time in
        // submission order.
        return new SafeLoggingExecutor(Executors.newSingleThreadExecutor());
    }
}
