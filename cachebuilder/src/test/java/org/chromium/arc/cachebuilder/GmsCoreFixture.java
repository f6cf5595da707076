/*
 * Builds the GMS Core inputs that the generator, downloader and installer tests share: a system
 * root with build.prop and four signed APKs. Each APK carries a ChimeraManifest.pb list assembled
 * from nano protos by the small factory methods. The key store is created once and reused for
 * every APK in the JVM. generated builds the root and runs the generator once, keeping the folder
 * and the program's output in static fields, so every later caller gets the same files. readConfig
 * and bytes then unpack current_config.fb for the assertions.
 */
package org.chromium.arc.cachebuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.chimera.container.internal.fb.InstalledModules;
import com.google.android.chimera.container.internal.nano.Features;
import com.google.android.chimera.manifest.nano.Manifest;
import com.google.android.gms.chimera.container.nano.ModuleSets;
import com.google.protobuf.nano.MessageNano;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Builds GMS Core system roots: the container, the Play Games APK and the modules alpha, which
 * has a module set and a native library, and beta, which requires APIs of alpha and the container.
 */
final class GmsCoreFixture {
  static final String GMS_DIR = "system/priv-app/PrebuiltGmsCoreArcRelease/";
  static final String GMS_APK = GMS_DIR + "PrebuiltGmsCoreArcRelease.apk";
  static final String VERSION_NAME = "12.8.31 (712831-302649646)";

  /**
   * Created by the first container call and reused afterwards, so every APK in the JVM has the
   * same signer.
   */
  private static Path keyStore;

  static Manifest.ModuleManifest module(String id, String apiName, int version) {
    return new Manifest.ModuleManifest().setModuleId(id).setModuleApiName(apiName)
        .setModuleVersion(version);
  }

  static Manifest.ProvidedApi api(String name, String... filterRules) {
    Manifest.ProvidedApi api = new Manifest.ProvidedApi().setApiName(name);
    // The filter rules array is assigned as passed, without a copy.
    api.filterRules = filterRules;
    return api;
  }

  /**
   * Each call makes one action named ACTION holding one operation. Alpha and beta both use it, so
   * their operations merge under one action.
   */
  static Manifest.IntentOperationV2 intentOperation(String name, int priority) {
    Manifest.IntentOperationV2 operations = new Manifest.IntentOperationV2();
    operations.setContainerService("IntentOperationService");
    operations.actions = new Manifest.IntentOperationV2.Action[] {
        new Manifest.IntentOperationV2.Action().setActionName("ACTION")};
    operations.actions[0].moduleIntentOperations =
        new Manifest.IntentOperationV2.Action.ModuleIntentOperation[] {
            new Manifest.IntentOperationV2.Action.ModuleIntentOperation()
                .setModuleIntentOperationName(name).setPriority(priority)};
    return operations;
  }

  static Features.FeatureDescriptor feature(String name, long version) {
    return new Features.FeatureDescriptor().setName(name).setVersion(version);
  }

  static Manifest.Activity activity(String name) {
    Manifest.Activity activity = new Manifest.Activity();
    activity.containerActivity = name;
    return activity;
  }

  /**
   * The serialized list is the content written as assets/ChimeraManifest.pb.
   */
  static byte[] manifests(Manifest.ModuleManifest... manifests) {
    Manifest.ManifestList list = new Manifest.ManifestList();
    list.manifests = manifests;
    return MessageNano.toByteArray(list);
  }

  /** Writes build.prop with SDK 28 and the container APK with the given version name. */
  static void container(Path root, String versionName) throws Exception {
    if (keyStore == null) {
      // The folder is created under target/, resolved against the working directory.
      keyStore = Fixtures.keyStore(Files.createTempDirectory(Paths.get("target"), "gms"), "gms");
    }
    // SDK 28, flavor cheets_x86_64-user and the ABI list x86_64,x86 are what the tests' expected
    // folder names and library paths rely on.
    Fixtures.buildProp(root, "ro.build.version.sdk=28", "ro.build.flavor=cheets_x86_64-user",
        "ro.product.cpu.abilist=x86_64,x86");
    // The container provides api.container, declares app.ProxyB and has feature.container at
    // version 1.
    Manifest.ModuleManifest container = module("com.google.android.gms.container", "container", 1);
    container.providedApis = new Manifest.ProvidedApi[] {api("api.container", "c")};
    container.activityProxies = new Manifest.Activity[] {activity("app.ProxyB")};
    container.features = new Features.FeatureDescriptor[] {feature("feature.container", 1)};
    Fixtures.apk(root.resolve(GMS_APK), Fixtures.manifest("com.google.android.gms", versionName,
        "", "<application/>"), keyStore, "assets/ChimeraManifest.pb", manifests(container));
  }

