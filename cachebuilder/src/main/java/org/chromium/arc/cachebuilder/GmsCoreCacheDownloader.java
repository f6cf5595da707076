/*
 * Downloads a prebuilt cache set from cloud storage by running gsutil. main takes a system root
 * and an output directory as flag/value pairs, with each flag allowed once.
 * downloadCachesFromCloud then builds a version string from the system image and copies everything
 * under the cloud root for that version into the output directory. It exits with 0 on success, -1
 * on a usage error, and -2 on any failure.
 */
package org.chromium.arc.cachebuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;

/** Main class of app that downloads GMS Core cache from cloud. */
public class GmsCoreCacheDownloader {
  private static final String PROGRAM_NAME = "ARC GMS Core Cache downloader";

  /** Download GMS Core caches from Google cloud. */
  private static void downloadCachesFromCloud(@Nonnull Path rootPath, @Nonnull Path outputPath)
      throws IOException, InvalidStructureException, InterruptedException {
    // The version, for example "flavor_28_12345", picks the cloud folder, so a different system
    // image fetches a different cache set.
    String gmsCoreVersion = GmsCoreCacheUtils.getGmsCoreVersion(rootPath);
    String gsURL = Constants.GMS_CORE_CACHES_CLOUD_ROOT + "/" + gmsCoreVersion + "/*";
    System.out.println("Downloading " + gsURL + "...");
    ProcessBuilder processBuilder =
        new ProcessBuilder(
            Constants.GSUTIL,
            "copy",
            "-r",
            gsURL,
            outputPath.toAbsolutePath().toString());
    // Merging stderr into stdout lets the single reader below drain both streams, so gsutil cannot
    // stall on an unread error pipe.
    processBuilder.redirectErrorStream(true);
    Process process = processBuilder.start();

    // Print the process output.
    BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
    try {
      String line;
      // The output is read until end of stream before waitFor, because waiting first could block
      // for good if the child fills its output pipe.
      while ((line = input.readLine()) != null) {
        System.out.println(line);
      }
      int errorCode = process.waitFor();
      if (errorCode != 0) {
        throw new IOException("Failed to download GMS Core caches from " + gsURL + ".");
      }
    } finally {
      Utils.closeQuietly(input);
    }
  }

  /** Prints help with usage. */
  private static void printUsage() {
    System.err.println(PROGRAM_NAME + ". Usage: "
        + "--system-root system_root_directory "
        + "--output-dir output_caches ");
    System.err.println("    --system-root required, specifies root of system directory.");
    System.err.println("    --output-dir required, specify output directory with cache files.");
    System.err.println("    --verbose optional, specify if verbose output is required.");
  }

  /** Main method. */
  public static void main(@Nonnull String[] args) {
    System.out.println(PROGRAM_NAME + ". Version " + Constants.VERSION);
    // Flags come in pairs, so an odd count means some flag has no value. For example,
    // "--system-root /r --output-dir" has 3 arguments and is rejected.
    if ((args.length % 2) != 0) {
      printUsage();
      System.exit(-1);
    }

    Path system_root = null;
    Path outputDir = null;

    for (int i = 0; i < args.length; i += 2) {
      String key = args[i];
      String value = args[i + 1];
      switch (key) {
        case Constants.KEY_SYSTEM_ROOT:
          // Giving the same flag twice is a usage error rather than letting the last value win.
          if (system_root != null) {
            printUsage();
            System.exit(-1);
          }
          system_root = Paths.get(value);
          break;
        case Constants.KEY_OUTPUT_DIR:
          if (outputDir != null) {
            printUsage();
            System.exit(-1);
          }
          outputDir = Paths.get(value);
          break;
        default:
          printUsage();
          System.exit(-1);
      }
    }

    // Both flags are required; neither has a default.
    if (system_root == null || outputDir == null) {
      printUsage();
      System.exit(-1);
    }

    try {
      downloadCachesFromCloud(system_root, outputDir);
      // Exit codes: 0 on success, -1 for usage errors above, -2 when the download throws anything.
      System.exit(0);
    } catch (Exception e) {
      System.err.println(PROGRAM_NAME + " failed.");
      e.printStackTrace();
      System.exit(-2);
    }
  }
}
