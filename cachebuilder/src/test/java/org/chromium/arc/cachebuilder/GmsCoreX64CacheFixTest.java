/*
 * Runs GmsCoreX64CacheFix as a command-line tool on current_config.fb files and checks its exit
 * code, its printed output and the bytes it leaves on disk. The tool must rewrite only the module
 * set version held in the moduleSetInfos vector and keep the configuration vector byte for byte.
 * It must change nothing on a second run or for other versions. A file with two module sets, a
 * cut-short file and a missing file each end with their own nonzero exit code.
 */
package org.chromium.arc.cachebuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.chimera.container.internal.fb.InstalledModules;
import com.google.android.chimera.container.internal.nano.Configuration;
import com.google.common.logging.nano.ChimeraModulesProto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GmsCoreX64CacheFixTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * Parses the moduleSetInfos vector as a ChimeraConfigInfo and returns the version of its first
   * module set; any later sets are not looked at.
   */
  private static long moduleSetVersion(InstalledModules config) throws Exception {
    ChimeraModulesProto.ChimeraConfigInfo info = ChimeraModulesProto.ChimeraConfigInfo.parseFrom(
        GmsCoreFixture.bytes(config.moduleSetInfosAsByteBuffer()));
    return info.moduleSets[0].getModuleSetVersion();
  }

  private Fixtures.Run fix(Path file) throws Exception {
    // Fixtures.main runs the tool with --cache-file set to the given path and returns a Run
    // holding the captured output and exit code, which the asserts use as message and result.
    return Fixtures.main(GmsCoreX64CacheFix.class, "--cache-file", file.toString());
  }

  @Test
  public void fixesTheGeneratedConfigurationOnce() throws Exception {
    // Works on a copy in the temporary folder, so the generated fixture itself stays unfixed.
    Path original = GmsCoreFixture.generated().resolve("out/app_chimera/current_config.fb");
    Path file = folder.getRoot().toPath().resolve("current_config.fb");
    Files.copy(original, file);

    Fixtures.Run run = fix(file);
    assertEquals(run.output, 0, run.exitCode);
    assertTrue(run.output, run.output.contains("Fix applied: 12831712831 ==> 12831712731"));
    InstalledModules fixed = GmsCoreFixture.readConfig(file);
    assertEquals(12831712731L, moduleSetVersion(fixed));
    // Equal configuration vectors before and after show that only moduleSetInfos was rewritten.
    assertArrayEquals(
        GmsCoreFixture.bytes(
            GmsCoreFixture.readConfig(original).configurationAsByteBuffer()),
        GmsCoreFixture.bytes(fixed.configurationAsByteBuffer()));

    byte[] fixedBytes = Files.readAllBytes(file);
    // A second run over the fixed file must report that the fix does not apply and leave every
    // byte unchanged, so running twice gives the same file as running once.
    run = fix(file);
    assertEquals(0, run.exitCode);
    assertTrue(run.output, run.output.contains("Fix does not apply for not x86_64"));
    assertArrayEquals(fixedBytes, Files.readAllBytes(file));
  }

  /** Writes a configuration with one module set of each version. */
  private Path config(long... versions) throws Exception {
    Configuration.InstalledModules configuration = new Configuration.InstalledModules();
    configuration.moduleSetInfos = new ChimeraModulesProto.ChimeraModuleSetInfo[versions.length];
    for (int i = 0; i < versions.length; i++) {
      configuration.moduleSetInfos[i] =
          new ChimeraModulesProto.ChimeraModuleSetInfo().setModuleSetVersion(versions[i]);
    }
    // Converts the nano message to flatbuffer form and writes it to a new temporary file; repeated
    // versions give repeated module sets.
    return FlatBufferUtils.writeConfiguration(folder.newFile().toPath(),
        FlatBufferUtils.fromProto(configuration));
  }

  @Test
  public void leavesOtherVersionsAndRejectsBrokenFiles() throws Exception {
    Path other = config(12731712831L);
    byte[] otherBytes = Files.readAllBytes(other);
    Fixtures.Run run = fix(other);
    assertEquals(0, run.exitCode);
    assertTrue(run.output, run.output.contains("Fix does not apply for version: 12731712831"));
    assertArrayEquals(otherBytes, Files.readAllBytes(other));

    assertEquals(255, fix(config(12831712831L, 12831712831L)).exitCode);

    Path truncated = config(12831712831L);
    // Keeps only the first 40 bytes, so the size the file declares no longer matches what is left;
    // the tool must report "!= prefix size" and exit with 252.
    Files.write(truncated, Arrays.copyOf(Files.readAllBytes(truncated), 40));
    run = fix(truncated);
    assertEquals(252, run.exitCode);
    assertTrue(run.output, run.output.contains("!= prefix size"));

    assertEquals(253, fix(folder.getRoot().toPath().resolve("missing.fb")).exitCode);
  }
}
