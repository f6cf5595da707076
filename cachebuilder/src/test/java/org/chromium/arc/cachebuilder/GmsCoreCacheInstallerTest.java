/*
 * Runs GmsCoreCacheInstaller in a child JVM on a tar of the generator's app_chimera and on a
 * manifest of the three GMS Core APKs. It checks extraction, permissions and group, and that APK
 * modified times are set back to the manifest's. install writes both inputs into the rule's
 * folder. It then sets every APK's time to a value with a fraction of a second, so the installer
 * has something to restore. The APKs live in the generated root shared through GmsCoreFixture, so
 * these time changes persist there for later tests in the JVM.
 */
package org.chromium.arc.cachebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GmsCoreCacheInstallerTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  private static final String[] APKS = {GmsCoreFixture.GMS_APK,
      GmsCoreFixture.GMS_DIR + "app_chimera/m/alpha.apk",
      GmsCoreFixture.GMS_DIR + "app_chimera/m/beta.apk"};

  /** Tars the generated app_chimera and writes a manifest of the GMS Core APKs, as README shows. */
  private Fixtures.Run install(String output, String manifestTime, String manifestDigest)
      throws Exception {
    Path gms = GmsCoreFixture.generated();
    Path dir = folder.getRoot().toPath();
    // The tar holds app_chimera as its top entry, taken from the generator's out folder.
    Fixtures.tool("tar", "-C", gms.resolve("out").toString(), "-cf",
        dir.resolve("caches.tar").toString(), "app_chimera");
    List<String> manifest = new ArrayList<>();
    for (String apk : APKS) {
      Path file = gms.resolve("root").resolve(apk);
      // sha256sum prints the digest before the path, so the first space-separated field is the
      // digest.
      String digest = Fixtures.tool("sha256sum", file.toString()).split(" ")[0];
      // Each line reads "/path size time digest". Unless given, the time is the file's time
      // truncated to whole seconds with "000" appended; for example 1234567 ms becomes 1234 and
      // then "1234000".
      manifest.add("/" + apk + " " + Files.size(file) + " "
          + (manifestTime != null ? manifestTime : Files.getLastModifiedTime(file).toMillis()
              / 1000 + "000") + " " + (manifestDigest != null ? manifestDigest : digest));
      // Set after the line is recorded, so the file's time differs from the manifest's and has a
      // 123 ms remainder.
      Files.setLastModifiedTime(file, FileTime.fromMillis(1500000000123L));
    }
    Files.write(dir.resolve("manifest"), manifest);
    return Fixtures.main(GmsCoreCacheInstaller.class, "--system-root",
        gms.resolve("root").toString(), "--gms-caches", dir.resolve("caches.tar").toString(),
        "--manifest", dir.resolve("manifest").toString(), "--output-dir",
        dir.resolve(output).toString(), "--verbose", "yes");
  }

  @Test
  public void extractsCachesAndRestoresApkTimes() throws Exception {
    Fixtures.Run run = install("installed", "1600000000000", null);
    assertEquals(run.output, 0, run.exitCode);
    // The installer's output shows the old and the new time of each restored APK.
    assertTrue(run.output, run.output.contains("1500000000123 -> 1600000000000"));
    Path installed = folder.getRoot().toPath().resolve("installed");
    assertTrue(Files.exists(installed.resolve("app_chimera/m/00000000/n/x86_64/libx.so")));
    for (String apk : APKS) {
      assertEquals(1600000000000L, Files.getLastModifiedTime(
          GmsCoreFixture.generated().resolve("root").resolve(apk)).toMillis());
    }
    assertEquals("rwxr-x--x", PosixFilePermissions.toString(
        Files.getPosixFilePermissions(installed)));
    // NOFOLLOW_LINKS reads the group of the extracted file itself.
    assertEquals(665360, Files.getAttribute(installed.resolve("app_chimera/current_config.fb"),
        "unix:gid", LinkOption.NOFOLLOW_LINKS));
  }

  @Test
  public void rejectsExistingOutputAndManifestMismatches() throws Exception {
    // The output folder already exists before the installer runs.
    folder.newFolder("existing");
    Fixtures.Run run = install("existing", null, null);
    assertEquals(254, run.exitCode);
    assertTrue(run.output, run.output.contains("already exists"));

    // A digest of "00" fails the digest check for the first APK.
    run = install("wrongdigest", null, "00");
    assertEquals(254, run.exitCode);
    assertTrue(run.output, run.output.contains("does not match manifiest SHA256: 00"));

    // 1600000000500 ms is not a whole number of seconds, so the manifest time is rejected.
    run = install("wrongtime", "1600000000500", null);
    assertEquals(254, run.exitCode);
    assertTrue(run.output, run.output.contains("expected it is rounded to second"));
  }
}
