/*
 * Describes the files of a cache release through a text manifest and checks the files on disk
 * against it. loadManifest parses each line into an entry keyed by its root-relative path. verify
 * later resolves that path under a chosen root and compares existence, size, modification time and
 * SHA-256 in that order, throwing IOException at the first mismatch. The installer calls
 * loadManifest first, corrects the timestamps, and then calls verify on each entry.
 */
package org.chromium.arc.cachebuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/** Represents GMS Core custom cache entry in manifest file. */
public class FileManifestEntry {
  // File path relative to system root.
  private final Path mPath;
  // File size.
  private final long mSize;
  // File modified time in milliseconds.
  private final long mModifiedTime;
  // File SHA256 format as hex without prefix.
  private final String mSha256;

  public FileManifestEntry(@Nonnull Path path, long size, long modifiedTime, @Nonnull String sha256) {
    this.mPath = path;
    this.mSize = size;
    this.mModifiedTime = modifiedTime;
    this.mSha256 = sha256;
  }

  public Path getPath() {
    return mPath;
  }

  public long getSize() {
    return mSize;
  }

  public long getModifiedTime() {
    return mModifiedTime;
  }

  public String getSHA256() {
    return mSha256;
  }

  /** Verifies that file described in this manifest entry matches file on disk. */
  void verify(@Nonnull Path root) throws IOException, NoSuchAlgorithmException {
    // mPath is relative because loadManifest strips the leading slash. An absolute path here would
    // make resolve ignore root.
    Path path = root.resolve(mPath);
    if (!Files.isRegularFile(path)) {
      throw new IOException("File " + path + " is not found.");
    }
    // The checks run from cheapest to costliest, so a file whose size is wrong is never hashed.
    long size = Files.size(path);
    if (size != mSize) {
      throw new IOException("Size " + size + " of " + path
          + " does not match manifiest file size: " + mSize + " .");
    }

    long modifiedTime = Files.getLastModifiedTime(path).toMillis();
    if (modifiedTime != mModifiedTime) {
      throw new IOException("Modified time " + modifiedTime + " of " + path
          + " does not match manifiest file modified time: " + mModifiedTime + " .");
    }

    // The match is exact and case-sensitive: the digest string from Utils must have the same hex
    // case as the manifest entry.
    String sha256 = Utils.computeDigest(path);
    if (!sha256.equals(mSha256)) {
      throw new IOException("SHA256 " + sha256 + " of " + path
          + " does not match manifiest SHA256: " + mSha256 + " .");
    }
  }

  /**
   * Loads files from manifest file.
   * @return Map between manifest file entry path and file manifest entry.
   */
  @Nonnull
  public static Map<Path, FileManifestEntry> loadManifest(@Nonnull Path path)
      throws IOException {
    // Keys are sorted by path, so callers visit entries in path order. If a path appears twice,
    // the later line replaces the earlier one.
    Map<Path, FileManifestEntry> result = new TreeMap<>();

    for (String entryLine : Files.readAllLines(path)) {
      // Tokens are split on single spaces, so a line must look like "/system/app/a.apk 1024
      // 1500000000000 <sha256>". An empty line has 0 tokens and is rejected.
      StringTokenizer tokenizer = new StringTokenizer(entryLine, " ");
      try {
        if (tokenizer.countTokens() != 4) {
          throw new IOException("Manifest file " + path + " has invalid entry " + entryLine);
        }

        String fileName = tokenizer.nextToken();
        if (!fileName.startsWith("/")) {
          throw new IOException("Manifest file " + path + " has local file reference " + entryLine);
        }
        // For example, "/system/app/a.apk" becomes "system/app/a.apk", which verify can resolve
        // under any root.
        Path entryPath = Paths.get(fileName.substring(1));

        FileManifestEntry entry = new FileManifestEntry(
            /* path */ entryPath,
            /* size */ Long.parseLong(tokenizer.nextToken()),
            /* modified time */ Long.parseLong(tokenizer.nextToken()),
            /* sha256 */ tokenizer.nextToken()
        );
        result.put(entryPath, entry);
      } catch (NumberFormatException e) {
        // Non-numeric size or time fields become an IOException, so the caller handles only one
        // exception type for a bad manifest.
        throw new IOException("Manifest file " + path + " has invalid format");
      }
    }
    return result;
  }
}
