/*
 * Builds APKs with aapt through Fixtures and checks what PackageParser.parse reads from them:
 * package fields, the manifest element tree with typed attribute values, resource references
 * resolved for the SDK level passed in, the signing scheme and signature. It also checks the exact
 * messages for APKs that cannot be read or that lack a version name. One temporary folder and one
 * key store serve the whole class, so each test writes its APKs under names of its own.
 */
package org.chromium.arc.cachebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Parses APKs built with aapt, so the rules meet real aapt output. */
public class PackageParserTest {
  /**
   * A class rule, so the folder and the key store created in it outlive single tests, and every
   * APK is signed with the same key.
   */
  @ClassRule public static final TemporaryFolder folder = new TemporaryFolder();

  static Path dir;
  static Path key;

  @BeforeClass
  public static void createKey() throws Exception {
    dir = folder.getRoot().toPath();
    key = Fixtures.keyStore(dir, "k");
  }

  @Test
  public void parsesManifestTreeAndTypedValues() throws Exception {
    // Fixtures.manifest is given the package name, version name, extra manifest attributes and the
    // application body. The version code 7 checked below is not among these arguments, so it comes
    // from the fixture helpers.
    Fixtures.apk(dir.resolve("typed.apk"), Fixtures.manifest("com.example.typed", "2.0",
        "android:sharedUserId=\"com.example.uid\"",
        "<application android:label=\"Typed\"><activity android:name=\".A\"><intent-filter>"
            + "<action android:name=\"android.intent.action.MAIN\"/></intent-filter></activity>"
            + "<meta-data android:name=\"int\" android:value=\"-5\"/>"
            + "<meta-data android:name=\"hex\" android:value=\"0x10\"/>"
            + "<meta-data android:name=\"bool\" android:value=\"true\"/>"
            + "<meta-data android:name=\"float\" android:value=\"1.5\"/></application>"), key);
    Package parsed = PackageParser.parse(dir, Paths.get("typed.apk"), 28);

    assertEquals("com.example.typed", parsed.getPackageName());
    assertEquals(7, parsed.getVersion());
    assertEquals("2.0", parsed.getVersionName());
    assertEquals("com.example.uid", parsed.getSharedUserId());
    assertEquals(28, parsed.getTargetSdkVersion());
    ManifestElement application = parsed.getManifest().getChildByName("application");
    assertEquals("Typed", application.getAndroidStringAttribute("label", null));
    ManifestElement activity = application.getChildByName("activity");
    assertEquals("android.intent.action.MAIN", activity.getChildByName("intent-filter")
        .getChildByName("action").getAndroidStringAttribute("name", null));
    List<ManifestElement> metaData = application.getChildrenByName("meta-data");
    // Each meta-data value keeps the type aapt gave it: -5 as a decimal integer, 0x10 as a hex
    // integer read back as 16, true as a boolean and 1.5 as a float. The list follows document
    // order, so index 0 is the first meta-data.
    assertEquals(-5, metaData.get(0).getAndroidIntAttribute("value", 0));
    assertEquals(16, metaData.get(1).getAndroidIntAttribute("value", 0));
    assertTrue(metaData.get(2).getAndroidBooleanAttribute("value", false));
    // getFloatAttribute takes the full namespaced name, while the getAndroid* getters take the
    // bare one.
    assertEquals(1.5f, metaData.get(3).getFloatAttribute(Fixtures.ANDROID_NS + ":value", 0f), 0f);
  }

  @Test
  public void resolvesBooleanResourcesForTheSdkVersion() throws Exception {
    // The attribute refers to @bool/accelerated, which is false in res/values and true in
    // res/values-v29, so the parser has to choose the value for the SDK it is given.
    Fixtures.apk(dir.resolve("res.apk"), Fixtures.manifest("com.example.res", "1", "",
        "<application android:hardwareAccelerated=\"@bool/accelerated\"/>"), key,
        "res/values/bools.xml", "<resources><bool name=\"accelerated\">false</bool></resources>",
        "res/values-v29/bools.xml",
        "<resources><bool name=\"accelerated\">true</bool></resources>");
    for (int sdk : new int[] {28, 29}) {
      Package parsed = PackageParser.parse(dir, Paths.get("res.apk"), sdk);
      // Flags are computed with the same SDK level as the parse, so 28 leaves
      // FLAG_HARDWARE_ACCELERATED clear and 29 sets it.
      parsed.applyApplicationFlags(Map.of("ro.build.version.sdk", "" + sdk));
      assertEquals("sdk " + sdk, sdk >= 29,
          (parsed.getPublicFlags() & Package.FLAG_HARDWARE_ACCELERATED) != 0);
    }
  }

  @Test
  public void takesTheNewestSignatureScheme() throws Exception {
    Path unsigned = Fixtures.apk(dir.resolve("unsigned.apk"),
        Fixtures.manifest("com.example.signed", "1", "", "<application/>"), null);
    Signature first = null;
    // Signs the one unsigned APK with schemes 1 to 3 in turn; the parser must report the scheme
    // used. Because the key stays the same, each signature must equal the first.
    for (int scheme = 1; scheme <= 3; scheme++) {
      Fixtures.sign(unsigned, dir.resolve("v" + scheme + ".apk"), key, scheme);
      Package parsed = PackageParser.parse(dir, Paths.get("v" + scheme + ".apk"), 28);
      assertEquals(scheme, parsed.getSignatureScheme());
      if (first == null) {
        first = parsed.getSignature();
      }
      assertEquals(first, parsed.getSignature());
    }
    assertEquals("APK is not signed", assertThrows(InvalidStructureException.class,
        () -> PackageParser.parse(dir, Paths.get("unsigned.apk"), 28)).getMessage());
  }

  @Test
  public void rejectsUnreadableApkOrManifestWithoutVersionName() throws Exception {
    // Plain text under an .apk name: aapt cannot dump a manifest from it, and the message carries
    // the full resolved path.
    Files.writeString(dir.resolve("broken.apk"), "not a zip");
    assertEquals("APK file " + dir.resolve("broken.apk") + " is invalid: aapt could not dump the"
        + " manifest.", assertThrows(InvalidStructureException.class,
        () -> PackageParser.parse(dir, Paths.get("broken.apk"), 28)).getMessage());

    // Written by hand so that it has a versionCode but no versionName.
    Fixtures.apk(dir.resolve("noversion.apk"), "<manifest xmlns:android=\"" + Fixtures.ANDROID_NS
        + "\" package=\"com.example.nv\" android:versionCode=\"1\"><application/></manifest>", key);
    assertEquals("Version name is not found", assertThrows(InvalidStructureException.class,
        () -> PackageParser.parse(dir, Paths.get("noversion.apk"), 28)).getMessage());
  }
}
