/*
 * Models one APK for cache building, combining its parsed manifest with values derived from it and
 * from system properties. The constructor pulls the package name, version code and version name
 * and rejects a manifest missing any of them. Later steps fill the rest: setResources must come
 * before applyApplicationFlags so that "@0x" attribute references can resolve.
 * applyApplicationFlags must in turn run before applyCpuAbi, because ABI selection reads
 * FLAG_MULTIARCH and the use32bitAbi setting that the flag pass records. User id, cert id and
 * signature are plain slots set by callers.
 */
package org.chromium.arc.cachebuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Package {

    /**
     * Public flag bits are OR-ed into mPublicFlags. FLAG_MULTIARCH is 1 << 31, the int sign bit,
     * so a set value makes mPublicFlags negative; tests therefore compare the masked value with
     * the flag rather than with zero.
     */
    public static final int FLAG_SYSTEM = 1 << 0;
    public static final int FLAG_DEBUGGABLE = 1 << 1;
    public static final int FLAG_HAS_CODE = 1 << 2;
    public static final int FLAG_PERSISTENT = 1 << 3;
    public static final int FLAG_ALLOW_TASK_REPARENTING = 1 << 5;
    public static final int FLAG_ALLOW_CLEAR_USER_DATA = 1 << 6;
    public static final int FLAG_TEST_ONLY = 1 << 8;
    public static final int FLAG_SUPPORTS_SMALL_SCREENS = 1 << 9;
    public static final int FLAG_SUPPORTS_NORMAL_SCREENS = 1 << 10;
    public static final int FLAG_SUPPORTS_LARGE_SCREENS = 1 << 11;
    public static final int FLAG_RESIZEABLE_FOR_SCREENS = 1 << 12;
    public static final int FLAG_SUPPORTS_SCREEN_DENSITIES = 1 << 13;
    public static final int FLAG_VM_SAFE_MODE = 1 << 14;
    public static final int FLAG_ALLOW_BACKUP = 1 << 15;
    public static final int FLAG_KILL_AFTER_RESTORE = 1 << 16;
    public static final int FLAG_RESTORE_ANY_VERSION = 1 << 17;
    public static final int FLAG_SUPPORTS_XLARGE_SCREENS = 1 << 19;
    public static final int FLAG_LARGE_HEAP = 1 << 20;
    public static final int FLAG_SUPPORTS_RTL = 1 << 22;
    public static final int FLAG_FULL_BACKUP_ONLY = 1 << 26;
    public static final int FLAG_USES_CLEARTEXT_TRAFFIC = 1 << 27;
    public static final int FLAG_EXTRACT_NATIVE_LIBS = 1 << 28;
    public static final int FLAG_HARDWARE_ACCELERATED = 1 << 29;
    public static final int FLAG_MULTIARCH = 1 << 31;

    /**
     * Private flags live in mPrivateFlags, a separate field, so PRIVATE_FLAG_PRIVILEGED sharing
     * the value 1 << 3 with FLAG_PERSISTENT causes no clash.
     */
    public static final int PRIVATE_FLAG_PRIVILEGED = 1 << 3;
    public static final int PRIVATE_FLAG_VENDOR = 1 << 18;

    // Well-known system UIDs.
    public static final int SYSTEM_UID = 1000;
    public static final int PHONE_UID = 1001;
    public static final int BLUETOOTH_UID = 1002;
    public static final int LOG_UID = 1007;
    public static final int NFC_UID = 1027;
    public static final int SE_UID = 1068;
    public static final int SHELL_UID = 2000;

    private final Path mRoot;
    private final Path mPath;
    private final ManifestElement mManifest; // Parsed AndroidManifest.xml file.
    private final String mPackageName;
    private final int mVersion;
    private final String mVersionName;
    private final String mSharedUserId;
    /**
     * Stays 0 until setUserId is called.
     */
    private int mUserId; // Default value is not valid. It will be calculated later.
    private int mCertId = -1; // Default value is not valid. It will be calculated later.
    private Signature mSignature;
    private int mSignatureScheme = 0; // Default value is not valid. It will be calculated later.
    private int mPrivateFlags = 0;
    private int mPublicFlags = 0;
    private String mPrimaryCpuAbi = null;
    private String mSecondaryCpuAbi = null;
    private boolean mUse32bitAbi = false;
    private Map<String, Object> mResources = null; // Parsed resources.arsc

    /**
     * A missing versionCode is detected through the -1 default, so a manifest whose versionCode is
     * literally -1 is rejected the same way. The package name is read without the Android
     * namespace prefix, unlike the other attributes.
     */
    public Package(@Nonnull Path root, @Nonnull Path path, @Nonnull ManifestElement manifest)
            throws InvalidStructureException {
        mRoot = root;
        mPath = path;
        mManifest = manifest;
        mPackageName = mManifest.getStringAttribute("package", null);
        if (mPackageName == null) {
            throw new InvalidStructureException("Package is not found");
        }
        mVersion = mManifest.getAndroidIntAttribute("versionCode", -1);
        if (mVersion == -1) {
            throw new InvalidStructureException("Version code is not found");
        }
        mVersionName = mManifest.getAndroidStringAttribute("versionName", null);
        if (mVersionName == null) {
            throw new InvalidStructureException("Version name is not found");
        }
        mSharedUserId = mManifest.getAndroidStringAttribute("sharedUserId", null);
    }

    @Nonnull
    public Path getFile() {
        // mPath is relative to mRoot; resolving them gives the APK's actual location on disk.
        return mRoot.resolve(mPath);
    }

    @Nonnull
    public Path getRoot() {
        return mRoot;
    }

    @Nonnull
    public Path getPath() {
        return mPath;
    }

    @Nonnull
    public ManifestElement getManifest() {
        return mManifest;
    }

    @Nonnull
    public Signature getSignature() {
        return mSignature;
    }

    public int getSignatureScheme() {
        return mSignatureScheme;
    }

    @Nonnull
    public String getPackageName() {
        return mPackageName;
    }

    public int getVersion() {
        return mVersion;
    }

    @Nonnull
    public String getVersionName() {
        return mVersionName;
    }

    @Nullable
    public String getSharedUserId() {
        return mSharedUserId;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }

    public int getCertId() {
        return mCertId;
    }

    public void setCertId(int certId) {
        mCertId = certId;
    }

    public void setResources(@Nonnull Map<String, Object> resources) {
        mResources = resources;
    }

    public void setSignature(@Nonnull Signature signature, int signatureScheme) {
        mSignature = signature;
        mSignatureScheme = signatureScheme;
    }

    @Nullable
    public String getPrimaryCpuAbi() {
        return mPrimaryCpuAbi;
    }

    @Nullable
    public String getSecondaryCpuAbi() {
        return mSecondaryCpuAbi;
    }

    /**
     * With no uses-sdk element the result is 1. Without targetSdkVersion the result falls back to
     * minSdkVersion; for example, minSdkVersion 21 alone gives 21. More than one uses-sdk element
     * makes getChildByName throw.
     */
    public int getTargetSdkVersion() throws InvalidStructureException {
        ManifestElement usesSdk = mManifest.getChildByName("uses-sdk");
        if (usesSdk == null) {
            // uses-sdk was not defined. It means that application targets the earliest SdkVersion.
            return 1;
        }

        int minSdkVersion = usesSdk.getAndroidIntAttribute("minSdkVersion", 1);
        return usesSdk.getAndroidIntAttribute("targetSdkVersion", minSdkVersion);
    }

    @Nonnull
    public static String[] getCpuAbis(Map<String, String> systemProperties)
            throws InvalidStructureException {

        // A missing property yields null, which is reported the same way as a list with no
        // entries.
        String values = systemProperties.getOrDefault("ro.product.cpu.abilist", null);
        if (values == null) {
            throw new InvalidStructureException("No ABIs");
        }

        // StringTokenizer skips empty fields, so "x86_64,,x86" gives two ABIs, while "" or ","
        // gives none and throws. Order is preserved, and the first entry serves as the base ABI in
        // applyCpuAbi.
        StringTokenizer tokenizer = new StringTokenizer(values, ",");
        if (tokenizer.countTokens() == 0) {
            throw new InvalidStructureException("No ABIs");
        }

        String[] result = new String[tokenizer.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tokenizer.nextToken();
        }

        return result;
    }

    /**
     * Setting the same ABI again is accepted; only a different value throws. The secondary ABI is
     * left unchanged.
     */
    public void setCpuAbi(@Nonnull String primaryCpuAbi) throws InvalidStructureException {
        if (mPrimaryCpuAbi != null && !mPrimaryCpuAbi.equals(primaryCpuAbi)) {
            throw new InvalidStructureException("Conflicting primary CpuAbi: "
                    + mPrimaryCpuAbi + "/" + primaryCpuAbi);
        }
        mPrimaryCpuAbi =  primaryCpuAbi;
    }

    /**
     * Requires a non-empty list in ro.product.cpu.abilist order. Example: found [x86_64, x86] with
     * use32bitAbi set, where x86_64 is in ABI_64_LIST, gives primary x86 and secondary x86_64. If
     * use32bitAbi is set but only one ABI was found, the code falls through and that ABI becomes
     * primary. The secondary ABI is set only for multiArch apps. Unlike setCpuAbi, existing values
     * are overwritten without a conflict check.
     */
    private void applyFoundCpuAbis(@Nonnull List<String> cpuAbis) {
        if (mUse32bitAbi && cpuAbis.size() > 1 && Constants.ABI_64_LIST.contains(cpuAbis.get(0))) {
            mPrimaryCpuAbi = cpuAbis.get(1);
            mSecondaryCpuAbi = cpuAbis.get(0);
            return;
        }

        mPrimaryCpuAbi = cpuAbis.get(0);
        if (cpuAbis.size() > 1
                && (mPublicFlags & FLAG_MULTIARCH) == FLAG_MULTIARCH) {
            mSecondaryCpuAbi = cpuAbis.get(1);
        }
    }

    public void applyCpuAbi(@Nonnull Map<String, String> systemProperties)
            throws InvalidStructureException, IOException {

        // ABIs are taken from ro.product.cpu.abilist.
        // Implementation searches for needed ABI in following way:
        // 1) Checks if APK has libraries for a specific ABI unzipped next to it.
        //    There can be more than one match. Prefered are in ro.product.cpu.abilist order.
        // 2) Checks in the APK if there is a library for a specific ABI.

        String[] cpusTable = getCpuAbis(systemProperties);
        String baseCpuAbi = cpusTable[0];
        Path file = getFile();

        // Try to search for library near the APK.
        // Sequentally check lib dir for libraries with names listed in ABI_TO_LIB_MAP.
        ArrayList<String> foundCpuAbis = new ArrayList<>();
        for (String cpuAbi : cpusTable) {
            // An ABI counts as found if a lib/<abi> directory, or a lib directory under its
            // ABI_TO_LIB_MAP name, exists beside the APK.
            if (Files.exists(file.getParent().resolve("lib").resolve(cpuAbi))
                    || (Constants.ABI_TO_LIB_MAP.containsKey(cpuAbi)
                     && Files.exists(file.getParent().resolve("lib").resolve(
                              Constants.ABI_TO_LIB_MAP.get(cpuAbi))))) {
                foundCpuAbis.add(cpuAbi);
            }
        }

        // Libraries found beside the APK take precedence, and the archive is then never opened.
        if (!foundCpuAbis.isEmpty()) {
            applyFoundCpuAbis(foundCpuAbis);
            return;
        }

        // Try to search for library in the APK package.
        ZipFile zipFile = new ZipFile(file.toFile());
        // Each ABI is added at most once, because the scan stops at its first entry under
        // "lib/<abi>/"; the list keeps the order of cpusTable.
        for (String cpuAbi : cpusTable) {
            String startWithLib = "lib/" + cpuAbi + "/";
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.startsWith(startWithLib)) {
                    foundCpuAbis.add(cpuAbi);
                    break;
                }
            }
        }
        zipFile.close();

        if (!foundCpuAbis.isEmpty()) {
            applyFoundCpuAbis(foundCpuAbis);
            return;
        }


        // No native library was found. Apply the base ABI if the APK's flags have the multiArch
        // bit set, or for the framework package before P.
        boolean applyCpuAbiForFramework = getPackageName().equals("android")
                && Utils.getSdkVersion(systemProperties) < Constants.PI_SDK_VERSION;
        // Only the primary ABI is set here. With no libraries, no multiArch flag and no framework
        // exception, the ABIs keep their earlier values, which are null unless setCpuAbi was
        // called.
        if ((mPublicFlags & FLAG_MULTIARCH)
                == FLAG_MULTIARCH || applyCpuAbiForFramework) {
            mPrimaryCpuAbi = baseCpuAbi;
        }
    }

    public void applyApplicationFlags(@Nonnull Map<String, String> systemProperties)
            throws InvalidStructureException {
        // Without an application element no application flags are set at all, not even the ones
        // whose attributes default to true, such as FLAG_HAS_CODE.
        ManifestElement application = mManifest.getChildByName("application");
        if (application == null) {
            return;
        }

        // Attaching the resource table here lets "@0x" attribute values on this element and its
        // children be resolved. When mResources is null, lookups fall back to a table set on an
        // ancestor.
        application.setResources(mResources);

        // Determine app flags.
        int sdkVersion = Utils.getSdkVersion(systemProperties);
        // Defaults follow the attribute when absent: hasCode, allowClearUserData,
        // extractNativeLibs, hardwareAccelerated and allowBackup default to true, and the rest to
        // false.
        if (application.getAndroidBooleanAttribute("hasCode", true)) {
            mPublicFlags |= FLAG_HAS_CODE;
        }
        if (application.getAndroidBooleanAttribute("persistent", false)) {
            mPublicFlags |= FLAG_PERSISTENT;
        }
        if (application.getAndroidBooleanAttribute("allowTaskReparenting", false)) {
            mPublicFlags |= FLAG_ALLOW_TASK_REPARENTING;
        }
        if (application.getAndroidBooleanAttribute("allowClearUserData", true)) {
            mPublicFlags |= FLAG_ALLOW_CLEAR_USER_DATA;
        }
        if (application.getAndroidBooleanAttribute("testOnly", false)) {
            mPublicFlags |= FLAG_TEST_ONLY;
        }
        if (application.getAndroidBooleanAttribute("vmSafeMode", false)) {
            mPublicFlags |= FLAG_VM_SAFE_MODE;
        }
        if (application.getAndroidBooleanAttribute("largeHeap", false)) {
            mPublicFlags |= FLAG_LARGE_HEAP;
        }
        if (application.getAndroidBooleanAttribute("extractNativeLibs", true)) {
            mPublicFlags |= FLAG_EXTRACT_NATIVE_LIBS;
        }
        if (application.getAndroidBooleanAttribute("fullBackupOnly", false)) {
            mPublicFlags |= FLAG_FULL_BACKUP_ONLY;
        }
        // The default is true when either the device SDK or the app's target SDK is below the P
        // level; for example, an app with no uses-sdk has target 1 and gets true.
        if (application.getAndroidBooleanAttribute(
            "usesCleartextTraffic",
            Math.min(sdkVersion, getTargetSdkVersion()) < Constants.PI_SDK_VERSION)) {
            mPublicFlags |= FLAG_USES_CLEARTEXT_TRAFFIC;
        }
        if (application.getAndroidBooleanAttribute("hardwareAccelerated", true)) {
            mPublicFlags |= FLAG_HARDWARE_ACCELERATED;
        }
        if (application.getAndroidBooleanAttribute("multiArch", false)) {
            mPublicFlags |= FLAG_MULTIARCH;
        }
        if (application.getAndroidBooleanAttribute("supportsRtl", false)) {
            mPublicFlags |= FLAG_SUPPORTS_RTL;
        }
        if (application.getAndroidBooleanAttribute("debuggable", false)) {
            mPublicFlags |= FLAG_DEBUGGABLE;
        }
        // This setting is recorded in a field rather than as a flag, and applyFoundCpuAbis reads
        // it later.
        if (application.getAndroidBooleanAttribute("use32bitAbi", false)) {
            mUse32bitAbi = true;
        }
        // The kill-after-restore, restore-any-version and full-backup flags inside are considered
        // only when allowBackup is true and a backupAgent attribute is present.
        if (application.getAndroidBooleanAttribute("allowBackup", true)) {
            mPublicFlags |= FLAG_ALLOW_BACKUP;
            if (application.getAttribute(
                    "http://schemas.android.com/apk/res/android:backupAgent") != null) {
                // backupAgent is specified.
                // killAfterRestore is true by default.
                if (application.getAndroidBooleanAttribute(
                        "killAfterRestore", true)) {
                    mPublicFlags |= FLAG_KILL_AFTER_RESTORE;
                }
                if (application.getAndroidBooleanAttribute(
                        "restoreAnyVersion", false)) {
                    mPublicFlags |= FLAG_RESTORE_ANY_VERSION;
                }
                if (application.getAndroidBooleanAttribute(
                        "fullBackupOnly", false)) {
                    mPublicFlags |= FLAG_FULL_BACKUP_ONLY;
                }
            }
        }
    }

    /**
     * When supports-screens is absent, all six screen flags are set. When it is present, each
     * attribute defaults to true, so only an explicit false leaves its flag clear.
     */
    void applySupportsScreensFlags() throws InvalidStructureException {
        ManifestElement supportScreens = mManifest.getChildByName("supports-screens");
        if (supportScreens == null) {
            // supports-screens is not specified.
            mPublicFlags |= FLAG_SUPPORTS_SMALL_SCREENS
                    | FLAG_SUPPORTS_NORMAL_SCREENS
                    | FLAG_SUPPORTS_LARGE_SCREENS
                    | FLAG_SUPPORTS_XLARGE_SCREENS
                    | FLAG_RESIZEABLE_FOR_SCREENS
                    | FLAG_SUPPORTS_SCREEN_DENSITIES;

            return;
        }

        if (supportScreens.getAndroidBooleanAttribute("resizeable", true)) {
            mPublicFlags |= FLAG_RESIZEABLE_FOR_SCREENS;
        }
        if (supportScreens.getAndroidBooleanAttribute("smallScreens", true)) {
            mPublicFlags |= FLAG_SUPPORTS_SMALL_SCREENS;
        }
        if (supportScreens.getAndroidBooleanAttribute("normalScreens", true)) {
            mPublicFlags |= FLAG_SUPPORTS_NORMAL_SCREENS;
        }
        if (supportScreens.getAndroidBooleanAttribute("largeScreens", true)) {
            mPublicFlags |= FLAG_SUPPORTS_LARGE_SCREENS;
        }
        if (supportScreens.getAndroidBooleanAttribute("xlargeScreens", true)) {
            mPublicFlags |= FLAG_SUPPORTS_XLARGE_SCREENS;
        }
        if (supportScreens.getAndroidBooleanAttribute("anyDensity", true)) {
            mPublicFlags |= FLAG_SUPPORTS_SCREEN_DENSITIES;
        }
    }

    /**
     * Flags are only ever OR-ed in, and no method here clears them.
     */
    public void addPublicFlags(int flags) {
        mPublicFlags |= flags;
    }

    public int getPublicFlags() {
        return mPublicFlags;
    }

    public void addPrivateFlags(int flags) {
        mPrivateFlags |= flags;
    }

    public int getPrivateFlags() {
        return mPrivateFlags;
    }

    @Nonnull
    public Path getSystemPath() {
        // Returns the parent of the relative APK path; for example, "app/Foo/Foo.apk" gives
        // "app/Foo".
        return mPath.getParent();
    }
}
