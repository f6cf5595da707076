/*
 * Holds the shared constants for the cache tools: command-line flag names, tag and attribute
 * names, numeric ids, external tool and file names, and ABI tables. Each value is a static final
 * field, so other classes read it through the class name and nothing is ever instantiated. The two
 * ABI collections are built once, when the class is first loaded. The download and install entry
 * points use the flag keys, the tool names and the cloud root, and their main methods check each
 * parsed flag against these keys.
 */
package org.chromium.arc.cachebuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Constant values and strings used in generator */
public class Constants {
  /**
   * Both command-line tools print this string as the first line of their output, before they parse
   * any arguments.
   */
  public static final String VERSION = "0.6.3";

  /**
   * Both tools read arguments as flag/value pairs, so each of these flags takes a value. An
   * argument list of odd length is rejected before any flag is looked at.
   */
  public static final String KEY_SYSTEM_ROOT = "--system-root";
  public static final String KEY_VENDOR_ROOT = "--vendor-root";
  public static final String KEY_OUTPUT = "--output";
  public static final String KEY_OUTPUT_APK_HASHES = "--output-apk-hashes";
  public static final String KEY_OUTPUT_DIR = "--output-dir";
  public static final String KEY_REFERENCE = "--reference";
  public static final String KEY_REFERENCE_DIR = "--reference-dir";
  public static final String KEY_CACHE_FILE = "--cache-file";
  public static final String KEY_GMS_CACHES = "--gms-caches";
  public static final String KEY_MANIFEST = "--manifest";
  public static final String KEY_VERBOSE = "--verbose";

  /**
   * The TAG_ and ATTRIBUTE_ strings are element and attribute names, compared exactly and with
   * case kept, so a change in spelling changes which entries match.
   */
  public static final String TAG_ACTIVITY = "activity";
  public static final String TAG_ACTIVITY_ALIAS = "activity-alias";
  public static final String TAG_INTENT_FILTER = "intent-filter";
  public static final String TAG_PACKAGES = "packages";
  public static final String TAG_PACKAGE = "package";
  public static final String TAG_SHARED_USER = "shared-user";
  public static final String TAG_SIGNATURES = "sigs";
  public static final String TAG_PERMISSION_TREES = "permission-trees";
  public static final String TAG_VERSION = "version";
  public static final String TAG_PERMS = "perms";
  public static final String TAG_PERMISSIONS = "permissions";
  public static final String TAG_CERTIFICATE = "cert";

  // keyset entries.
  public static final String TAG_KEYSETS = "keysets";
  public static final String TAG_KEYSET_SETTINGS = "keyset-settings";
  public static final String TAG_KEYSET = "keyset";
  public static final String TAG_KEY_ID = "key-id";
  public static final String TAG_KEYS = "keys";
  public static final String TAG_ITEM = "item";
  public static final String TAG_PUBLIC_KEY = "public-key";
  public static final String TAG_DOMAIN = "domain";
  public static final String TAG_DOMAIN_VERIFICATION = "domain-verification";
  public static final String TAG_PROPER_SIGNING_KEYSET = "proper-signing-keyset";
  public static final String TAG_LAST_ISSUED_KEY_ID = "lastIssuedKeyId";
  public static final String TAG_LAST_ISSUED_KEY_SET_ID = "lastIssuedKeySetId";
  public static final String TAG_APP_LINK = "app-link";
  public static final String TAG_CATEGORY = "category";
  public static final String TAG_DATA = "data";

  public static final String ATTRIBUTE_NAME = "name";
  public static final String ATTRIBUTE_PACKAGE = "package";
  public static final String ATTRIBUTE_PACKAGE_NAME = "packageName";
  public static final String ATTRIBUTE_PROTECTION = "protection";
  public static final String ATTRIBUTE_LABEL = "label";
  public static final String ATTRIBUTE_TYPE = "type";
  public static final String ATTRIBUTE_VALUE = "value";
  public static final String ATTRIBUTE_INDEX = "index";
  public static final String ATTRIBUTE_FLAGS = "flags";
  public static final String ATTRIBUTE_COUNT = "count";
  public static final String ATTRIBUTE_KEY = "key";
  public static final String ATTRIBUTE_STATUS = "status";
  public static final String ATTRIBUTE_CODE_PATH = "codePath";
  public static final String ATTRIBUTE_SDK_VERSION = "sdkVersion";
  public static final String ATTRIBUTE_DATABASE_VERSION = "databaseVersion";
  public static final String ATTRIBUTE_CACHE_GENERATOR_VERSION = "cacheGeneratorVersion";
  public static final String ATTRIBUTE_FINGERPRINT = "fingerprint";
  public static final String ATTRIBUTE_VOLUME_UUID = "volumeUuid";
  public static final String ATTRIBUTE_NATIVE_LIBRARY_PATH = "nativeLibraryPath";

