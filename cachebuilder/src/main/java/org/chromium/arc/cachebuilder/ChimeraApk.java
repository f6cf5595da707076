/*
 * Holds one GMS Core APK with its parsed Chimera manifest list and optional module set, as the
 * caller passes them in. The constructor flattens the required APIs of every manifest into one
 * list once. findApi walks the provided APIs again on each call. Both follow the order of
 * manifestList.manifests and then the order inside each manifest, so positions stay stable for a
 * given manifest list.
 */
package org.chromium.arc.cachebuilder;

import com.google.android.chimera.manifest.nano.Manifest;
import com.google.android.gms.chimera.container.nano.ModuleSets;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One GMS Core APK with its Chimera metadata: the container (type 1), the Play Games APK (type 2)
 * or a module APK (type 3).
 */
public class ChimeraApk {
    private final Path mPath;
    final int mType;
    final int mApkIndex;
    // On-device path a module APK is installed at; null for APKs that stay in place.
    final Path mInstallPath;
    final long mTimeStamp;
    final Package mPackage;
    final Manifest.ManifestList mManifestList;
    final ModuleSets.ChimeraModuleSet mChimeraModuleSet;
    // APIs required by the manifests of this APK, in manifest order.
    final List<String> mRequiredApis = new ArrayList<>();

    public ChimeraApk(@Nonnull Path path, int type, int apkIndex, @Nullable Path installPath,
                      long timeStamp, @Nonnull Package pkg,
                      @Nonnull Manifest.ManifestList manifestList,
                      @Nullable ModuleSets.ChimeraModuleSet chimeraModuleSet) {
        mPath = path;
        mType = type;
        mApkIndex = apkIndex;
        mInstallPath = installPath;
        mTimeStamp = timeStamp;
        mPackage = pkg;
        mManifestList = manifestList;
        mChimeraModuleSet = chimeraModuleSet;
        // Duplicates are kept, so an API required by two manifests appears twice, once for each
        // manifest.
        for (Manifest.ModuleManifest manifest : manifestList.manifests) {
            mRequiredApis.addAll(Arrays.asList(manifest.requiredApis));
        }
    }

    /** Path of the APK relative to the system root. */
    @Nonnull
    public Path getPath() {
        return mPath;
    }

    @Nonnull
    public Package getPackage() {
        return mPackage;
    }

    /**
     * Returns the position of the named API among the APIs this APK provides, counted over its
     * manifests in order, or -1 if it provides no such API.
     */
    public int findApi(@Nonnull String name) {
        // index keeps counting across manifest boundaries: with manifests providing [x, y] and
        // [z], findApi("z") returns 2.
        int index = 0;
        for (Manifest.ModuleManifest manifest : mManifestList.manifests) {
            for (Manifest.ProvidedApi api : manifest.providedApis) {
                // The first match wins, so a name provided twice returns its earlier position.
                if (api.getApiName().equals(name)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }
}
