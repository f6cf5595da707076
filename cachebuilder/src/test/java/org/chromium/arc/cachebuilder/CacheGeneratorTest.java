/*
 * Runs CacheGenerator end to end over a system root and a vendor root built once for the class. It
 * checks packages.xml, the APK hash list, file ownership, reference checking and the failure exit
 * codes. All roots and outputs share one class-level folder, so each test writes under its own
 * file names. Each package is reduced to one summary string, so a single assertEquals shows every
 * field that differs.
 */
package org.chromium.arc.cachebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class CacheGeneratorTest {
  /**
   * A ClassRule folder lives as long as the class, matching the BeforeClass setup that fills it.
   */
  @ClassRule public static final TemporaryFolder folder = new TemporaryFolder();

  static Path dir;
  static Path keyA;

  /**
   * Builds root/ and vendor/: the framework, a priv-app and a vendor priv-app sharing a user,
   * signed with key a; an app-link browser with a native library, signed with key b; and an app of
   * the shared Google user.
   */
  @BeforeClass
  public static void buildRoots() throws Exception {
    dir = folder.getRoot().toPath();
    keyA = Fixtures.keyStore(dir, "a");
    Path keyB = Fixtures.keyStore(dir, "b");
    Path root = dir.resolve("root");
    // The ABI list names both x86_64 and x86, which the browser's lib/x86_64 library and the
    // tool's lib/x86 library rely on, as the asserted primaryCpuAbi values show.
    Fixtures.buildProp(root, "# image", "ro.build.version.sdk=28",
        "ro.bootimage.build.fingerprint=test/image:9/1:user/release-keys",
        "ro.product.cpu.abilist=x86_64,x86", "");
    Fixtures.apk(root.resolve("system/framework/framework-res.apk"), Fixtures.manifest(
        "android", "9", "android:sharedUserId=\"android.uid.system\"", "<application/>"), keyA);
    Fixtures.apk(root.resolve("system/priv-app/Settings/Settings.apk"), Fixtures.manifest(
        "com.example.settings", "1", "android:sharedUserId=\"com.example.shared\"",
        "<application/>"), keyA);
    // Settings and Tool join com.example.shared from different roots, so this one shared user
    // spans both scans; only Tool brings a library.
    Fixtures.apk(dir.resolve("vendor/vendor/priv-app/Tool/Tool.apk"), Fixtures.manifest(
        "com.example.tool", "1", "android:sharedUserId=\"com.example.shared\"", "<application/>"),
        keyA, "lib/x86/libt.so", "t");
    Fixtures.apk(root.resolve("system/app/Browser/Browser.apk"), Fixtures.manifest(
        "com.example.browser", "1", "", "<application><activity android:name=\".Main\">"
            + "<intent-filter><category android:name=\"android.intent.category.BROWSABLE\"/>"
            + "<data android:scheme=\"https\" android:host=\"example.com\"/></intent-filter>"
            + "<intent-filter><data android:scheme=\"https\" android:host=\"other.com\"/>"
            + "</intent-filter></activity></application>"), keyB, "lib/x86_64/libb.so", "b");
    Fixtures.apk(root.resolve("system/app/Notes/Notes.apk"), Fixtures.manifest(
        "com.example.notes", "1", "android:sharedUserId=\"com.google.uid.shared\"",
        "<application/>"), keyA);
    Files.createDirectories(root.resolve("system/etc/sysconfig"));
    // Lists the browser as an app-link package; the first test then expects a domain-verification
    // element on it.
    Files.writeString(root.resolve("system/etc/sysconfig/google.xml"),
        "<config><app-link package=\"com.example.browser\"/></config>");
  }

  private static Element child(Element parent, String tag) {
    // get(0) throws when the tag is missing, so an absent element fails the test with an exception
    // rather than an assertion.
    return XmlUtils.getChildElementsByTagName(parent, tag).get(0);
  }

  @Test
  public void writesPackagesCacheAndApkHashes() throws Exception {
    Fixtures.Run run = Fixtures.main(dir, null, CacheGenerator.class, "--system-root", "root",
        "--vendor-root", "vendor", "--output", "packages.xml", "--output-apk-hashes", "hashes");
    // run.output is the assertion message, so a wrong exit code prints what the generator wrote.
    assertEquals(run.output, 0, run.exitCode);

    Element root = XmlUtils.readXml(dir.resolve("packages.xml")).getDocumentElement();
    List<String> packages = new ArrayList<>();
    for (Element p : XmlUtils.getChildElementsByTagName(root, "package")) {
      Element cert = child(child(p, "sigs"), "cert");
      assertEquals("3", child(p, "sigs").getAttribute("schemeVersion"));
      // Each summary is name, codePath, nativeLibraryPath, primaryCpuAbi, privateFlags,
      // userId/sharedUserId, cert index, whether the cert holds a key, and keyset identifier.
      // Empty attributes show as empty fields, hence the double spaces for android and notes.
      packages.add(p.getAttribute("name") + " " + p.getAttribute("codePath") + " "
          + p.getAttribute("nativeLibraryPath") + " " + p.getAttribute("primaryCpuAbi") + " "
          + p.getAttribute("privateFlags") + " " + p.getAttribute("userId") + "/"
          + p.getAttribute("sharedUserId") + " cert " + cert.getAttribute("index") + " "
          + cert.hasAttribute("key") + " keyset "
          + child(p, "proper-signing-keyset").getAttribute("identifier"));
    }
    // Vendor roots are scanned first; the shared user gets the first free uid and the ABI of its
    // member with a library; only the first package of each key writes the key.
    assertEquals(List.of(
        "com.example.tool /vendor/priv-app/Tool /vendor/priv-app/Tool/lib x86 262152 /10001"
            + " cert 0 true keyset 1",
        "android /system/framework/framework-res.apk /system/lib64/framework-res  8 /1000"
            + " cert 0 false keyset 1",
        "com.example.settings /system/priv-app/Settings /system/priv-app/Settings/lib x86 8"
            + " /10001 cert 0 false keyset 1",
        "com.example.browser /system/app/Browser /system/app/Browser/lib x86_64 0 10002/"
            + " cert 1 true keyset 2",
        "com.example.notes /system/app/Notes /system/app/Notes/lib  0 /10000 cert 0 false"
            + " keyset 1"), packages);

    // Only the BROWSABLE https filter of the app-link package counts.
    Element verification = child(XmlUtils.getChildElementsByTagName(root, "package").get(3),
        "domain-verification");
    // get(3) is the browser, fourth in the order asserted above, so other.com must be absent and
    // exactly one domain is expected.
    assertEquals(1, XmlUtils.getChildElementsByTagName(verification, "domain").size());
    assertEquals("example.com", child(verification, "domain").getAttribute("name"));

    List<String> sharedUsers = new ArrayList<>();
    for (Element user : XmlUtils.getChildElementsByTagName(root, "shared-user")) {
      sharedUsers.add(user.getAttribute("name") + " " + user.getAttribute("userId") + " "
          + child(child(user, "sigs"), "cert").getAttribute("index"));
    }
    // Sorted in natural order so the check does not depend on the order in which shared users are
    // written.
    sharedUsers.sort(null);
    assertEquals(List.of("android.uid.system 1000 0", "com.example.shared 10001 0",
        "com.google.uid.shared 10000 0"), sharedUsers);
    Element keysets = child(root, "keyset-settings");
    // Two public keys, one for key a and one for key b; lastIssuedKeySetId equals that count, the
    // rule StructureValidator enforces.
    assertEquals(2,
        XmlUtils.getChildElementsByTagName(child(keysets, "keys"), "public-key").size());
    assertEquals("2", child(keysets, "lastIssuedKeySetId").getAttribute("value"));

    List<String> hashes = Files.readAllLines(dir.resolve("hashes"));
    // One line per package; index 3 is the browser again, so the hash lines follow the package
    // order.
    assertEquals(5, hashes.size());
    Path browser = dir.resolve("root/system/app/Browser/Browser.apk");
    // A line holds the path from the root, the modification time in seconds, and the sha256sum
    // digest; the integer division truncates to whole seconds.
    assertEquals("/system/app/Browser/Browser.apk,"
        + Files.getLastModifiedTime(browser).toMillis() / 1000 + ","
        + Fixtures.tool("sha256sum", browser.toString()).split(" ")[0], hashes.get(3));
    for (String file : new String[] {"packages.xml", "hashes"}) {
      for (String owner : new String[] {"unix:uid", "unix:gid"}) {
        assertEquals(655360,
            Files.getAttribute(dir.resolve(file), owner, LinkOption.NOFOLLOW_LINKS));
      }
    }
  }

  @Test
  public void checksTheCacheAgainstAReference() throws Exception {
    String[] args = {"--system-root", dir.resolve("root").toString(), "--vendor-root",
        dir.resolve("vendor").toString(), "--output", dir.resolve("checked.xml").toString(),
        "--reference", dir.resolve("reference.xml").toString()};
    // copyOf(args, 6) drops the --reference pair, so this run only writes checked.xml. That file
    // then becomes the reference, and the next run must exit 0 against an identical copy.
    assertEquals(0, Fixtures.main(CacheGenerator.class, Arrays.copyOf(args, 6)).exitCode);
    Files.move(dir.resolve("checked.xml"), dir.resolve("reference.xml"));
    Fixtures.Run run = Fixtures.main(CacheGenerator.class, args);
    assertEquals(run.output, 0, run.exitCode);

    String reference = Files.readString(dir.resolve("reference.xml"));
    // Only the notes package's privateFlags changes, from 0 to 8; $1 restores the captured prefix,
    // and since . does not cross line breaks, name and privateFlags must share a line.
    Files.writeString(dir.resolve("reference.xml"), reference.replaceFirst(
        "(name=\"com.example.notes\".*?privateFlags=)\"0\"", "$1\"8\""));
    run = Fixtures.main(CacheGenerator.class, args);
    // Exit code 253 together with both messages shows that the failure is reported and that it
    // names the first differing attribute.
    assertEquals(253, run.exitCode);
    assertTrue(run.output, run.output.contains("Failed to validate.") && run.output.contains(
        "com.example.notes: privateFlags differs, generated 0, reference 8"));
  }

  @Test
  public void failsWithoutOutputPackagesOrSignature() throws Exception {
    Path root = dir.resolve("root");
    // Only --system-root is given; the root itself is valid, so the missing --output alone must
    // give 255.
    assertEquals(255,
        Fixtures.main(CacheGenerator.class, "--system-root", root.toString()).exitCode);

    Path empty = dir.resolve("empty");
    Fixtures.buildProp(empty, "ro.build.version.sdk=28");
    Fixtures.Run run = Fixtures.main(CacheGenerator.class, "--system-root", empty.toString(),
        "--output", dir.resolve("empty.xml").toString());
    assertEquals(254, run.exitCode);
    assertTrue(run.output, run.output.contains("Could not find any package"));

    Path unsigned = dir.resolve("unsigned");
    Fixtures.buildProp(unsigned, "ro.build.version.sdk=28", "ro.product.cpu.abilist=x86");
    // A null key leaves the APK unsigned; the run must fail with 254 and write no output file.
    Fixtures.apk(unsigned.resolve("system/app/U/U.apk"),
        Fixtures.manifest("com.example.u", "1", "", "<application/>"), null);
    run = Fixtures.main(CacheGenerator.class, "--system-root", unsigned.toString(),
        "--output", dir.resolve("unsigned.xml").toString());
    assertEquals(254, run.exitCode);
    assertTrue(run.output, run.output.contains("APK is not signed"));
    assertFalse(Files.exists(dir.resolve("unsigned.xml")));
  }
}
