/*
 * Builds a ready-made app_chimera cache directory for GMS Core from the APKs found under a system
 * image root. process drives the work: getApks parses the container APK, the optional Play Games
 * APK and the module APKs (sorted by name) into ChimeraApk records through addApk.
 * createConfiguration merges their Chimera manifests into an InstalledModules proto that is
 * written as a flat buffer, and createStagedApks and createModuleSetRecords produce two protobuf
 * files. Module APKs are then symlinked, their compressed native libraries extracted, and
 * permissions and ownership applied. Two identifiers are shared by the configuration builders:
 * each APK's list position (mApkIndex) and each module's position in the module list sorted by id,
 * so the order getApks builds must stay stable.
 */
package org.chromium.arc.cachebuilder;

import com.google.android.chimera.container.internal.fb.InstalledModules;
import com.google.android.chimera.container.internal.nano.Configuration;
import com.google.android.chimera.container.internal.nano.Features;
import com.google.android.chimera.manifest.nano.Manifest;
import com.google.android.gms.chimera.container.nano.ModuleSets;
import com.google.common.logging.nano.ChimeraModulesProto;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility to build GMS Core cache from existing set of GMS Core APKs.
 * See command line options in {@link #main(String[])}.
 *
 * All required cache files are build by parsing GMS Core prebuilt APKs of supported versions.
 *
 */
public class GmsCoreCacheGenerator {
    /**
     * Provide human readable name of the program for logs.
     */
    private static final String PROGRAM_NAME = "ARC GMS Core Cache builder";


    /**
     * GMS Core configuration version that is supported by current implementation.
     */
    private static final int TARGET_GMS_CORE_CONFIG_VERSION = 13;

    /**
     * Array of modules to be filtered out from the cache.
     * By default, no module is filtered.
     */
    private static final String[] BLACKLISTED_MODULES = null;

    /**
     * Path to GMS Core chimera manifiest in APK.
     */
    private static final String CHIMERA_MANIFEST = "assets/ChimeraManifest.pb";
    /**
     * Path to GMS Core chimera module set in APK.
     */
    private static final String CHIMERA_MODULE_SET = "assets/ChimeraModuleSet.pb";

    /**
     * Both values are copied unchanged into the generated configuration by createConfiguration.
     */
    private static final String CONFIG_CHANGE_PERMISSION = "com.google.android.gms.chimera.permission.CONFIG_CHANGE";
    private static final String CONTENT_PROVIDER_AUTHORITY = "com.google.android.gms.chimera";

    /**
     * Zip entries under this prefix are the native libraries; the prefix is cut off when
     * extracting, so an entry lib/x86/libfoo.so lands at n/x86/libfoo.so under the module's
     * folder.
     */
    private static final String LIB_PREFIX = "lib/";

    /**
     * Generates set of cache files from GMS Core prebuilt APKs, stored on SDK.
     *
     * @param systemRoot - root directory for the built system image. Expected that it contains at /system/priv-app/...
     * @param outputDir - path for the built cache directory
     * @param verbose - if verbose logging is required.
     * @return false if GMS Core is not found or its version is not supported.
     *
     * @throws InvalidStructureException if APK or APK system image is malformed.
     * @throws IOException when reading APK, system image or writing cache files.
     * @throws NoSuchAlgorithmException when calculating of APK digests.
     *
     *
     */
    public static boolean process(@Nonnull Path systemRoot, @Nonnull Path outputDir, boolean verbose) throws InvalidStructureException, IOException, NoSuchAlgorithmException {
        // getApks always adds the container APK first, so element 0 is the container whenever the
        // list is non-empty; an empty list means the container APK file was absent.
        List<ChimeraApk> chimeraApks = getApks(systemRoot, verbose);
        int gmsCoreShortVersion;

        if (chimeraApks.isEmpty()) {
            System.err.println("GSM Core is not found.");
            return false;
        }
        // The container's version name prefix selects a short version number that later decides
        // native library folder creation and module set records; for example "12.8.31 (...)"
        // matches "12.8." and gives 19, and any other prefix stops with false.
        if (chimeraApks.get(0).mPackage.getVersionName().startsWith("12.6.")) {
            gmsCoreShortVersion = 18;
        } else if (chimeraApks.get(0).mPackage.getVersionName().startsWith("12.8.")) {
            gmsCoreShortVersion = 19;
        } else if (chimeraApks.get(0).mPackage.getVersionName().startsWith("15.0.")) {
            gmsCoreShortVersion = 24;
        } else {
            System.err.println("Unsupported GSM Core version: " + chimeraApks.get(0).mPackage.getVersionName());
            return false;
        }

        // getApks reads the same properties on its own, so both calls see the same SDK level.
        Map<String, String> propMap = Utils.readSystemProperties(systemRoot);
        int targetSdkVersion = Utils.getSdkVersion(propMap);

        // Prepare output directory with required cache files.
        Path appChimeraDir = outputDir.resolve("app_chimera");
        Files.createDirectories(appChimeraDir);

        // Permission sets as octal modes: rw is 0600, rwr 0644, rwxx 0711, rwxxr 0751, rwxxrw 0771
        // and rwxr 0755; each later set is copied from an earlier one and extended.
        Set<PosixFilePermission> rw = new HashSet<>();
        rw.add(PosixFilePermission.OWNER_READ);
        rw.add(PosixFilePermission.OWNER_WRITE);

        Set<PosixFilePermission> rwr = new HashSet<>(rw);
        rwr.add(PosixFilePermission.GROUP_READ);
        rwr.add(PosixFilePermission.OTHERS_READ);

        Set<PosixFilePermission> rwxx = new HashSet<>();
        rwxx.add(PosixFilePermission.OWNER_READ);
        rwxx.add(PosixFilePermission.OWNER_WRITE);
        rwxx.add(PosixFilePermission.OWNER_EXECUTE);
        rwxx.add(PosixFilePermission.GROUP_EXECUTE);
        rwxx.add(PosixFilePermission.OTHERS_EXECUTE);

        // Copying rwxx keeps owner rwx and group/other execute, then group read gives 0751.
        Set<PosixFilePermission> rwxxr = new HashSet<>(rwxx);
        rwxxr.add(PosixFilePermission.GROUP_READ);

        Set<PosixFilePermission> rwxxrw = new HashSet<>(rwxxr);
        rwxxrw.add(PosixFilePermission.GROUP_WRITE);

        // Built from rwxxr, not rwxxrw, so others gain read without group gaining write: 0755.
        Set<PosixFilePermission> rwxr = new HashSet<>(rwxxr);
        rwxr.add(PosixFilePermission.OTHERS_READ);

        // createConfiguration runs first; when the blocked-module list is set it shrinks the
        // manifest arrays held by the ChimeraApk objects, and every later step sees the shortened
        // arrays.
        Configuration.InstalledModules configuration = createConfiguration(chimeraApks);
        InstalledModules im = FlatBufferUtils.fromProto(configuration);

        // writeConfiguration returns the file path, which is passed straight on to receive mode
        // 0644.
        Files.setPosixFilePermissions(FlatBufferUtils.writeConfiguration(appChimeraDir.resolve("current_config.fb"), im), rwr);

        // Both protobuf files get owner-only 0600, unlike the flat-buffer configuration.
        Files.setPosixFilePermissions(Files.write(appChimeraDir.resolve("current_fileapks.pb"), Configuration.StagedApks.toByteArray(createStagedApks(systemRoot, chimeraApks))), rw);
        Files.setPosixFilePermissions(Files.write(appChimeraDir.resolve("stored_modulesets.pb"), ModuleSets.ModuleSetRecords.toByteArray(createModuleSetRecords(gmsCoreShortVersion))), rw);

        Path m = appChimeraDir.resolve("m");
        // createDirectory, unlike createDirectories, throws FileAlreadyExistsException if m
        // already exists, so the output directory must not hold an earlier m folder.
        Files.createDirectory(m);
        Files.setPosixFilePermissions(m, rwxx);
        // Only type 3 module APKs get an install path in getApks, so the container and Play Games
        // APKs skip the loop body.
        for (ChimeraApk apk : chimeraApks) {
            if (apk.mInstallPath == null) {
                // Only module APKs are relocated.
                continue;
            }

            // The owner folder is the zero-padded index folder from resolveModuleInstallPath, e.g.
            // install path .../m/00000003/foo.apk gives m/00000003.
            Path owner = m.resolve(apk.mInstallPath.getParent().getFileName());
            Files.createDirectories(owner);
            Files.setPosixFilePermissions(owner, rwxx);
            Path soPath = owner.resolve("n");

            // The link target is made absolute from the root, so it names the APK as it sits in
            // the device image rather than on the build host; the link is named after the install
            // file name.
            Files.createSymbolicLink(owner.resolve(apk.mInstallPath.getFileName()), Paths.get("/").resolve(apk.getPath()));
            // firstLibrary turns true once the n folder exists, so it is created and given 0755 at
            // most once per module.
            boolean firstLibrary = false;

            // Native library directory always exists for older GMS Core or SDK up to 25.
            if (gmsCoreShortVersion < 19 || targetSdkVersion <= 25) {
                Files.createDirectories(soPath);
                Files.setPosixFilePermissions(soPath, rwxr);
                firstLibrary = true;
            }

            ZipFile zip = null;
            try {
                // The APK is read from its host location under systemRoot, not through the symlink
                // made above.
                zip = new ZipFile(systemRoot.resolve(apk.getPath()).toFile());
                Enumeration<? extends ZipEntry> zipEntries = zip.entries();
                while (zipEntries.hasMoreElements()) {
                    ZipEntry entry = zipEntries.nextElement();
                    // Only compressed native libraries are extracted.
                    if (entry.getName().startsWith(LIB_PREFIX) && (entry.getMethod() != ZipEntry.STORED)) {
                        if (!firstLibrary) {
                            Files.createDirectories(soPath);
                            Files.setPosixFilePermissions(soPath, rwxr);
                            firstLibrary = true;
                        }

                        // Removing the prefix keeps the remaining subpath, so nested folders such
                        // as the ABI folder are rebuilt under n.
                        Path libraryPath = soPath.resolve(entry.getName().substring(LIB_PREFIX.length()));
                        Files.createDirectories(libraryPath.getParent(), PosixFilePermissions.asFileAttribute(rwxr));
                        InputStream in = null;
                        try {
                            in = zip.getInputStream(entry);
                            // Files.copy without options throws if the target already exists, so
                            // two entries mapping to one path abort the run.
                            Files.copy(in, libraryPath);
                            Files.setPosixFilePermissions(libraryPath, rwxr);
                        } finally {
                            Utils.closeQuietly(in);
                        }
                    }
                }
            } finally {
                Utils.closeQuietly(zip);
            }
        }

        // Directory modes for the two roots are applied only after all content is written:
        // outputDir 0751 and app_chimera 0771.
        Files.setPosixFilePermissions(outputDir, rwxxr);
        Files.setPosixFilePermissions(appChimeraDir, rwxxrw);

        // Owned by uid/gid 665360.
        Utils.chownRecursively(outputDir, Constants.ANDROID_SHARED_GOOGLE_UGID, Constants.ANDROID_SHARED_GOOGLE_UGID);
        // Reached only after every file, link and permission step has succeeded; any failure
        // leaves by exception.
        return true;
    }

    /**
     * Parses one APK into a ChimeraApk and appends it; its apk index is the list size before the
     * append, so the index always equals its list position. relocationPath is null for the
     * container and Play Games APKs and an install path for modules, and type is the numeric kind
     * chosen by getApks.
     */
    private static void addApk(@Nonnull List<ChimeraApk> chimeraApks, int targetSdkVersion, @Nonnull Path systemRoot, @Nonnull Path apk, @Nullable Path relocationPath,
                               int type, boolean verbose) throws IOException, InvalidStructureException {
        if (verbose) {
            System.out.println("Processing APK: " + apk);
        }

        // The APK argument is relative to systemRoot; this host path is used for the zip and the
        // file timestamp.
        Path apkFullPath = systemRoot.resolve(apk);
        // Parse android manifest to get required basic information about APK, like versions and requested APIs.
        Package pkg = PackageParser.parse(systemRoot, apk, targetSdkVersion);

        // All three resources start null so the finally block can close whatever was opened before
        // a failure.
        ZipFile zip = null;
        InputStream manifest = null;
        InputStream mset = null;
        try {
            zip = new ZipFile(apkFullPath.toFile());
            // A missing Chimera manifest is reported as IOException, which main reports as a read
            // failure with exit code -3.
            ZipEntry manifestEntry = zip.getEntry(CHIMERA_MANIFEST);
            if (manifestEntry == null) {
                throw new IOException(apkFullPath + " is mailformed, no '" + CHIMERA_MANIFEST + "' entry.");
            }

            // Parse Chimera manifest proto buf with Chimera specific information about APK.
            manifest = zip.getInputStream(manifestEntry);
            // Utils.readProtoBytes supplies the bytes that the nano proto parser expects.
            Manifest.ManifestList manifestList = Manifest.ManifestList.parseFrom(Utils.readProtoBytes(manifest));

            // Chimera module set information, optional.
            ModuleSets.ChimeraModuleSet chimeraModuleSet = null;
            // A missing module set entry is allowed and leaves chimeraModuleSet null;
            // createFeatures checks for that null.
            ZipEntry moduleSetEntry = zip.getEntry(CHIMERA_MODULE_SET);
            if (moduleSetEntry != null) {
                mset = zip.getInputStream(moduleSetEntry);
                chimeraModuleSet = ModuleSets.ChimeraModuleSet.parseFrom(Utils.readProtoBytes(mset));
            }

            if (verbose) {
                System.out.println("Chimera manifest:");
                System.out.println(manifestList.toString());
                if (moduleSetEntry != null) {
                    System.out.println("Chimera module set:");
                    System.out.println(chimeraModuleSet.toString());
                } else {
                    System.out.println("Chimera module set is not found.");
                }
            }

            // Chimera APK adapter, which has access to all the required information about the APK.
            ChimeraApk chimeraApk = new ChimeraApk(
                    apk,
                    type,
                    chimeraApks.size(),
                    relocationPath,
                    Files.getLastModifiedTime(apkFullPath).toMillis(),
                    pkg,
                    manifestList,
                    chimeraModuleSet);

            // The APK is appended only after every parse step succeeded, so a failure leaves the
            // list unchanged.
            chimeraApks.add(chimeraApk);
        } finally {
            // Resources are closed in reverse order of opening, the zip file last.
            Utils.closeQuietly(mset);
            Utils.closeQuietly(manifest);
            Utils.closeQuietly(zip);
        }
    }

    /**
     * Collects GMS Core component APK metadata, taken from APK's meta data files.
     *
     * Collected are the GMS Core container APK, the Play Games APK when present,
     * and the module APKs of the container.
     *
     * @param systemRoot - root of system image with GMS Core files.
     * @param verbose - if verbose information is required.
     * @return list of collected all Chimera adapters for APKs and Apps, related to GMS Core.
     * @throws InvalidStructureException if some file or APK metadata cannot be read or parsed.
     * @throws IOException on every I/O operation error.
     */
    @Nonnull
    public static List<ChimeraApk> getApks(@Nonnull Path systemRoot, boolean verbose) throws InvalidStructureException, IOException {
        // The list is built in a fixed order: container at index 0, Play Games next when present,
        // then modules by file name; mApkIndex values and apk descriptor positions depend on that
        // order.
        List<ChimeraApk> chimeraApks = new ArrayList<>();

        Map<String, String> propMap = Utils.readSystemProperties(systemRoot);
        int targetSdkVersion = Utils.getSdkVersion(propMap);
        String name;

        // At SDK level PI_SDK_VERSION the container lives in a folder with a different name;
        // otherwise the default folder is used.
        if (targetSdkVersion == Constants.PI_SDK_VERSION) {
            name = "PrebuiltGmsCoreArcRelease";
        } else {
            name = "PrebuiltGmsCoreRelease";
        }
        // Paths stay relative so they can be both resolved against systemRoot on the host and
        // stored as image paths.
        Path gmsDir = Paths.get("system/priv-app").resolve(name);
        Path apk = gmsDir.resolve(name + ".apk");
        // No container APK means no GMS Core; an empty list is returned and process reports it and
        // returns false.
        if (!Files.exists(systemRoot.resolve(apk))) {
            return chimeraApks;
        }
        // Type 1 marks the container, which has no relocation path.
        addApk(chimeraApks, targetSdkVersion, systemRoot, apk, null, 1, verbose);

        Path gamesApk = Paths.get("system/app/PlayGamesRelease/PlayGamesRelease.apk");
        if (Files.exists(systemRoot.resolve(gamesApk))) {
            // Type 2 marks Play Games, also not relocated.
            addApk(chimeraApks, targetSdkVersion, systemRoot, gamesApk, null, 2, verbose);
        }

        // Module APKs sorted by file name.
        Set<String> filesSet = new TreeSet<>();
        // Module APKs are expected in the app_chimera/m folder inside the container's folder.
        Path modulesDir = gmsDir.resolve("app_chimera/m");
        // newDirectoryStream throws NoSuchFileException when this folder is absent, so a container
        // without modules fails with IOException rather than the message below.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(systemRoot.resolve(modulesDir))) {
            for (Path p: directoryStream) {
                // Folders are skipped and only names ending in .apk are kept; the TreeSet sorts
                // them and drops duplicates.
                if (!Files.isDirectory(p) && p.toUri().toString().endsWith(".apk")) {
                    filesSet.add(p.getFileName().toString());
                }
            }
        }

        // A container folder whose module folder holds no APK is treated as malformed.
        if (filesSet.isEmpty()) {
            throw new InvalidStructureException("No asset found for GMS container in " + systemRoot.resolve(modulesDir) + ".");
        }

        // The folder index counts only modules, starting at 0, so a.apk and b.apk get folders
        // 00000000 and 00000001 even though their list indexes start after the container and Play
        // Games.
        int index = 0;
        for (String file : filesSet) {
            // Type 3 marks a module; each gets a device install path from its folder index and
            // file name.
            addApk(chimeraApks, targetSdkVersion, systemRoot, modulesDir.resolve(file), resolveModuleInstallPath(index++, file), 3, verbose);
        }

        return chimeraApks;
    }

    /**
     * Builds one descriptor per APK in list order, so descriptor i describes the APK whose
     * mApkIndex is i, matching the apkIndex stored in module descriptors.
     */
    @Nonnull
    private static Configuration.ApkDescriptor[] createApkDescriptors(@Nonnull List<ChimeraApk> chimeraApks) {
        Configuration.ApkDescriptor[] descriptors = new Configuration.ApkDescriptor[chimeraApks.size()];

        for (int i = 0; i < chimeraApks.size(); ++i) {
            ChimeraApk apk = chimeraApks.get(i);
            descriptors[i] = new Configuration.ApkDescriptor();
            descriptors[i].apkPackageName = apk.getPackage().getPackageName();
            descriptors[i].setApkVersionName(apk.getPackage().getVersionName());
            descriptors[i].apkVersionCode = apk.getPackage().getVersion();
            descriptors[i].apkType = apk.mType;
            // Only modules get file source type 1 and only Play Games gets config use 2; the
            // container gets neither.
            if (apk.mType == 3) {
                descriptors[i].setFileApkSourceType(1);
            }
            if (apk.mType == 2) {
                descriptors[i].setConfigUse(2);
            }
            // For container and module APKs the API name comes from the first manifest, so these
            // APKs need at least one manifest or the array access throws.
            if (apk.mType != 2) {
                descriptors[i].moduleApiName = apk.mManifestList.manifests[0].getModuleApiName();
            }
            // Modules are described by their device install path; other APKs by their package
            // name.
            if (apk.mInstallPath != null) {
                descriptors[i].apkPath = apk.mInstallPath.toString();
            } else {
                descriptors[i].apkPath = apk.getPackage().getPackageName();
            }
            // Integer division drops the milliseconds, e.g. 12345 ms becomes 12000;
            // createStagedApks truncates the same way.
            descriptors[i].apkTimestamp = apk.mTimeStamp / 1000 * 1000;
            // Each required API is looked up in APK list order and the first APK that provides it
            // wins; the TreeMaps keep APK indexes and API indexes ascending, so output order does
            // not depend on the order of mRequiredApis.
            if (apk.mType != 2) {
                // Map from providing APK index to indexes of the required APIs in it.
                Map<Integer, Set<Integer>> requiredApks = new TreeMap<>();
                for (String requiredApi: apk.mRequiredApis) {
                    int index = -1;
                    for (ChimeraApk inner: chimeraApks) {
                        index = inner.findApi(requiredApi);
                        if (index >= 0) {
                            requiredApks.putIfAbsent(inner.mApkIndex, new TreeSet<>());
                            requiredApks.get(inner.mApkIndex).add(index);
                            break;
                        }
                    }
                    // An API no APK provides raises a RuntimeException with no message, which main
                    // reports under the generic branch with exit code -4.
                    if (index < 0) {
                        throw new RuntimeException();
                    }
                }
                // For example, APIs found in APK 0 at indexes 2 and 0 and in APK 2 at index 1
                // become two entries: APK 0 with [0, 2] and APK 2 with [1].
                descriptors[i].requiredApkInfos = new Configuration.RequiredApkInfo[requiredApks.size()];
                int index = 0;
                for (Map.Entry<Integer, Set<Integer>> entry: requiredApks.entrySet()) {
                    descriptors[i].requiredApkInfos[index] = new Configuration.RequiredApkInfo();
                    descriptors[i].requiredApkInfos[index].setApkIndex(entry.getKey());
                    descriptors[i].requiredApkInfos[index].apiInfoIndexes = new int[entry.getValue().size()];

                    int indx = 0;
                    for (Integer j: entry.getValue()) {
                        descriptors[i].requiredApkInfos[index].apiInfoIndexes[indx++] = j;
                    }
                    index++;
                }
            }
        }
        return descriptors;
    }

    /**
     * Creates container configuration. That metadata describes what additional content (modules)
     * is attached to the existing GMS Core.
     *
     * @param chimeraApks is list of all GMS Core related apks.
     * @return InstalledModules container configuration.
     * @throws InvalidStructureException whenever there is an error in APKs or module APKs.
     */
    @Nonnull
    private static Configuration.InstalledModules createConfiguration(@Nonnull List<ChimeraApk> chimeraApks) throws InvalidStructureException {
        // Fills the configuration in an order with dependencies: manifests are filtered first,
        // then module descriptors are built and indexed, and only then are descriptors, API infos,
        // the merged manifest and features made, all of which look up module positions through
        // moduleIndexes.
        Configuration.InstalledModules configuration = new Configuration.InstalledModules();

        // Filtering must come before any collection step so that blocked modules appear nowhere in
        // the configuration.
        filterOutBlacklistedModules(chimeraApks);

        // Unique set of modules.
        Set<Configuration.ModuleDescriptor> moduleDescriptors = createModuleDescriptors(chimeraApks);
        // The array keeps the TreeSet order, ascending module id, and those positions become the
        // module indexes.
        configuration.moduleDescriptors = moduleDescriptors.toArray(new Configuration.ModuleDescriptor[moduleDescriptors.size()]);

        // Map from module id to position in the sorted unique module list.
        Map<String, Integer> moduleIndexes = createModuleIndexing(configuration.moduleDescriptors);

        // The fixed version is written no matter which supported GMS Core version was found.
        configuration.version = TARGET_GMS_CORE_CONFIG_VERSION;
        configuration.configChangePermission = CONFIG_CHANGE_PERMISSION;
        configuration.contentProviderAuthority = CONTENT_PROVIDER_AUTHORITY;
        // With the constant null, the field is left null.
        configuration.blacklistedModules = BLACKLISTED_MODULES;
        configuration.apkDescriptors = createApkDescriptors(chimeraApks);
        // API infos are appended in APK, manifest and provided-API order; the module index of each
        // comes from its manifest.
        configuration.apiInfos = createApiInfos(chimeraApks, moduleIndexes);

        // For the container, use 'container-only' module set.
        configuration.moduleSetInfos = createModuleSetInfo(chimeraApks.get(0));

        // The merged manifest combines entries from every APK's manifests; each entry records its
        // module index from moduleIndexes.
        configuration.mergedManifest = new Manifest.ModuleManifest();
        // Proxies, bound services, metadata and intent operations set module indexes in place on
        // the objects taken from the parsed manifests before collecting them.
        configuration.mergedManifest.setPackagePrefix("com.google.android.gms");

        configuration.mergedManifest.activityProxies = createProxies(chimeraApks, moduleIndexes, Manifest.Activity.class);
        configuration.mergedManifest.providerProxies = createProxies(chimeraApks, moduleIndexes, Manifest.Provider.class);
        configuration.mergedManifest.receiverProxies = createProxies(chimeraApks, moduleIndexes, Manifest.Receiver.class);
        configuration.mergedManifest.serviceProxies = createProxies(chimeraApks, moduleIndexes, Manifest.Service.class);
        configuration.mergedManifest.boundServices = createBoundServices(chimeraApks, moduleIndexes);

        configuration.mergedManifest.metadata = createMetadatas(chimeraApks, moduleIndexes);
        configuration.mergedManifest.intentOperationsV2 = createIntentOperationsV2(chimeraApks, moduleIndexes);

        // Features are keyed by name only, so each feature name appears once in the result.
        configuration.features = createFeatures(chimeraApks);

        return configuration;
    }

    /**
     * The apk index ties the module to the APK that declared it and to that APK's descriptor
     * position.
     */
    @Nonnull
    private static Configuration.ModuleDescriptor createModuleDescriptor(@Nonnull Manifest.ModuleManifest manifest, @Nonnull String id, @Nonnull ChimeraApk apk) {
        Configuration.ModuleDescriptor module = new Configuration.ModuleDescriptor();
        module.moduleVersion = manifest.getModuleVersion();
        module.apkIndex = apk.mApkIndex;
        module.moduleId = id;
        return module;
    }

    /**
     * Replaces each APK's manifest array in place with one lacking the blocked module ids; with
     * BLACKLISTED_MODULES null it does nothing.
     */
    private static void filterOutBlacklistedModules(@Nullable List<ChimeraApk> chimeraApks) {
        if (BLACKLISTED_MODULES == null) {
            return;
        }
        
        Set<String> blackList= new HashSet<>(Arrays.asList(BLACKLISTED_MODULES));
        for (ChimeraApk apk: chimeraApks) {
            apk.mManifestList.manifests = Arrays.stream(apk.mManifestList.manifests).filter(m -> !blackList.contains(m.getModuleId())).toArray(Manifest.ModuleManifest[]::new);
        }
    }

    /**
     * The TreeSet compares only module ids; add keeps the existing element on a duplicate, so when
     * two APKs declare the same id the one earlier in the list owns the module.
     */
    @Nonnull
    private static Set<Configuration.ModuleDescriptor> createModuleDescriptors(@Nonnull List<ChimeraApk> chimeraApks) {
        Set<Configuration.ModuleDescriptor> moduleDescriptors = new TreeSet<>(new Comparator<Configuration.ModuleDescriptor>() {
            public int compare(Configuration.ModuleDescriptor d1, Configuration.ModuleDescriptor d2) {
                return d1.moduleId.compareTo(d2.moduleId);
            }
        });

        for (ChimeraApk apk: chimeraApks) {
            for (Manifest.ModuleManifest manifest: apk.mManifestList.manifests) {
                moduleDescriptors.add(createModuleDescriptor(manifest, manifest.getModuleId(), apk));
            }
        }

        return moduleDescriptors;
    }

    /**
     * Maps each module id to its array position; ids are unique here because the array came from a
     * set keyed by id.
     */
    @Nonnull
    private static Map<String, Integer> createModuleIndexing(Configuration.ModuleDescriptor[] moduleDescriptors) {
        Map<String, Integer> ids = new HashMap<>();
        for (int i = 0; i < moduleDescriptors.length; i++) {
            ids.put(moduleDescriptors[i].moduleId, i);
        }
        return ids;
    }

    /**
     * Resolves a manifest to its position in the sorted module list; an id missing from the map
     * throws, so every manifest read later must have been present when the descriptors were built.
     */
    private static int getModuleIndex(@Nonnull Map<String, Integer> locationsMap, @Nonnull Manifest.ModuleManifest manifest) throws InvalidStructureException {
        String id = manifest.getModuleId();
        // com.google.android.gms.ota.phone is resolved through its single alias.
        if (id.equals("com.google.android.gms.ota.phone") && manifest.moduleAliases.length == 1) {
            id = manifest.moduleAliases[0];
        }
        // getOrDefault with -1 turns a missing id into the error below rather than a null unboxing
        // failure.
        int location = locationsMap.getOrDefault(id, -1);

        if (location < 0) {
            throw new InvalidStructureException("Cannot find module: " + id + ".");
        }
        return location;
    }

    /**
     * Collects proxies of the given component type from all manifests, sorted by container name.
     * Fields and setModuleIndex are accessed through reflection, since the component classes
     * share no common interface.
     */
    @Nonnull
    private static <T> T[] createProxies(@Nonnull List<ChimeraApk> chimeraApks,
                                         @Nonnull Map<String, Integer> locationsMap,
                                         @Nonnull Class<T> clazz) throws InvalidStructureException {
        // For a component class such as Manifest.Activity the reflected names become the field
        // containerActivity on the component and the field activityProxies on ModuleManifest; the
        // class must follow that naming for this to work.
        try {
            Field name = clazz.getField("container" + clazz.getSimpleName());
            Field proxies = Manifest.ModuleManifest.class.getField(clazz.getSimpleName().toLowerCase() + "Proxies");
            // The setter is looked up lazily from the first component that needs it and then
            // reused for the rest.
            Method setModuleIndex = null;
            // Components are ordered by container name; a later component with an already present
            // name is not added, even though its module index was already set.
            Set<T> set = new TreeSet<>(new Comparator<T>() {
                public int compare(T a1, T a2) {
                    try {
                        return ((String) name.get(a1)).compareTo((String) name.get(a2));
                    } catch (IllegalAccessException e) {
                        // this exception should not happen
                        throw new RuntimeException(e);
                    }
                }
            });

            for (ChimeraApk apk: chimeraApks) {
                for (Manifest.ModuleManifest manifest: apk.mManifestList.manifests) {
                    for (T component: (T[]) proxies.get(manifest)) {
                        // Avoid calling setModuleIndex for module index zero.
                        int moduleIndex = getModuleIndex(locationsMap, manifest);
                        if (moduleIndex != 0) {
                            if (setModuleIndex == null) {
                                setModuleIndex = component.getClass().getMethod("setModuleIndex", int.class);
                            }
                            setModuleIndex.invoke(component, moduleIndex);
                        }
                        set.add(component);
                    }
                }
            }

            // Array.newInstance creates an array of the real component type, so the unchecked cast
            // to T[] holds at runtime.
            return set.toArray((T[]) Array.newInstance(clazz, set.size()));
        } catch (NoSuchFieldException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
            throw new InvalidStructureException("Cannot parse proxies.", e);
        } catch (RuntimeException e) {
            throw new InvalidStructureException("Cannot parse proxies.", e);
        }
    }

    /**
     * Bound services are ordered by action name; a later service with the same action is dropped,
     * and module index 0 is left unset as for proxies.
     */
    @Nonnull
    private static Manifest.BoundService[] createBoundServices(@Nonnull List<ChimeraApk> chimeraApks, @Nonnull Map<String, Integer> locationsMap) throws InvalidStructureException{
        Set<Manifest.BoundService> set = new TreeSet<>(new Comparator<Manifest.BoundService>() {
            public int compare(Manifest.BoundService a1, Manifest.BoundService a2) {
                        return a1.getAction().compareTo(a2.getAction());
                }
            });

        for (ChimeraApk apk: chimeraApks) {
            for (Manifest.ModuleManifest manifest: apk.mManifestList.manifests) {
                for (Manifest.BoundService v: manifest.boundServices) {
                    int moduleIndex = getModuleIndex(locationsMap, manifest);
                    if (moduleIndex != 0) {
                        v.setModuleIndex(moduleIndex);
                    }
                    set.add(v);
                }
            }
        }

        return set.toArray(new Manifest.BoundService[set.size()]);
    }

    /**
     * Collect all the metadata into the structure. It slightly differs from other entities,
     * since there is no unique identification between entities, so no sorting is done.
     */
    @Nonnull
    private static Manifest.Metadata[] createMetadatas(@Nonnull List<ChimeraApk> chimeraApks, @Nonnull Map<String, Integer> locationsMap) throws InvalidStructureException{
        List<Manifest.Metadata> result = new ArrayList<>();

        for (ChimeraApk apk: chimeraApks) {
            for (Manifest.ModuleManifest manifest: apk.mManifestList.manifests) {
                for (Manifest.Metadata v: manifest.metadata) {
                    // The index is written into the manifest's own metadata object, so the parsed
                    // manifests are changed as well as collected.
                    int moduleIndex = getModuleIndex(locationsMap, manifest);
                    if (moduleIndex != 0) {
                        v.setModuleIndex(moduleIndex);
                    }
                    result.add(v);
                }
            }
        }

        return result.toArray(new Manifest.Metadata[result.size()]);
    }

    /**
     * Unlike proxies and metadata, the module index is set for every API info, including index 0.
     */
    @Nonnull
    private static Configuration.ApiInfo[] createApiInfos(@Nonnull List<ChimeraApk> chimeraApks, @Nonnull Map<String, Integer> locationsMap) throws InvalidStructureException {
        List<Configuration.ApiInfo> result = new ArrayList<>();

        for (ChimeraApk apk: chimeraApks) {
            for (Manifest.ModuleManifest manifest: apk.mManifestList.manifests) {
                for (Manifest.ProvidedApi api: manifest.providedApis) {
                    Configuration.ApiInfo info = new Configuration.ApiInfo();
                    info.filterRules = api.filterRules;
                    info.setModuleIndex(getModuleIndex(locationsMap, manifest));
                    result.add(info);
                }
            }
        }

        return result.toArray(new Configuration.ApiInfo[result.size()]);
    }

    /**
     * Groups intent operations first by container service and then by action name, merging the
     * module operations of actions that share a name; both maps are TreeMaps, so services and
     * actions come out sorted by name.
     */
    private static Manifest.IntentOperationV2[] createIntentOperationsV2(@Nonnull List<ChimeraApk> chimeraApks, @Nonnull Map<String, Integer> locationsMap) throws InvalidStructureException {
        // container_service --> (
        //      action --> (
        //              module intent operation))
        Map<String, Map<String, Map.Entry<Manifest.IntentOperationV2.Action, List<Manifest.IntentOperationV2.Action.ModuleIntentOperation>>>> services = new TreeMap<>();

        for (ChimeraApk apk: chimeraApks) {
            for (Manifest.ModuleManifest manifest: apk.mManifestList.manifests) {
                for (Manifest.IntentOperationV2 v: manifest.intentOperationsV2) {
                    String id = v.getContainerService();
                    // Every intent operation must name a container service, since it is the
                    // grouping key.
                    if (id == null || id.isEmpty()) {
                        throw new InvalidStructureException("No container service");
                    }
                    if (!services.containsKey(id)) {
                        services.put(id, new TreeMap<>());
                    }
                    Map<String, Map.Entry<Manifest.IntentOperationV2.Action, List<Manifest.IntentOperationV2.Action.ModuleIntentOperation>>> actions = services.get(id);
                    for (Manifest.IntentOperationV2.Action action: v.actions) {
                        for (Manifest.IntentOperationV2.Action.ModuleIntentOperation o: action.moduleIntentOperations) {
                            // Module indexes are set before the operations are merged, while the
                            // owning manifest is still known.
                            int moduleIndex = getModuleIndex(locationsMap, manifest);
                            if (moduleIndex != 0) {
                                o.setModuleIndex(moduleIndex);
                            }
                        }
                        // The first Action object seen for a name is kept as the template; later
                        // actions with that name contribute only their module operations.
                        actions.putIfAbsent(action.getActionName(), new AbstractMap.SimpleImmutableEntry<>(action, new ArrayList<>()));
                        List<Manifest.IntentOperationV2.Action.ModuleIntentOperation> list = actions.get(action.getActionName()).getValue();
                        for (Manifest.IntentOperationV2.Action.ModuleIntentOperation o: action.moduleIntentOperations) {
                            list.add(o);
                        }
                    }
                }
            }
        }

        // Each service becomes one new IntentOperationV2 holding its merged actions.
        Manifest.IntentOperationV2[] result = new Manifest.IntentOperationV2[services.size()];

        int positionService = 0;
        for (Map.Entry<String, Map<String, Map.Entry<Manifest.IntentOperationV2.Action, List<Manifest.IntentOperationV2.Action.ModuleIntentOperation>>>> entry: services.entrySet()) {
            result[positionService] = new Manifest.IntentOperationV2();
            result[positionService].setContainerService(entry.getKey());
            result[positionService].actions = new Manifest.IntentOperationV2.Action[entry.getValue().size()];
            int positionAction = 0;
            for (Map.Entry<String, Map.Entry<Manifest.IntentOperationV2.Action, List<Manifest.IntentOperationV2.Action.ModuleIntentOperation>>> action: entry.getValue().entrySet()) {
                // The kept Action object is reused, and its operation array is replaced by the
                // merged list from every manifest.
                Manifest.IntentOperationV2.Action a = action.getValue().getKey();
                a.moduleIntentOperations = action.getValue().getValue().toArray(new Manifest.IntentOperationV2.Action.ModuleIntentOperation[action.getValue().getValue().size()]);
                // Inside each action there is list of module intent operations. Sorting required.
                Arrays.sort(a.moduleIntentOperations, 0, a.moduleIntentOperations.length, new Comparator<Manifest.IntentOperationV2.Action.ModuleIntentOperation>() {
                    public int compare(Manifest.IntentOperationV2.Action.ModuleIntentOperation v1, Manifest.IntentOperationV2.Action.ModuleIntentOperation v2) {
                        // Higher priority sorts first and ties fall back to ascending operation
                        // name; for example priorities 10 and 5 put the 10 first.
                        int priorityDelta = v2.getPriority() - v1.getPriority();
                        if (priorityDelta != 0) {
                            return priorityDelta;
                        }
                        return v1.getModuleIntentOperationName().compareTo(v2.getModuleIntentOperationName());
                    }
                });
                result[positionService].actions[positionAction++] = a;
            }
            positionService++;
        }

        return result;
    }

    /**
     * Builds the single container-only module set entry from numbers parsed out of the container's
     * version name.
     */
    @Nonnull
    private static ChimeraModulesProto.ChimeraModuleSetInfo[] createModuleSetInfo(@Nonnull ChimeraApk container) throws InvalidStructureException {
        // Could not find a better way to extract separated components then by parsing it. :-/
        // 12.8.31 (712831-302649646)
        String versionName = container.getPackage().getVersionName();
        // The pattern takes a major number, a one-digit minor, a two-digit micro, and then six
        // digits inside the parentheses split into three pairs, followed by a dash and more
        // digits; any other form throws.
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d{1}).(\\d{2}) \\((\\d{2})(\\d{2})(\\d{2})-\\d+\\)");
        Matcher matcher = pattern.matcher(versionName);
        if (!matcher.matches()) {
            throw new InvalidStructureException("Unrecognized GMS Core version: " + versionName);
        }
        // With "12.8.31 (712831-302649646)" the groups give major 12, minor 8, micro 31, flavor
        // 71, arch 28 and density 31.
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        int micro = Integer.parseInt(matcher.group(3));
        int flavor = Integer.parseInt(matcher.group(4));
        int arch = Integer.parseInt(matcher.group(5));
        int density = Integer.parseInt(matcher.group(6));

        ChimeraModulesProto.ChimeraModuleSetInfo[] moduleSetInfos = new ChimeraModulesProto.ChimeraModuleSetInfo[1];
        moduleSetInfos[0] = new ChimeraModulesProto.ChimeraModuleSetInfo();
        String moduleSetId = "container-only";
        moduleSetInfos[0].setModuleSetId(moduleSetId);
        // For that example the variant is 12*100000 + 8*10000 + 31*100 + 71 = 1283171.
        int moduleSetVariant = major * 100000 + minor * 10000 + micro * 100 + flavor;
        moduleSetInfos[0].setModuleSetVariant(moduleSetVariant);
        moduleSetInfos[0].setModuleTargeting(64);
        // The long literals keep the product from overflowing int: 1283171*10000 + 28*100 + 31 =
        // 12831712831.
        moduleSetInfos[0].setModuleSetVersion(moduleSetVariant * 10000L + arch * 100L + density);
        return moduleSetInfos;
    }

    // Folder name is created using original index.
    private static final Path resolveModuleInstallPath(int index, @Nonnull String name) {
        // The index is zero-padded to eight digits, so index 3 and foo.apk give
        // .../app_chimera/m/00000003/foo.apk.
        return Paths.get("/data/user_de/0/com.google.android.gms/app_chimera/m").resolve(String.format("%08d", index)).resolve(name);
    }

    /**
     * Adds a non-optional feature to the name-keyed map, keeping the highest version seen; the map
     * value holds that version for later comparisons.
     */
    private static void addFeature(int apkType, @Nonnull Map<Features.Feature, Long> map, @Nonnull Features.Feature feature) {
        if (feature.getIsOptional()) {
            return;
        }

        // The container flag is set on the feature object itself, true for container (type 1) and
        // module (type 3) APKs and false for Play Games.
        feature.setIsContainer(apkType == 1 || apkType == 3);

        // Only a strictly larger stored version wins; for example a stored 5 keeps out a new 3,
        // while a stored 3 or 5 is replaced by a new 5, taking the new object's container flag.
        if (map.containsKey(feature) && map.get(feature) > feature.getVersion())  {
            // Keep the larger version of an already registered feature.
            return;
        }

        // put keeps an equal key already in the map, so it is removed first to store this feature.
        map.remove(feature);
        map.put(feature, feature.getVersion());
    }

    @Nonnull
    private static Features.Feature[] createFeatures(@Nonnull List<ChimeraApk> chimeraApks) {
        // Both the map order and key equality use only the feature name.
        Map<Features.Feature, Long> map = new TreeMap<>(new Comparator<Features.Feature>() {public int compare(Features.Feature a1, Features.Feature a2) { return a1.getName().compareTo(a2.getName());}});

        for (ChimeraApk apk: chimeraApks) {
            for (Manifest.ModuleManifest manifest: apk.mManifestList.manifests) {
                for (Features.FeatureDescriptor descriptor: manifest.features) {
                    // Manifest feature descriptors are copied into new Feature objects; features
                    // from the module set below are added as they are and marked in place.
                    Features.Feature feature = new Features.Feature();
                    feature.setName(descriptor.getName());
                    feature.setVersion(descriptor.getVersion());
                    addFeature(apk.mType, map, feature);
                }
            }
            // APKs without a module set file skip this loop.
            if (apk.mChimeraModuleSet != null)
            for (Features.Feature feature: apk.mChimeraModuleSet.features) {
                addFeature(apk.mType, map, feature);
            }
        }

        // The keys hold the winning objects, each carrying its version, so the version values are
        // not needed in the result.
        return map.keySet().toArray(new Features.Feature[map.size()]);
    }
    
    @Nonnull
    private static Configuration.StagedApks createStagedApks(@Nonnull Path systemRoot, @Nonnull List<ChimeraApk> chimeraApks) throws NoSuchAlgorithmException, IOException {
        // allModuleDigests is ordered by digest and drops a module whose digest equals an earlier
        // one, while modules keeps every module in list order; stagedApks is ordered by source
        // URI.
        Set<Configuration.ModuleDigest> allModuleDigests = new TreeSet<>(new Comparator<Configuration.ModuleDigest>() {public int compare(Configuration.ModuleDigest d1, Configuration.ModuleDigest d2) { return d1.digest.compareTo(d2.digest); }});
        List<Configuration.ModuleDigest> modules = new ArrayList<>();
        Set<Configuration.StagedApk> stagedApks = new TreeSet<>(new Comparator<Configuration.StagedApk>() {public int compare(Configuration.StagedApk a1, Configuration.StagedApk a2) { return a1.sourceUriString.compareTo(a2.sourceUriString); }});
        // Unique ids count module APKs from 0 in list order.
        int uniqIndex = 0;

        for (ChimeraApk apk : chimeraApks) {
            if (apk.mType != 3) {
                continue;
            }

            Configuration.ModuleDigest digest = new Configuration.ModuleDigest();
            // Module APKs always have an install path from getApks, so this file name is the name
            // used under the m folder.
            digest.apkName = apk.mInstallPath.getFileName().toString();
            digest.uniqueId = uniqIndex;
            // The digest is computed from the APK file on the host under systemRoot.
            digest.digest = Utils.computeDigest(systemRoot.resolve(apk.getPath()));

            digest.setIsLegacy(false);
            modules.add(digest);
            allModuleDigests.add(digest);
            uniqIndex++;
        }

        // The second pass stages only the container and Play Games APKs.
        for (ChimeraApk apk : chimeraApks) {
            if (apk.mType == 3) {
                continue;
            }

            Configuration.StagedApk stagedApk = new Configuration.StagedApk();
            stagedApk.sourceUriString = Constants.FILE_PREFIX + apk.getPath();
            stagedApk.sourcePackageName = apk.getPackage().getPackageName();
            stagedApk.sourceIsInstalledApk = true;
            stagedApk.sourceTimestamp = apk.mTimeStamp / 1000 * 1000;
            stagedApk.sourceVersionCode = apk.getPackage().getVersion();
            // The container's staged entry lists every module digest, duplicates included; Play
            // Games gets source type 3 and no digests.
            if (apk.mType == 1) {
                stagedApk.moduleDigests = modules.toArray(new Configuration.ModuleDigest[modules.size()]);
                stagedApk.sourceType = 1;
            } else {
                stagedApk.sourceType = 3;
            }
            stagedApk.stagingComplete = true;
            stagedApks.add(stagedApk);
        }

        Configuration.StagedApks apks = new Configuration.StagedApks();
        // The next free id equals the number of modules digested, e.g. 4 after ids 0 to 3.
        apks.nextModuleUniqueId = uniqIndex;
        apks.version = 6;
        apks.allModuleDigests = allModuleDigests.toArray(new Configuration.ModuleDigest[allModuleDigests.size()]);
        apks.stagedApks = stagedApks.toArray(new Configuration.StagedApk[stagedApks.size()]);

        return apks;
    }

    /**
     * Writes record version 2, and for short version 19 or later turns off independent module sets
     * explicitly.
     */
    @Nonnull
    private static ModuleSets.ModuleSetRecords createModuleSetRecords(int gmsCoreVersion) {
        ModuleSets.ModuleSetRecords ms = new ModuleSets.ModuleSetRecords();
        ms.setVersion(2);
        if (gmsCoreVersion >= 19) {
            ms.setEnableIndependentModuleSets(false);
        }
        return ms;
    }

    private static void printUsage() {
        // Printed for every argument error before main exits with -1.
        System.err.println(PROGRAM_NAME + ". Usage: --system-root system_root_directory --output-dir output_app_chimera ");
        System.err.println("    --system-root required, specifies root of system directory.");
        System.err.println("    --output-dir required, specify ouput directory with cache files.");
        System.err.println("    --verbose optional, specify if verbose output is required.");
    }

    /**
     * @param args
     * --system-root system_image --output-dir output_directory --verbose yes|true
     * --system-root - directory with installed GMS Core image.
     * --output-dir - for the created app_chimera directory
     * --verbose - if verbose log output is required, false by default
     */

    public static void main(@Nonnull String[] args) {
        // Arguments are read as name and value pairs, so an odd count is rejected at once.
        System.out.println(PROGRAM_NAME + ". Version " + Constants.VERSION);
        if (args.length % 2 != 0) {
            printUsage();
            System.exit(-1);
        }
        Path systemRoot = null;
        Path outputDir = null;
        Boolean verbose = null;
        // Each option may appear once; a repeat or an unknown name stops with the usage text.
        for (int i = 0; i < args.length; i += 2) {
            String name = args[i];
            String value = args[i + 1];
            switch (name) {
                case "--system-root":
                    if (systemRoot != null) {
                        printUsage();
                        System.exit(-1);
                    }
                    systemRoot = Paths.get(value);
                    break;
                case "--output-dir":
                    if (outputDir != null) {
                        printUsage();
                        System.exit(-1);
                    }
                    outputDir = Paths.get(value);
                    break;
                case "--verbose":
                    if (verbose != null) {
                        printUsage();
                        System.exit(-1);
                    }
                    // Only "yes" or "true", in any case, turn verbose logging on; any other value
                    // turns it off.
                    verbose = "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
                    break;
                default:
                    printUsage();
                    System.exit(-1);
            }
        }

        // Both directories are required; verbose defaults to false when absent.
        if (systemRoot == null || outputDir == null) {
            printUsage();
            System.exit(-1);
        }
        if (verbose == null) {
            verbose = false;
        }

        // Exit codes: 0 on success, 1 when GMS Core is missing or unsupported, -2 on parse errors,
        // -3 on I/O errors, and -4 for anything else, including NoSuchAlgorithmException and
        // unchecked exceptions.
        try {
            if (!process(systemRoot, outputDir, verbose)) {
                System.exit(1);
            }
            System.exit(0);
        } catch (InvalidStructureException e) {
            System.err.println(PROGRAM_NAME + ". Failed to parse.");
            e.printStackTrace();
            System.exit(-2);
        } catch (IOException e) {
            System.err.println(PROGRAM_NAME + ". Failed to read.");
            e.printStackTrace();
            System.exit(-3);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(PROGRAM_NAME + ". Unknown error.");
            e.printStackTrace();
            System.exit(-4);
        }
    }
}
