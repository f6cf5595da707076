/*
 * Finds the core apk in a system image and derives a version string from it. getGmsCoreApk looks
 * for a fixed directory under system/priv-app and returns the apk path relative to the root.
 * getGmsCoreVersion combines that apk's parsed version with the build flavor and SDK level from
 * the system properties, joining them with underscores.
 */
package org.chromium.arc.cachebuilder;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.annotation.Nonnull;

/** Common utilities for GMS Core cache generation. */
public class GmsCoreCacheUtils {

  /** Find GMS Core apk. */
  @Nonnull
  public static Path getGmsCoreApk(@Nonnull Path rootPath) throws IOException {
    // For root "/r", this searches "/r/system/priv-app".
    Path privateAppsPath = rootPath.resolve(Paths.get("system")).resolve(Paths.get("priv-app"));
    // Find directory.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(privateAppsPath)) {
      for (Path path : stream) {
        // Only a directory with this exact name matches. The apk inside must have the same name
        // plus ".apk".
        if (Files.isDirectory(path) && path.getFileName().toString().equals("PrebuiltGmsCoreArcRelease")) {
          path = path.resolve(Paths.get(path.getFileName() + ".apk"));
          if (!Files.isRegularFile(path)) {
            throw new IOException("GMS Core apk is not found at " + path);
          }
          // For example,
          // "/r/system/priv-app/PrebuiltGmsCoreArcRelease/PrebuiltGmsCoreArcRelease.apk" becomes
          // "system/priv-app/PrebuiltGmsCoreArcRelease/PrebuiltGmsCoreArcRelease.apk".
          return rootPath.relativize(path);
        }
      }
    }
    // This is reached when no entry matches, including when priv-app is empty.
    throw new IOException("GMS Core is not found in " + privateAppsPath);
  }

  /** Returns GMS Core version for build parameters. It includes build flavor, SDK and apk version.*/
  @Nonnull
  public static String getGmsCoreVersion(@Nonnull Path rootPath) throws IOException, InvalidStructureException {
    Map<String, String> systemProperties = Utils.readSystemProperties(rootPath);
    Path gmsCorePath = getGmsCoreApk(rootPath);
    Package gmsCorePackage = PackageParser.parse(rootPath, gmsCorePath, -1);
    int sdkVersion = Utils.getSdkVersion(systemProperties);
    String flavor = systemProperties.getOrDefault("ro.build.flavor", null);
    if (flavor == null) {
      throw new InvalidStructureException("ro.build.flavor is not found");
    }
    // For example, flavor "x_userdebug", SDK 28 and apk version 12345 give "x_userdebug_28_12345".
    // The downloader uses this string as a cloud folder name.
    return flavor + "_" + sdkVersion + "_" + gmsCorePackage.getVersion();
  }
}
