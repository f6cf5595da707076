/*
 * Checks how Package turns a manifest tree and system properties into flag bits and CPU ABIs,
 * without aapt. Manifests are assembled directly from ManifestElement nodes. Where native
 * libraries matter, a zip at app/A.apk supplies only the entry names. Properties carry the device
 * SDK in ro.build.version.sdk and the ABI list in ro.product.cpu.abilist. The abis helper always
 * calls applyApplicationFlags before applyCpuAbi, while applySupportsScreensFlags is tested on its
 * own.
 */
package org.chromium.arc.cachebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * Prepended to attribute names so they sit in the Android namespace the getters look up.
   */
  private static final String NS = Fixtures.ANDROID_NS + ":";
  /**
   * What an application element without attributes yields at target SDK 28;
   * FLAG_USES_CLEARTEXT_TRAFFIC is absent because at 28 it defaults off.
   */
  private static final int DEFAULT_FLAGS = Package.FLAG_HAS_CODE
      | Package.FLAG_ALLOW_CLEAR_USER_DATA | Package.FLAG_EXTRACT_NATIVE_LIBS
      | Package.FLAG_HARDWARE_ACCELERATED | Package.FLAG_ALLOW_BACKUP;

  private static Map<String, String> properties(int sdk, String abis) {
    return Map.of("ro.build.version.sdk", "" + sdk, "ro.product.cpu.abilist", abis);
  }

  /**
   * Returns a package at app/A.apk whose manifest targets targetSdk (none when 0) and whose
   * application has the given attributes, as name and value pairs; no application when null.
   */
  private Package newPackage(String name, int targetSdk, Object... application) throws Exception {
    // Passing the parent to the constructor is what links each new element into the tree; no
    // separate add call follows.
    ManifestElement manifest = new ManifestElement(null, "manifest", 1);
    manifest.addAttribute("package", name);
    manifest.addAttribute(NS + "versionCode", 1);
    manifest.addAttribute(NS + "versionName", "1");
    // A targetSdk of 0 omits uses-sdk entirely, so that case tests a missing element rather than
    // an explicit 0.
    if (targetSdk != 0) {
      new ManifestElement(manifest, "uses-sdk", 2).addAttribute(NS + "targetSdkVersion", targetSdk);
    }
    if (application != null) {
      ManifestElement element = new ManifestElement(manifest, "application", 3);
      // Reads the varargs as name and value pairs, so the list must have an even length; a
      // trailing name without a value would index past the end.
      for (int i = 0; i < application.length; i += 2) {
        element.addAttribute(NS + application[i], application[i + 1]);
      }
    }
    // The APK path is relative to the temporary root, which is where packageWithEntries writes its
    // zip.
    return new Package(folder.getRoot().toPath(), Paths.get("app/A.apk"), manifest);
  }

  private int applicationFlags(int targetSdk, Object... application) throws Exception {
    Package pkg = newPackage("com.example.a", targetSdk, application);
    // SDK 28 and x86 stay fixed, so only the manifest attributes vary between calls.
    pkg.applyApplicationFlags(properties(28, "x86"));
    return pkg.getPublicFlags();
  }

  @Test
  public void applicationFlagsTakeDefaultsAndAttributes() throws Exception {
    assertEquals(DEFAULT_FLAGS, applicationFlags(28));
    // Every flag is its own bit, so adding a bit missing from DEFAULT_FLAGS or subtracting one
    // already in it equals setting or clearing that bit.
    assertEquals(DEFAULT_FLAGS - Package.FLAG_HAS_CODE + Package.FLAG_PERSISTENT
        + Package.FLAG_DEBUGGABLE, applicationFlags(28, "hasCode", false, "persistent", true,
            "debuggable", true));
    // Backup agent flags count only while backup is allowed.
    assertEquals(DEFAULT_FLAGS + Package.FLAG_KILL_AFTER_RESTORE
        + Package.FLAG_RESTORE_ANY_VERSION, applicationFlags(28, "backupAgent", ".Agent",
            "restoreAnyVersion", true));
    // Here backupAgent is set too, yet the result is only the defaults minus FLAG_ALLOW_BACKUP,
    // with no restore flags.
    assertEquals(DEFAULT_FLAGS - Package.FLAG_ALLOW_BACKUP, applicationFlags(28,
        "backupAgent", ".Agent", "allowBackup", false));
    // The cast passes a null array rather than a one-element array holding null, so newPackage
    // builds no application element; the result is then 0, not the defaults.
    assertEquals(0, applicationFlags(28, (Object[]) null));
  }

  @Test
  public void cleartextTrafficDefaultFollowsTheLowerSdk() throws Exception {
    // Target SDK 27, and no target SDK at all, default cleartext traffic on; 28 defaults it off,
    // and an explicit false wins even at 27.
    assertEquals(Package.FLAG_USES_CLEARTEXT_TRAFFIC,
        applicationFlags(27) & Package.FLAG_USES_CLEARTEXT_TRAFFIC);
    assertEquals(Package.FLAG_USES_CLEARTEXT_TRAFFIC,
        applicationFlags(0) & Package.FLAG_USES_CLEARTEXT_TRAFFIC);
    assertEquals(0, applicationFlags(28) & Package.FLAG_USES_CLEARTEXT_TRAFFIC);
    assertEquals(0, applicationFlags(27, "usesCleartextTraffic", false)
        & Package.FLAG_USES_CLEARTEXT_TRAFFIC);
  }

  @Test
  public void supportsScreensSetsEachScreenFlagUnlessFalse() throws Exception {
    // The six screen bits; a package without a supports-screens element gets all of them.
    int allScreens = Package.FLAG_SUPPORTS_SMALL_SCREENS | Package.FLAG_SUPPORTS_NORMAL_SCREENS
        | Package.FLAG_SUPPORTS_LARGE_SCREENS | Package.FLAG_SUPPORTS_XLARGE_SCREENS
        | Package.FLAG_RESIZEABLE_FOR_SCREENS | Package.FLAG_SUPPORTS_SCREEN_DENSITIES;
    Package pkg = newPackage("com.example.a", 28);
    pkg.applySupportsScreensFlags();
    assertEquals(allScreens, pkg.getPublicFlags());

    pkg = newPackage("com.example.a", 28);
    // Only smallScreens is false, so only its bit drops; the attributes left out still count as
    // supported.
    new ManifestElement(pkg.getManifest(), "supports-screens", 4)
        .addAttribute(NS + "smallScreens", false);
    pkg.applySupportsScreensFlags();
    assertEquals(allScreens - Package.FLAG_SUPPORTS_SMALL_SCREENS, pkg.getPublicFlags());
  }

  /** Writes app/A.apk as a zip holding the given entries, and returns the package at it. */
  private Package packageWithEntries(String name, Object[] application, String... entries)
      throws Exception {
    // Entries are written with no data, since only their names are read; the manifest entry is
    // empty because the manifest comes from newPackage.
    Path apk = Files.createDirectories(folder.getRoot().toPath().resolve("app")).resolve("A.apk");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
      for (String entry : entries) {
        zip.putNextEntry(new ZipEntry(entry));
      }
    }
    return newPackage(name, 28, application);
  }

  /**
   * Both steps get the same properties; the result reads "primary,secondary", with null for a
   * missing ABI.
   */
  private String abis(Package pkg, int sdk, String abiList) throws Exception {
    pkg.applyApplicationFlags(properties(sdk, abiList));
    pkg.applyCpuAbi(properties(sdk, abiList));
    return pkg.getPrimaryCpuAbi() + "," + pkg.getSecondaryCpuAbi();
  }

  @Test
  public void cpuAbiFollowsLibrariesInAbiListOrder() throws Exception {
    Object[] none = {};
    String[] both = {"lib/x86/a.so", "lib/x86_64/a.so"};
    // Libraries exist for both listed ABIs, and the first listed, x86_64, becomes primary. A
    // secondary ABI is set only with multiArch, and use32bitAbi swaps the pair so that x86 leads.
    assertEquals("x86_64,null", abis(packageWithEntries("a", none, both), 28, "x86_64,x86"));
    assertEquals("x86_64,x86", abis(packageWithEntries("a", new Object[] {"multiArch", true},
        both), 28, "x86_64,x86"));
    assertEquals("x86,x86_64", abis(packageWithEntries("a", new Object[] {"use32bitAbi", true},
        both), 28, "x86_64,x86"));
    // Libraries only for an ABI outside the list give no ABI at all.
    assertEquals("null,null", abis(packageWithEntries("a", none, "lib/mips/a.so"), 28, "x86"));

    // Without libraries, only multiArch packages and the framework before P get the base ABI.
    assertEquals("x86_64,null", abis(packageWithEntries("a", new Object[] {"multiArch", true}),
        28, "x86_64,x86"));
    // Both packages target SDK 28, so the difference between these two cases comes from
    // ro.build.version.sdk, 27 against 28, not from the manifest.
    assertEquals("x86_64,null", abis(packageWithEntries("android", none), 27, "x86_64,x86"));
    assertEquals("null,null", abis(packageWithEntries("android", none), 28, "x86_64,x86"));

    // A library folder beside the APK wins over the APK's entries; ARM ABIs map to short names.
    Files.createDirectories(folder.getRoot().toPath().resolve("app/lib/arm"));
    // The folder is named arm and is empty, yet it decides the result, armeabi-v7a, although the
    // APK holds only arm64-v8a libraries.
    assertEquals("armeabi-v7a,null", abis(packageWithEntries("a", none, "lib/arm64-v8a/a.so"),
        28, "arm64-v8a,armeabi-v7a"));
  }

  @Test
  public void cpuAbiListAndConflictsAreRejected() throws Exception {
    // A missing abilist and one holding only a comma both give "No ABIs", so a list of empty names
    // counts as empty.
    for (Map<String, String> properties : new Map[] {Map.of(), properties(28, ",")}) {
      assertEquals("No ABIs", assertThrows(InvalidStructureException.class,
          () -> Package.getCpuAbis(properties)).getMessage());
    }
    Package pkg = newPackage("com.example.a", 28);
    // Setting the same primary ABI again is accepted. A different one then throws with the old and
    // new names joined as x86/x86_64, and the secondary stays unset.
    pkg.setCpuAbi("x86");
    pkg.setCpuAbi("x86");
    assertEquals("Conflicting primary CpuAbi: x86/x86_64", assertThrows(
        InvalidStructureException.class, () -> pkg.setCpuAbi("x86_64")).getMessage());
    assertNull(pkg.getSecondaryCpuAbi());
  }
}
