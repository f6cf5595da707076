/*
 * Small static helpers with no shared state. getSdkVersion reads the map that readSystemProperties
 * returns, and the other helpers stand alone.
 */
package org.chromium.arc.cachebuilder;

import com.android.internal.util.HexDump;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Helpers shared by the cache builders. */
public class Utils {

  /**
   * Reads the key=value lines of system/build.prop under root; blank lines and # comments are
   * skipped.
   */
  @Nonnull
  public static Map<String, String> readSystemProperties(@Nonnull Path root) throws IOException {
    Map<String, String> result = new HashMap<>();
    for (String line : Files.readAllLines(root.resolve("system").resolve("build.prop"))) {
      line = line.trim();
      int separator = line.indexOf('=');
      // separator <= 0 also drops lines with no '=' and lines starting with '='. "key = value "
      // becomes key to value, "key=" maps to an empty string, and a repeated key keeps its last
      // value.
      if (line.isEmpty() || line.startsWith("#") || separator <= 0) {
        continue;
      }
      result.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
    }
    return result;
  }

  public static int getSdkVersion(@Nonnull Map<String, String> systemProperties)
      throws InvalidStructureException {
    String value = systemProperties.get("ro.build.version.sdk");
    if (value == null) {
      throw new InvalidStructureException("ro.build.version.sdk is not found");
    }
    try {
      // "28" gives 28; the map values are already trimmed, so only non-numeric text reaches the
      // catch.
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new InvalidStructureException("ro.build.version.sdk is not a number: " + value, e);
    }
  }

  public static void closeQuietly(@Nullable Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      // A failing close is swallowed, which suits cleanup paths where an earlier error should be
      // the one reported.
      closeable.close();
    } catch (IOException e) {
      // Ignored.
    }
  }

  /** Sets owner and group on path and everything below it, never following symbolic links. */
  public static void chownRecursively(@Nonnull Path path, int uid, int gid) throws IOException {
    // try-with-resources releases the walk's directory handles. walk visits path itself first and
    // does not follow links, so only entries of this tree change owner.
    try (Stream<Path> paths = Files.walk(path)) {
      for (Iterator<Path> it = paths.iterator(); it.hasNext(); ) {
        Path file = it.next();
        Files.setAttribute(file, "unix:uid", uid, LinkOption.NOFOLLOW_LINKS);
        Files.setAttribute(file, "unix:gid", gid, LinkOption.NOFOLLOW_LINKS);
      }
    }
  }

  /** Returns the SHA-256 of the file as lower-case hex, as sha256sum prints it. */
  @Nonnull
  public static String computeDigest(@Nonnull Path path)
      throws IOException, NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    try (InputStream in = Files.newInputStream(path)) {
      // Reads in 64 KiB chunks, so large APKs are hashed without being held in memory at once.
      byte[] buffer = new byte[65536];
      int read;
      // read returns -1 at the end of the stream, which ends the loop.
      while ((read = in.read(buffer)) > 0) {
        md.update(buffer, 0, read);
      }
    }
    return HexDump.toHexString(md.digest());
  }

  @Nonnull
  public static byte[] readProtoBytes(@Nonnull InputStream input) throws IOException {
    // Reads to the end of the stream but leaves it open; the caller still closes it.
    return input.readAllBytes();
  }
}