  /** Builds the container, the Play Games APK and both modules under root. */
  static Path build(Path root) throws Exception {
    container(root, VERSION_NAME);
    // The Play Games module has an empty API name.
    Manifest.ModuleManifest games = module("com.google.android.play.games.module", "", 2);
    games.features = new Features.FeatureDescriptor[] {feature("feature.games", 1)};
    Fixtures.apk(root.resolve("system/app/PlayGamesRelease/PlayGamesRelease.apk"),
        Fixtures.manifest("com.google.android.play.games", "5.0", "", "<application/>"),
        keyStore, "assets/ChimeraManifest.pb", manifests(games));

    Manifest.ModuleManifest alpha = module("com.google.android.gms.alpha", "alpha", 3);
    alpha.providedApis = new Manifest.ProvidedApi[] {api("api.alpha", "a1", "a2")};
    // app.ProxyB repeats the container's proxy, so the merged manifest must drop one copy.
    alpha.activityProxies =
        new Manifest.Activity[] {activity("app.ProxyB"), activity("app.ProxyA")};
    alpha.serviceProxies = new Manifest.Service[] {new Manifest.Service()};
    alpha.serviceProxies[0].containerService = "svc.Alpha";
    alpha.boundServices = new Manifest.BoundService[] {
        new Manifest.BoundService().setAction("bind.alpha")};
    alpha.metadata = new Manifest.Metadata[] {new Manifest.Metadata()};
    alpha.intentOperationsV2 = new Manifest.IntentOperationV2[] {intentOperation("op.alpha", 1)};
    alpha.features = new Features.FeatureDescriptor[] {feature("feature.shared", 2)};
    ModuleSets.ChimeraModuleSet moduleSet = new ModuleSets.ChimeraModuleSet();
    // The module set raises feature.shared from the manifest's 2 to 5 and adds an optional feature
    // that the configuration leaves out.
    moduleSet.features = new Features.Feature[] {
        new Features.Feature().setName("feature.shared").setVersion(5),
        new Features.Feature().setName("feature.optional").setVersion(1).setIsOptional(true)};
    Fixtures.apk(root.resolve(GMS_DIR + "app_chimera/m/alpha.apk"), Fixtures.manifest(
        "com.google.android.gms.alpha", "1", "", "<application/>"), keyStore,
        "assets/ChimeraManifest.pb", manifests(alpha),
        "assets/ChimeraModuleSet.pb", MessageNano.toByteArray(moduleSet),
        "lib/x86_64/libx.so", new byte[4096]);

    Manifest.ModuleManifest beta = module("com.google.android.gms.beta", "beta", 4);
    // beta lists alpha's API before the container's.
    beta.requiredApis = new String[] {"api.alpha", "api.container"};
    beta.receiverProxies = new Manifest.Receiver[] {new Manifest.Receiver()};
    beta.receiverProxies[0].containerReceiver = "rcv.Beta";
    beta.providerProxies = new Manifest.Provider[] {new Manifest.Provider()};
    beta.providerProxies[0].containerProvider = "prov.Beta";
    beta.boundServices = new Manifest.BoundService[] {
        new Manifest.BoundService().setAction("bind.beta"),
        new Manifest.BoundService().setAction("bind.alpha")};
    // Priority 9 is higher than alpha's 1.
    beta.intentOperationsV2 = new Manifest.IntentOperationV2[] {intentOperation("op.beta", 9)};
    Fixtures.apk(root.resolve(GMS_DIR + "app_chimera/m/beta.apk"), Fixtures.manifest(
        "com.google.android.gms.beta", "1", "", "<application/>"), keyStore,
        "assets/ChimeraManifest.pb", manifests(beta));
    return root;
  }

  private static Path generated;

  /**
   * Returns a folder under target/ holding root/, built once, and out/, written by
   * GmsCoreCacheGenerator's main with the relative root and verbose output; generatorOutput holds
   * what it printed.
   */
  static Path generated() throws Exception {
    if (generated == null) {
      // The folder is under target/, relative to the working directory, and it is built only on
      // the first call.
      Path dir = Files.createTempDirectory(Paths.get("target"), "gmscore");
      build(dir.resolve("root"));
      // The generator runs with dir as its working directory and the relative paths root and out.
      generatorOutput = Fixtures.main(dir, null, GmsCoreCacheGenerator.class,
          "--system-root", "root", "--output-dir", "out", "--verbose", "yes");
      generated = dir;
    }
    return generated;
  }

  /**
   * Null until generated first runs, and set only there.
   */
  static Fixtures.Run generatorOutput;

  /** Reads current_config.fb: size, flat buffer and digest of it. */
  static InstalledModules readConfig(Path file) throws Exception {
    // The file is a 4-byte little-endian length, a flat buffer of that length, then the 32-byte
    // SHA-256 of the buffer. For example, a 100-byte file must declare 64, and bytes 68 to 100
    // hold the digest.
    byte[] data = Files.readAllBytes(file);
    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    int size = buffer.getInt();
    assertEquals(data.length - 4 - 32, size);
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(data, 4,
        4 + size)), Arrays.copyOfRange(data, 4 + size, data.length));
    // The limit keeps the trailing digest out of the flat buffer view.
    buffer.limit(4 + size);
    return InstalledModules.getRootAsInstalledModules(buffer);
  }

  static byte[] bytes(ByteBuffer buffer) {
    // Copies from the current position to the limit and advances the position, so a second call on
    // the same buffer returns an empty array.
    byte[] result = new byte[buffer.remaining()];
    buffer.get(result);
    return result;
  }

  private GmsCoreFixture() {}
}
