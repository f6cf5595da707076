/*
 * Helpers the tests share for running external tools and program mains as child processes, and for
 * building system roots and APKs. exec starts a process and returns its exit code together with
 * its merged output; tool wraps exec and fails the test on a non-zero exit. main wraps exec to
 * launch a class in a new JVM. apk writes the manifest and files into a temporary work folder and
 * compiles them with aapt against the framework resources. When a key store is given, sign then
 * turns the result into the final APK with apksigner; the fixed keystore password written by
 * keyStore is the one sign passes.
 */
package org.chromium.arc.cachebuilder;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Builds system roots and APKs signed with apksigner, and runs the programs in a child JVM. */
final class Fixtures {
  /**
   * The android XML namespace that manifest binds to the android: prefix.
   */
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

  /** Exit code and merged stdout/stderr of a finished process. */
  static final class Run {
    final int exitCode;
    final String output;

    Run(int exitCode, String output) {
      this.exitCode = exitCode;
      this.output = output;
    }
  }

  /**
   * A null dir keeps the current working directory, and a null env keeps the inherited
   * environment; entries in env are added on top of it, not in place of it.
   */
  static Run exec(Path dir, Map<String, String> env, List<String> command) throws Exception {
    // Stderr is merged into stdout so the one stream read below holds all of the output, in order.
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    if (dir != null) {
      builder.directory(dir.toFile());
    }
    if (env != null) {
      builder.environment().putAll(env);
    }
    Process process = builder.start();
    // The output is read to its end before waitFor, so a process that fills the pipe is not left
    // waiting for a reader.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Run(process.waitFor(), output);
  }

  /** Runs a tool and fails the test if it does not exit 0. */
  static String tool(String... command) throws Exception {
    Run run = exec(null, null, Arrays.asList(command));
    // On failure the assertion message holds the command line followed by everything the tool
    // printed.
    assertEquals(String.join(" ", command) + "\n" + run.output, 0, run.exitCode);
    return run.output;
  }

  /** Runs the program's main in a child JVM, in dir when it is not null. */
  static Run main(Path dir, Map<String, String> env, Class<?> program, String... args)
      throws Exception {
    // This JVM's own java binary and class path are used, so the child loads the same compiled
    // program and test classes.
    List<String> command = new ArrayList<>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), program.getName()));
    command.addAll(Arrays.asList(args));
    return exec(dir, env, command);
  }

  static Run main(Class<?> program, String... args) throws Exception {
    return main(null, null, program, args);
  }

  /** Creates a keystore holding one RSA key named alias, with password "password". */
  static Path keyStore(Path dir, String alias) throws Exception {
    Path keyStore = dir.resolve(alias + ".jks");
    // A 2048-bit RSA key with distinguished name CN=alias and validity 10000 days; both the store
    // and key passwords are "password".
    tool("keytool", "-genkeypair", "-keystore", keyStore.toString(), "-storepass", "password",
        "-keypass", "password", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
        "-validity", "10000", "-dname", "CN=" + alias);
    return keyStore;
  }

  /** Writes system/build.prop under root. */
  static void buildProp(Path root, String... lines) throws IOException {
    Files.createDirectories(root.resolve("system"));
    Files.write(root.resolve("system/build.prop"), Arrays.asList(lines));
  }

  /** Returns a manifest of package name with the given root attributes and inner elements. */
  static String manifest(String name, String versionName, String attributes, String body) {
    return "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"" + name + "\""
        + " android:versionCode=\"7\" android:versionName=\"" + versionName + "\" " + attributes
        + ">\n<uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"28\"/>\n" + body
        + "\n</manifest>\n";
  }

  /**
   * Builds the APK at apk from the manifest and files given as name, content pairs: names under
   * res/ are compiled as resources, the others are stored as they are. Signs it with the v1, v2 and
   * v3 schemes when keyStore is not null.
   */
  static Path apk(Path apk, String manifest, Path keyStore, Object... files) throws Exception {
    Path work = Files.createTempDirectory("apk");
    Path raw = Files.createDirectories(work.resolve("raw"));
    // files alternates names and contents, so its length must be even. A byte[] content is written
    // unchanged and any other object as its toString in UTF-8.
    for (int i = 0; i < files.length; i += 2) {
      String name = (String) files[i];
      // Names under res/ land in work/res, which becomes the -S resource folder. The others land
      // in raw, whose tree aapt adds as it is; for example assets/ChimeraManifest.pb becomes
      // work/raw/assets/ChimeraManifest.pb.
      Path file = (name.startsWith("res/") ? work : raw).resolve(name);
      Files.createDirectories(file.getParent());
      Object content = files[i + 1];
      Files.write(file, content instanceof byte[] ? (byte[]) content
          : content.toString().getBytes(StandardCharsets.UTF_8));
    }
    Files.write(work.resolve("AndroidManifest.xml"), manifest.getBytes(StandardCharsets.UTF_8));
    Files.createDirectories(apk.toAbsolutePath().getParent());
    // Without a key store aapt writes straight to apk; otherwise it writes work/unsigned.apk and
    // sign produces apk from it.
    Path unsigned = keyStore == null ? apk : work.resolve("unsigned.apk");
    List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f",
        "-M", work.resolve("AndroidManifest.xml").toString(),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.toString()));
    // The resource folder is passed only when at least one name started with res/.
    if (Files.exists(work.resolve("res"))) {
      command.addAll(Arrays.asList("-S", work.resolve("res").toString()));
    }
    command.add(raw.toString());
    tool(command.toArray(new String[0]));
    if (keyStore != null) {
      sign(unsigned, apk, keyStore, 3);
    }
    // The work folder is removed only after a successful build and signing, since any earlier
    // failure throws first.
    tool("rm", "-rf", work.toString());
    return apk;
  }

  /** Signs with the JAR scheme and the APK Signature Schemes up to version maxScheme. */
  static void sign(Path in, Path out, Path keyStore, int maxScheme) throws Exception {
    // maxScheme 1 enables v1 only, 2 adds v2, and 3 adds v3; v4 is always off. The comparisons are
    // concatenated as the text "true" or "false".
    tool("apksigner", "sign", "--ks", keyStore.toString(), "--ks-pass", "pass:password",
        "--v1-signing-enabled", "true", "--v2-signing-enabled", "" + (maxScheme >= 2),
        "--v3-signing-enabled", "" + (maxScheme >= 3), "--v4-signing-enabled", "false",
        "--out", out.toString(), in.toString());
  }

  private Fixtures() {}
}
