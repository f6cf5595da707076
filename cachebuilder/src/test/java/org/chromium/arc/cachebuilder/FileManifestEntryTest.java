/*
 * Tests how FileManifestEntry parses a manifest and verifies an entry against a real file in a
 * temporary folder. The first test loads manifest text and checks the keys and values it produces.
 * It then checks that each malformed line raises an IOException whose message names the problem.
 * The second test creates one file with known content and modified time. It checks that verify
 * passes for an exact entry and fails, with a message naming the field, for each single mismatch.
 */
package org.chromium.arc.cachebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileManifestEntryTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * The digest that verify accepts for the three-byte content written in the second test; it is
   * compared as lowercase hex.
   */
  private static final String ABC_SHA256 =
      "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

  @Test
  public void loadManifestKeysEntriesByRelativePathAndRejectsBadLines() throws Exception {
    Path manifest = folder.newFile().toPath();
    // The second line has two spaces before its size and still parses, and the third line repeats
    // a.apk, so only two entries remain and a.apk keeps the later line's values.
    Files.writeString(manifest, "/system/a.apk 3 5000 abc\n/system/b.apk  1 0 x\n"
        + "/system/a.apk 4 6000 def\n");
    Map<Path, FileManifestEntry> entries = FileManifestEntry.loadManifest(manifest);
    assertEquals(2, entries.size());
    // Keys drop the leading slash, so "/system/a.apk" is looked up as the relative path
    // system/a.apk.
    FileManifestEntry a = entries.get(Paths.get("system/a.apk"));
    assertEquals("system/a.apk 4 6000 def", a.getPath() + " " + a.getSize() + " "
        + a.getModifiedTime() + " " + a.getSHA256());

    // Each pair is a manifest line and text its IOException message must contain: a path without a
    // leading slash, a line of only three fields, an empty line, and a fractional time.
    String[][] bad = {{"system/a.apk 1 2 x", "local file reference"},
        {"/system/a.apk 1 2", "invalid entry"}, {"", "invalid entry"},
        {"/system/a.apk 1 2.5 x", "invalid format"}};
    for (String[] line : bad) {
      // The manifest is overwritten with one line per case, so each case is parsed alone.
      Files.writeString(manifest, line[0] + "\n");
      IOException e =
          assertThrows(line[0], IOException.class, () -> FileManifestEntry.loadManifest(manifest));
      assertTrue(e.getMessage(), e.getMessage().contains(line[1]));
    }
  }

  /**
   * Expects verify to throw an IOException whose message starts with message, so each caller pins
   * down which check failed first.
   */
  private static void assertVerifyFails(FileManifestEntry entry, Path root, String message)
      throws Exception {
    IOException e = assertThrows(message, IOException.class, () -> entry.verify(root));
    assertTrue(e.getMessage(), e.getMessage().startsWith(message));
  }

  @Test
  public void verifyChecksPresenceSizeTimeAndDigest() throws Exception {
    Path root = folder.getRoot().toPath();
    Path file = Files.createDirectories(root.resolve("system")).resolve("a.apk");
    Files.writeString(file, "abc");
    // Size 3 and time 5000 ms are what the matching entry below declares.
    Files.setLastModifiedTime(file, FileTime.fromMillis(5000));
    Path path = Paths.get("system/a.apk");

    new FileManifestEntry(path, 3, 5000, ABC_SHA256).verify(root);
    assertVerifyFails(new FileManifestEntry(Paths.get("system/b.apk"), 3, 5000, ABC_SHA256),
        root, "File");
    // The message starts with the file's actual size 3, not the entry's 4; the time mismatch below
    // likewise reports the file's 5000.
    assertVerifyFails(new FileManifestEntry(path, 4, 5000, ABC_SHA256), root, "Size 3");
    assertVerifyFails(new FileManifestEntry(path, 3, 6000, ABC_SHA256), root,
        "Modified time 5000");
    // Only the case differs from the file's digest, yet verify fails, so the comparison is case
    // sensitive and the message reports the lowercase digest.
    assertVerifyFails(new FileManifestEntry(path, 3, 5000, ABC_SHA256.toUpperCase()), root,
        "SHA256 " + ABC_SHA256);
  }
}
