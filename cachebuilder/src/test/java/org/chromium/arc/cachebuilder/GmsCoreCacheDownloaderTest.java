/*
 * Runs GmsCoreCacheDownloader in a child JVM on the generated GMS Core root. The child's PATH puts
 * ../stubs first, and GSUTIL_STUB_ROOT names a local folder laid out like the bucket. The test
 * checks that the files in the image's version folder are copied to the output folder. It then
 * checks that an empty bucket, or a root whose build.prop lacks ro.build.flavor, ends with exit
 * code 254 and a message.
 */
package org.chromium.arc.cachebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GmsCoreCacheDownloaderTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  /** Runs the downloader with the gsutil stand-in serving the given folder. */
  private Fixtures.Run download(Path root, Path bucket, Path output) throws Exception {
    // ../stubs is resolved against the working directory and placed ahead of the inherited PATH,
    // so its gsutil is found before any other.
    Map<String, String> env = Map.of("PATH", Paths.get("../stubs").toAbsolutePath().normalize()
        + ":" + System.getenv("PATH"), "GSUTIL_STUB_ROOT", bucket.toString());
    return Fixtures.main(null, env, GmsCoreCacheDownloader.class, "--system-root",
        root.toString(), "--output-dir", output.toString());
  }

  @Test
  public void downloadsTheCachesOfTheImage() throws Exception {
    Path root = GmsCoreFixture.generated().resolve("root");
    Path bucket = folder.newFolder("bucket").toPath();
    Path version = Files.createDirectories(bucket.resolve(
        Constants.GMS_CORE_CACHES_CLOUD_ROOT.substring("gs://".length())
            + "/cheets_x86_64-user_28_7"));
    Files.writeString(version.resolve("caches.tar"), "tar");
    Files.writeString(version.resolve("manifest"), "manifest");

    Path output = folder.getRoot().toPath().resolve("output");
    Fixtures.Run run = download(root, bucket, output);
    assertEquals(run.output, 0, run.exitCode);
    assertEquals("tar", Files.readString(output.resolve("caches.tar")));
    assertEquals("manifest", Files.readString(output.resolve("manifest")));

    run = download(root, folder.newFolder("empty").toPath(), output);
    assertEquals(254, run.exitCode);
    assertTrue(run.output, run.output.contains("Failed to download GMS Core caches from "
        + Constants.GMS_CORE_CACHES_CLOUD_ROOT + "/cheets_x86_64-user_28_7/*"));

    // This root has the container APK but a build.prop holding only the SDK, so the flavor lookup
    // fails.
    Path noFlavor = folder.newFolder("noflavor").toPath();
    Fixtures.buildProp(noFlavor, "ro.build.version.sdk=28");
    Files.createDirectories(noFlavor.resolve(GmsCoreFixture.GMS_DIR));
    Files.copy(root.resolve(GmsCoreFixture.GMS_APK), noFlavor.resolve(GmsCoreFixture.GMS_APK));
    run = download(noFlavor, bucket, output);
    assertEquals(254, run.exitCode);
    assertTrue(run.output, run.output.contains("ro.build.flavor is not found"));
  }
}
