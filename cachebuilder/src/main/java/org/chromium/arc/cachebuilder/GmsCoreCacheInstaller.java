/*
 * Installs a downloaded cache tar into a new output directory. It then corrects file timestamps
 * under the system root from a manifest, checks those files, and hands the output to the shared
 * user. process runs these steps in order: extract the tar, fix and verify against the manifest,
 * set 751 on the output directory, then chown it recursively. main parses flag/value pairs,
 * defaults verbose to false, and exits with 0, -1 on usage errors, or -2 on failure. Extraction
 * refuses an existing output path, so a second run against the same directory fails.
 */
package org.chromium.arc.cachebuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/** Main class installs GMS Core files and app chimera cache. */
public class GmsCoreCacheInstaller {
  private static final String PROGRAM_NAME = "ARC GMS Core Cache installer";

  /** Fixes file modification times and verifies manifest. */
  private static void fixModificationTimeAndVerifyManifest(@Nonnull Path rootPath,
      @Nonnull Path manifestPath, boolean verbose)
      throws IOException, InvalidStructureException, NoSuchAlgorithmException {
    // Manifest paths are resolved against rootPath, the system root, not against the extracted
    // output.
    Map<Path, FileManifestEntry> manifest = FileManifestEntry.loadManifest(manifestPath);
    if (verbose) {
      System.out.println("Loaded " + manifest.size() + " manifest entries from " + manifestPath);
    }
    for (FileManifestEntry entry : manifest.values()) {
      Path path = rootPath.resolve(entry.getPath());
      if (!Files.isRegularFile(path)) {
        throw new IOException("File " + path + " referenced from the manifest does not exist.");
      }
      // Timestamps must be whole seconds. For example, 1500000000000 is accepted, while
      // 1500000000123 gives 123 as the remainder and is rejected before any file is touched.
      if ((entry.getModifiedTime() % 1000) != 0) {
        throw new IOException("Manifest entry for " + path + " has invalid timestamp "
            + entry.getModifiedTime() + " It is expected it is rounded to second.");
      }
      long modificationTime = Files.getLastModifiedTime(path).toMillis();
      // Only a differing time is rewritten. Because this runs before verify, the time check in
      // verify passes and only size and digest can still fail.
      if (modificationTime != entry.getModifiedTime()) {
        Files.setLastModifiedTime(path, FileTime.fromMillis(entry.getModifiedTime()));
        if (verbose) {
          System.out.println("Fix timestamp for " + path
              + " " + modificationTime + " -> " + entry.getModifiedTime());
        }
      }
      entry.verify(rootPath);
      if (verbose) {
        System.out.println("File " + path + " matches manifest.");
      }
    }
  }

  /** Extracts GMS Core caches to target directory. */
  private static void extractGMSCaches(@Nonnull Path cacheTar,
      @Nonnull Path outputPath, boolean verbose) throws IOException, InvalidStructureException,
      InterruptedException {
    // Failing on an existing path keeps tar from merging into, or overwriting, an earlier install.
    // The caller must remove old output first.
    if (Files.exists(outputPath)) {
      throw new InvalidStructureException("Output " + outputPath + " already exists.");
    }

    // This also creates any missing parent directories, and tar needs the --directory target to
    // exist.
    Files.createDirectories(outputPath);
    if (verbose) {
      System.out.println("Extracting " + cacheTar + " to " + outputPath + "...");
    }
    ProcessBuilder processBuilder = new ProcessBuilder(
        Constants.TAR,
        "--extract",
        /* preserve permissions */
        "--preserve-permissions",
        /* file to extract */
        "--file", cacheTar.toAbsolutePath().toString(),
        /* output directory */
        "--directory", outputPath.toAbsolutePath().toString());
    // Merging stderr lets one stream carry all tar output. In non-verbose mode that stream is
    // discarded too.
    processBuilder.redirectErrorStream(true);
    // Tar output is read and echoed only in verbose mode, and is discarded otherwise so that tar
    // cannot block on a full pipe.
    if (!verbose) {
      processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
    }
    Process process = processBuilder.start();

    if (verbose) {
      BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
      try {
        String line;
        while ((line = input.readLine()) != null) {
          System.out.println(line);
        }
      } finally {
        Utils.closeQuietly(input);
      }
    }

    // waitFor comes after the output is drained in verbose mode. In quiet mode, output goes
    // nowhere, so waiting directly cannot block on a pipe.
    int errorCode = process.waitFor();
    if (errorCode != 0) {
      throw new IOException("Failed to extract " + cacheTar + ".");
    }
    if (verbose) {
      System.out.println(cacheTar + " extracted to " + outputPath);
    }
  }