  public static final String ATTRIBUTE_PUBLIC_FLAGS = "publicFlags";
  public static final String ATTRIBUTE_PRIVATE_FLAGS = "privateFlags";

  public static final String ATTRIBUTE_USER_ID = "userId";
  public static final String ATTRIBUTE_SHARED_USER_ID = "sharedUserId";
  public static final String ATTRIBUTE_IDENTIFIER = "identifier";
  public static final String ATTRIBUTE_IS_ORPHANED = "isOrphaned";
  public static final String ATTRIBUTE_FT = "ft";
  public static final String ATTRIBUTE_IT = "it";
  public static final String ATTRIBUTE_UT = "ut";
  public static final String ATTRIBUTE_VERSION = "version";
  public static final String ATTRIBUTE_GRANTED = "granted";
  public static final String ATTRIBUTE_INSTALLER = "installer";

  public static final String ATTRIBUTE_PRIMARY_CPU_ABI = "primaryCpuAbi";
  public static final String ATTRIBUTE_SECONDARY_CPU_ABI = "secondaryCpuAbi";

  public static final String ATTRIBUTE_SCHEME = "scheme";
  public static final String ATTRIBUTE_HOST = "host";

  public static final String ATTRIBUTE_SCHEME_VERSION = "schemeVersion";

  /**
   * These are fixed attribute values; VALUE_HTTP and VALUE_HTTPS are scheme strings compared
   * against ATTRIBUTE_SCHEME.
   */
  public static final String VALUE_PRIMARY_PHYSICAL = "primary_physical";
  public static final String VALUE_HTTP = "http";
  public static final String VALUE_HTTPS = "https";

  /**
   * The value 10000 is used directly as a uid, and it is also the offset inside
   * ANDROID_SHARED_GOOGLE_UGID.
   */
  public static final int SHARED_GOOGLE_UID = 10000;
  public static final int ANDROID_SHIFT_UGID = 655360;
  public static final int ANDROID_ROOT_UGID = 655360;
  /**
   * 665360 equals ANDROID_SHIFT_UGID plus SHARED_GOOGLE_UID (655360 + 10000). The installer passes
   * it as both owner and group to the recursive chown of the extracted output.
   */
  public static final int ANDROID_SHARED_GOOGLE_UGID = 665360;

  public static final String GMS_PACKAGE_NAME = "com.google.android.gms";
  public static final String GMS_CORE_CACHES_CLOUD_ROOT =
      "gs://chromeos-arc-images/runtime_artefacts/gms_core_caches";

  /**
   * These are bare executable names given to ProcessBuilder, so the operating system finds them
   * through the process PATH. gsutil is run by the downloader and tar by the installer.
   */
  public static final String GSUTIL = "gsutil";
  public static final String TAR = "tar";
  public static final String APP_CHIMERA = "app_chimera";
  public static final String CURRENT_CONFIG_FB = "current_config.fb";
  public static final String CURRENT_FILEAPK_PB = "current_fileapks.pb";
  public static final String STORED_MODULESETS_PB = "stored_modulesets.pb";
  public static final String M_DIR = "m";

  /**
   * The prefix has three slashes, so appending a path without its leading slash gives a file URI.
   */
  public static final String FILE_PREFIX = "file:///";

  // AKA Pie.
  public static final int PI_SDK_VERSION = 28;
  // Values of Arch in GMS Core Installs Protos.
  public static final int GMS_CORE_ARCH_X86 = 7;
  public static final int GMS_CORE_ARCH_X86_64 = 8;

  // ABI values that indicate 64-bit version of Android.
  public static final List<String> ABI_64_LIST = Arrays.asList("x86_64", "arm64-v8a");
  // Map of ABI values for lib directory.
  public static final Map<String, String> ABI_TO_LIB_MAP = createAbiToLibMap();

  /**
   * The TreeMap keeps its keys sorted. Only the two ARM ABIs are entries, so a lookup of "x86" or
   * "x86_64" returns null, and callers must handle that.
   */
  private static Map<String, String> createAbiToLibMap() {
    Map<String, String> result = new TreeMap<>();
    result.put("armeabi-v7a", "arm");
    result.put("arm64-v8a", "arm64");
    return result;
  }

  /** Signature scheme used to verify APK. */
  public @interface SignatureSchemeVersion {
    /**
     * Fields of an annotation type are implicitly public static final, so these work as plain int
     * constants, numbered 0 to 3 in scheme order.
     */
    int UNKNOWN = 0;
    int JAR = 1;
    int SIGNING_BLOCK_V2 = 2;
    int SIGNING_BLOCK_V3 = 3;
  }
}
