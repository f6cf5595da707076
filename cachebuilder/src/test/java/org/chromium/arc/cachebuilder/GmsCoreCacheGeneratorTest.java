/*
 * Checks what GmsCoreCacheGenerator wrote for the fixture root, which GmsCoreFixture.generated
 * builds and runs once per JVM. Class setup reads current_config.fb as a flat buffer and decodes
 * its two embedded blobs as nano protos: the configuration and the module set info. The tests
 * share both through static fields. The first test checks the exit status, the printed text, the
 * staged APK records, links, native libraries, permissions and owner. The second checks module
 * order and indexes, the merged manifest and the features. The last two build a fresh root in the
 * rule's folder and check the version and module errors.
 */
package org.chromium.arc.cachebuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.chimera.container.internal.fb.InstalledModules;
import com.google.android.chimera.container.internal.nano.Configuration;
import com.google.android.chimera.manifest.nano.Manifest;
import com.google.common.logging.nano.ChimeraModulesProto;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GmsCoreCacheGeneratorTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  static Path dir;
  static Path appChimera;
  static Configuration.InstalledModules configuration;
  static ChimeraModulesProto.ChimeraConfigInfo moduleSets;

  /**
   * Runs once before any test and fills the static fields the tests read.
   */
  @BeforeClass
  public static void generate() throws Exception {
    dir = GmsCoreFixture.generated();
    appChimera = dir.resolve("out/app_chimera");
    InstalledModules config = GmsCoreFixture.readConfig(appChimera.resolve("current_config.fb"));
    configuration = Configuration.InstalledModules.parseFrom(
        GmsCoreFixture.bytes(config.configurationAsByteBuffer()));
    moduleSets = ChimeraModulesProto.ChimeraConfigInfo.parseFrom(
        GmsCoreFixture.bytes(config.moduleSetInfosAsByteBuffer()));
  }

  /**
   * NOFOLLOW_LINKS reads the attributes of a link itself rather than those of its target.
   */
  private static String permissions(Path path) throws Exception {
    return PosixFilePermissions.toString(Files.getPosixFilePermissions(path,
        LinkOption.NOFOLLOW_LINKS));
  }

  @Test
  public void writesTheCacheFromARelativeRoot() throws Exception {
    // The generator ran with the relative paths root and out from the generated folder, so this
    // checks relative root handling.
    Fixtures.Run run = GmsCoreFixture.generatorOutput;
    assertEquals(run.output, 0, run.exitCode);
    assertTrue(run.output, run.output.contains("Processing APK: " + GmsCoreFixture.GMS_DIR
        + "app_chimera/m/beta.apk"));
    assertTrue(run.output, run.output.contains("module_id: \"com.google.android.gms.beta\""));

    // Only alpha carries a module set, so exactly one entry is expected.
    assertEquals(1, moduleSets.moduleSets.length);
    assertEquals(12831712831L, moduleSets.moduleSets[0].getModuleSetVersion());
    assertEquals(1283171, moduleSets.moduleSets[0].getModuleSetVariant());
    // Module set infos appear in the separate moduleSets blob, not inside the configuration.
    assertEquals(0, configuration.moduleSetInfos.length);
    assertEquals(13, configuration.version);
    // One descriptor for each of the four APKs: container, Play Games, alpha and beta, in that APK
    // index order.
    assertEquals(4, configuration.apkDescriptors.length);

    Configuration.StagedApks staged = Configuration.StagedApks.parseFrom(
        Files.readAllBytes(appChimera.resolve("current_fileapks.pb")));
    // The two module APKs received folders 00000000 and 00000001, so the next free id is 2.
    assertEquals(2, staged.nextModuleUniqueId);
    assertEquals("file:///system/app/PlayGamesRelease/PlayGamesRelease.apk",
        staged.stagedApks[0].sourceUriString);
    // Entry 1 is the GMS Core container, whose record lists the digests of the module APKs by file
    // name.
    Configuration.StagedApk container = staged.stagedApks[1];
    assertEquals("com.google.android.gms", container.sourcePackageName);
    assertEquals("alpha.apk", container.moduleDigests[0].apkName);
    assertEquals(Utils.computeDigest(dir.resolve("root").resolve(GmsCoreFixture.GMS_DIR
        + "app_chimera/m/alpha.apk")), container.moduleDigests[0].digest);
    assertTrue(Files.size(appChimera.resolve("stored_modulesets.pb")) > 0);

    Path m = appChimera.resolve("m");
    // beta is stored as a link to its absolute system path instead of a copy.
    assertEquals(Paths.get("/" + GmsCoreFixture.GMS_DIR + "app_chimera/m/beta.apk"),
        Files.readSymbolicLink(m.resolve("00000001/beta.apk")));
    // alpha's 4096-byte library is extracted under n/x86_64, matching the first ABI in the
    // fixture's build.prop; beta has no library, so 00000001 has no n folder.
    assertEquals(4096, Files.size(m.resolve("00000000/n/x86_64/libx.so")));
    assertFalse(Files.exists(m.resolve("00000001/n")));
    assertEquals("rwxr-x--x", permissions(dir.resolve("out")));
    assertEquals("rwxrwx--x", permissions(appChimera));
    assertEquals("rw-r--r--", permissions(appChimera.resolve("current_config.fb")));
    assertEquals("rw-------", permissions(appChimera.resolve("current_fileapks.pb")));
    assertEquals("rwx--x--x", permissions(m.resolve("00000000")));
    assertEquals("rwxr-xr-x", permissions(m.resolve("00000000/n/x86_64/libx.so")));
    for (Path path : new Path[] {dir.resolve("out"), m.resolve("00000001/beta.apk")}) {
      // Both the output root and a module link itself, not its target, must have uid 665360.
      assertEquals(665360, Files.getAttribute(path, "unix:uid", LinkOption.NOFOLLOW_LINKS));
    }
  }

  @Test
  public void configurationMergesAndIndexesModules() throws Exception {
    // Modules are sorted by id; their positions are the module indexes below.
    List<String> modules = new ArrayList<>();
    for (Configuration.ModuleDescriptor module : configuration.moduleDescriptors) {
      // Each entry reads "id version apkIndex".
      modules.add(module.moduleId + " " + module.moduleVersion + " " + module.apkIndex);
    }
    // Module indexes follow the sorted ids: alpha 0, beta 1, container 2, games 3. APK indexes
    // keep the descriptor order: container 0, games 1, alpha 2, beta 3.
    assertEquals(List.of("com.google.android.gms.alpha 3 2", "com.google.android.gms.beta 4 3",
        "com.google.android.gms.container 1 0", "com.google.android.play.games.module 2 1"),
        modules);

    Configuration.ApkDescriptor games = configuration.apkDescriptors[1];
    // The Play Games descriptor uses its package name as the path, with type 2 and config use 2.
    assertEquals("com.google.android.play.games " + 2 + " " + 2, games.apkPath + " "
        + games.apkType + " " + games.getConfigUse());
    Configuration.ApkDescriptor beta = configuration.apkDescriptors[3];
    // A module APK's path points at its numbered folder under the app's data folder, not at the
    // system file.
    assertEquals("/data/user_de/0/com.google.android.gms/app_chimera/m/00000001/beta.apk",
        beta.apkPath);
    assertEquals("beta", beta.moduleApiName);
    // beta requires the first API of alpha (APK 2) and of the container (APK 0).
    assertEquals(2, beta.requiredApkInfos.length);
    // Required APKs are ordered by APK index, the container's 0 before alpha's 2, although beta
    // lists api.alpha first.
    assertEquals(0, beta.requiredApkInfos[0].getApkIndex());
    assertEquals(2, beta.requiredApkInfos[1].getApkIndex());
    assertArrayEquals(new int[] {0}, beta.requiredApkInfos[1].apiInfoIndexes);
    // apiInfos[0] belongs to module index 2, the container, and apiInfos[1] carries alpha's filter
    // rules a1 and a2.
    assertEquals(2, configuration.apiInfos[0].getModuleIndex());
    assertArrayEquals(new String[] {"a1", "a2"}, configuration.apiInfos[1].filterRules);

    Manifest.ModuleManifest merged = configuration.mergedManifest;
    assertEquals(2, merged.activityProxies.length);
    // Proxies come sorted by name. app.ProxyB is declared by both alpha and the container and
    // appears once, with the container's module index 2.
    assertEquals("app.ProxyA 0", merged.activityProxies[0].containerActivity + " "
        + merged.activityProxies[0].getModuleIndex());
    assertEquals("app.ProxyB 2", merged.activityProxies[1].containerActivity + " "
        + merged.activityProxies[1].getModuleIndex());
    // The only receiver proxy comes from beta, module index 1.
    assertEquals(1, merged.receiverProxies[0].getModuleIndex());
    assertEquals("svc.Alpha", merged.serviceProxies[0].containerService);
    assertEquals("prov.Beta", merged.providerProxies[0].containerProvider);
    assertEquals(2, merged.boundServices.length);
    // bind.alpha is declared by alpha and beta and is kept once, with alpha's index 0; bind.beta
    // is the second entry.
    assertEquals("bind.alpha 0", merged.boundServices[0].getAction() + " "
        + merged.boundServices[0].getModuleIndex());
    assertEquals(1, merged.metadata.length);
    // Operations of one action are merged, the higher priority first.
    Manifest.IntentOperationV2.Action.ModuleIntentOperation[] operations =
        merged.intentOperationsV2[0].actions[0].moduleIntentOperations;
    // beta's operation has priority 9 and alpha's has priority 1, so beta's comes first under the
    // shared action.
    assertEquals("op.beta 1", operations[0].getModuleIntentOperationName() + " "
        + operations[0].getModuleIndex());
    assertEquals("op.alpha", operations[1].getModuleIntentOperationName());

    // Features are sorted by name, keep their largest version and leave optional ones out.
    List<String> features = new ArrayList<>();
    for (com.google.android.chimera.container.internal.nano.Features.Feature feature
        : configuration.features) {
      // Each entry reads "name version isContainer".
      features.add(feature.getName() + " " + feature.getVersion() + " " + feature.getIsContainer());
    }
    // feature.shared takes version 5 from alpha's module set over the 2 in its manifest, and
    // feature.optional is left out.
    assertEquals(List.of("feature.container 1 true", "feature.games 1 false",
        "feature.shared 5 true"), features);
  }

  /** Runs the generator on a root with a container of versionName and, if asked, the modules. */
  private Fixtures.Run generateWithContainer(String versionName, boolean modules)
      throws Exception {
    // Writes a fresh container into the rule's folder and copies the prebuilt modules from the
    // generated root. Output goes to out beside it, so each test gets its own output folder.
    Path root = folder.getRoot().toPath().resolve("root");
    GmsCoreFixture.container(root, versionName);
    Path m = Files.createDirectories(root.resolve(GmsCoreFixture.GMS_DIR + "app_chimera/m"));
    for (String module : modules ? new String[] {"alpha.apk", "beta.apk"} : new String[0]) {
      Files.copy(dir.resolve("root/" + GmsCoreFixture.GMS_DIR + "app_chimera/m/" + module),
          m.resolve(module), StandardCopyOption.REPLACE_EXISTING);
    }
    return Fixtures.main(GmsCoreCacheGenerator.class, "--system-root", root.toString(),
        "--output-dir", folder.getRoot().toPath().resolve("out").toString());
  }

  @Test
  public void rejectsUnsupportedVersionsAndMissingModules() throws Exception {
    // This version makes the generator exit 1 before it creates the output folder.
    Fixtures.Run run = generateWithContainer("11.5.01 (100000-1)", true);
    assertEquals(1, run.exitCode);
    assertTrue(run.output, run.output.contains("Unsupported GSM Core version: 11.5.01"));
    assertFalse(Files.exists(folder.getRoot().toPath().resolve("out")));

    // This version passes that first check but then fails with 254, and the message gives the full
    // version name.
    run = generateWithContainer("12.8.3 (712831-1)", true);
    assertEquals(254, run.exitCode);
    assertTrue(run.output, run.output.contains("Unrecognized GMS Core version: 12.8.3 (712831-1)"));
  }

  @Test
  public void rejectsContainerWithoutModules() throws Exception {
    // A container without module APKs fails with exit code 254.
    Fixtures.Run run = generateWithContainer(GmsCoreFixture.VERSION_NAME, false);
    assertEquals(254, run.exitCode);
    assertTrue(run.output, run.output.contains("No asset found for GMS container"));
  }
}