  /** Processes GMS Core cache generation steps. */
  private static void process(@Nonnull Path rootPath, @Nonnull Path gmsCaches,
      @Nonnull Path manifest, @Nonnull Path outputPath, boolean verbose)
      throws IOException, InvalidStructureException, NoSuchAlgorithmException, InterruptedException {
    // Extraction runs first, so a bad tar or an existing output stops the install before any
    // timestamps under the system root are changed.
    extractGMSCaches(gmsCaches, outputPath, verbose);
    fixModificationTimeAndVerifyManifest(rootPath, manifest, verbose);

    // Set 751 permissions on the output and give it to the shared Google user.
    Set<PosixFilePermission> permissions751 = new HashSet<>();
    permissions751.add(PosixFilePermission.OWNER_READ);
    permissions751.add(PosixFilePermission.OWNER_WRITE);
    permissions751.add(PosixFilePermission.OWNER_EXECUTE);
    permissions751.add(PosixFilePermission.GROUP_READ);
    permissions751.add(PosixFilePermission.GROUP_EXECUTE);
    permissions751.add(PosixFilePermission.OTHERS_EXECUTE);
    // This sets owner rwx, group r-x and others --x on the output directory itself only. The chown
    // below is the recursive step.
    Files.setPosixFilePermissions(outputPath, permissions751);
    Utils.chownRecursively(outputPath, Constants.ANDROID_SHARED_GOOGLE_UGID,
        Constants.ANDROID_SHARED_GOOGLE_UGID);
  }

  /** Prints help with usage. */
  private static void printUsage() {
    System.err.println(
        PROGRAM_NAME + ". Usage: "
            + "--system-root system_root_directory "
            + "--gms-caches gms_core_caches_tar "
            + "--manifest gms_core_manifest "
            + "--output-dir output_app_chimera ");
    System.err.println("    --system-root required, specifies root of system directory.");
    System.err.println("    --gms-caches required, specifies path to GMS Core caches tar file.");
    System.err.println("    --manifest required, specifies path to GMS Core manifest file.");
    System.err.println(
        "    --output-dir required, specifies output directory with cache files.");
    System.err.println(
        "    --verbose optional, specifies if verbose output is required.");
  }

  /** Main method. */
  public static void main(@Nonnull String[] args) {
    System.out.println(PROGRAM_NAME + ". Version " + Constants.VERSION);
    if ((args.length % 2) != 0) {
      printUsage();
      System.exit(-1);
    }

    Path system_root = null;
    Path gms_caches = null;
    Path manifest = null;
    Path outputDir = null;
    Boolean verbose = null;

    for (int i = 0; i < args.length; i += 2) {
      String key = args[i];
      String value = args[i + 1];
      switch (key) {
        case Constants.KEY_SYSTEM_ROOT:
          if (system_root != null) {
            printUsage();
            System.exit(-1);
          }
          system_root = Paths.get(value);
          break;
        case Constants.KEY_GMS_CACHES:
          if (gms_caches != null) {
            printUsage();
            System.exit(-1);
          }
          gms_caches = Paths.get(value);
          break;
        case Constants.KEY_MANIFEST:
          if (manifest != null) {
            printUsage();
            System.exit(-1);
          }
          manifest = Paths.get(value);
          break;
        case Constants.KEY_OUTPUT_DIR:
          if (outputDir != null) {
            printUsage();
            System.exit(-1);
          }
          outputDir = Paths.get(value);
          break;
        case Constants.KEY_VERBOSE:
          if (verbose != null) {
            printUsage();
            System.exit(-1);
          }
          // Only "yes" or "true", in any case, turn verbose on; any other value, such as "1",
          // means false.
          verbose = "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
          break;
        default:
          printUsage();
          System.exit(-1);
      }
    }

    if (system_root == null || gms_caches == null || manifest == null ||  outputDir == null) {
      printUsage();
      System.exit(-1);
    }
    // verbose is a Boolean so that null can mark a flag not yet seen for the duplicate check.
    // After parsing, an absent flag becomes false.
    if (verbose == null) {
      verbose = false;
    }

    try {
      process(system_root, gms_caches, manifest, outputDir, verbose);
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println(PROGRAM_NAME + " failed.");
      e.printStackTrace();
      System.exit(-2);
    }
  }
}
