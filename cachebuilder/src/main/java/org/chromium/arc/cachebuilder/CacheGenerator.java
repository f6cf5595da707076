/*
 * Builds a package-settings XML cache offline from a system image tree and optional vendor trees,
 * and can also write a list of APK hashes. main parses option pairs and calls process once.
 * process reads the build properties, then scanRoots parses every APK into a Package. It then
 * fixes CPU ABIs and privileged flags across shared-user groups, and assignUserId gives out user
 * ids. Last, writePackages serializes packages, shared users and key sets, and the result is
 * validated. Order matters throughout: user ids must exist before packages are written, and cert
 * ids and public keys gathered while writing packages feed the shared-user and key-set sections
 * written after them.
 */
package org.chromium.arc.cachebuilder;

import com.android.internal.util.FastXmlSerializer;
import com.android.internal.util.HexDump;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each instance handles one run over fixed input and output paths; all work happens in process,
 * which main calls once.
 */
public class CacheGenerator {

  /**
   * Prefix for every console and error message the tool prints.
   */
  private static final String PROGRAM_NAME = "ARC Packages Cache builder";

  /**
   * Root of the system image; the framework directory, the system app directories, the build
   * properties and the app-link config are all resolved against it.
   */
  private final Path mSystemRoot;
  /**
   * Zero or more extra roots, each scanned for vendor/app, vendor/overlay and vendor/priv-app; an
   * empty list simply skips vendor scanning.
   */
  private final List<Path> mVendorRoots;
  /**
   * Destination of the packages XML; writePackages creates it or truncates an existing file.
   */
  private final Path mOutputPackages;
  /**
   * Destination of the APK hash list; process writes it only when this path is non-null.
   */
  private final Path mOutputApkHashes;

  public CacheGenerator(
      @Nonnull Path systemRoot,
      @Nonnull List<Path> vendorRoots,
      @Nonnull Path outputPackages,
      @Nonnull Path outputApkHashes) {
    // Only stores the paths; nothing is read or checked until process runs.
    mSystemRoot = systemRoot;
    mVendorRoots = vendorRoots;
    mOutputPackages = outputPackages;
    mOutputApkHashes = outputApkHashes;
  }

  /**
   * Collects the package names declared as app-link in the system's sysconfig XML; a missing file
   * yields an empty set, so writeDomainVerification then writes nothing for any package.
   */
  @Nonnull
  private Set<String> readAppLinks() throws IOException {
    Set<String> result = new HashSet<>();
    Path file = mSystemRoot.resolve("system/etc/sysconfig/google.xml");
    if (!Files.exists(file)) {
      return result;
    }
    Element root = XmlUtils.readXml(file).getDocumentElement();

    // Only direct children of the root element named app-link are read, and each package attribute
    // becomes one set entry, so duplicates collapse.
    for (Element packageElement : XmlUtils.getChildElementsByTagName(root, "app-link")) {
      String packageName = packageElement.getAttribute("package");
      if (packageName != null) {
        result.add(packageName);
      }
    }
    return result;
  }

  /**
   * Parses every APK lying directly in subDirectory, a full path under root, and appends the
   * results to packages in stream order. Nested directories are not descended into. The location
   * flags passed in are added on top of what the parser found, and then application, screen and
   * ABI settings are applied from the system properties.
   */
  private void scanPackagesInDir(
      @Nonnull List<Package> packages,
      @Nonnull Map<String, String> systemProperties,
      @Nonnull Path root,
      @Nonnull Path subDirectory,
      int publicFlags,
      int privateFlags)
      throws InvalidStructureException, IOException {

    if (!Files.exists(subDirectory)) {
      return;
    }

    try (DirectoryStream<Path> stream = Files.newDirectoryStream(subDirectory)) {
      for (Iterator<Path> it = stream.iterator(); it.hasNext(); ) {
        Path file = it.next();

        if (Files.isDirectory(file)) {
          continue;
        }
        // The extension test is made on the URI string and is case-sensitive, so a file named
        // Foo.APK is skipped.
        String uri = file.toUri().toString();
        if (!uri.endsWith(".apk")) {
          continue;
        }
        // The parser gets the path relative to root; for example, root /img and file
        // /img/system/app/Foo/Foo.apk give system/app/Foo/Foo.apk.
        Package packageDef =
            PackageParser.parse(root, root.relativize(file), Utils.getSdkVersion(systemProperties));
        packageDef.addPublicFlags(publicFlags);
        packageDef.addPrivateFlags(privateFlags);
        packageDef.applyApplicationFlags(systemProperties);
        packageDef.applySupportsScreensFlags();

        packageDef.applyCpuAbi(systemProperties);
        packages.add(packageDef);
      }
    }
  }

  /**
   * Walks one level of per-app directories below root/subDirectory and hands each one to
   * scanPackagesInDir with the same flags, matching a layout such as app/Foo/Foo.apk.
   */
  private void scanDir(
      @Nonnull List<Package> packages,
      @Nonnull Map<String, String> systemProperties,
      @Nonnull Path root,
      @Nonnull Path subDirectory,
      int publicFlags,
      int privateFlags)
      throws InvalidStructureException, IOException {
    // Here subDirectory is relative and is resolved against root, whereas scanPackagesInDir
    // expects a path that is already resolved.
    Path dir = root.resolve(subDirectory);
    if (!Files.exists(dir)) {
      return;
    }

    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
      for (Iterator<Path> it = stream.iterator(); it.hasNext(); ) {
        Path childDirectory = it.next();

        // Loose files directly in the app directory are ignored; only the per-app subdirectories
        // are scanned.
        if (!Files.isDirectory(childDirectory)) {
          continue;
        }
        scanPackagesInDir(
            packages, systemProperties, root, childDirectory, publicFlags, privateFlags);
      }
    }
  }

  /**
   * Collects packages from all locations in a fixed order and tags each location with its flags.
   * Every vendor root comes first, then system framework, then system priv-app and then system
   * app. Because assignUserId hands out ids in list order, changing this order changes the ids.
   */
  @Nonnull
  private List<Package> scanRoots(@Nonnull Map<String, String> systemProperties)
      throws IOException, InvalidStructureException {
    // Relative names from the default file system, so they can be resolved against each root in
    // turn.
    Path vendorPath = FileSystems.getDefault().getPath("vendor");
    Path systemPath = FileSystems.getDefault().getPath("system");

    List<Package> packages = new ArrayList<>();

    // Vendor packages get an extra private flag from SDK 28 on.
    int extraVendorFlags = 0;
    if (Utils.getSdkVersion(systemProperties) >= Constants.PI_SDK_VERSION) {
      extraVendorFlags = Package.PRIVATE_FLAG_VENDOR;
    }

    for (Path vendorRoot : mVendorRoots) {
      scanDir(
          packages,
          systemProperties,
          vendorRoot,
          vendorPath.resolve("app"),
          Package.FLAG_SYSTEM,
          extraVendorFlags);
      scanDir(
          packages,
          systemProperties,
          vendorRoot,
          vendorPath.resolve("overlay"),
          Package.FLAG_SYSTEM,
          extraVendorFlags);
      // Vendor priv-app packages are also privileged.
      scanDir(
          packages,
          systemProperties,
          vendorRoot,
          vendorPath.resolve("priv-app"),
          Package.FLAG_SYSTEM,
          extraVendorFlags | Package.PRIVATE_FLAG_PRIVILEGED);
    }

    // The framework directory holds its APKs directly rather than in per-app folders, so it goes
    // to scanPackagesInDir, which needs the path already resolved against mSystemRoot.
    scanPackagesInDir(
        packages,
        systemProperties,
        mSystemRoot,
        mSystemRoot.resolve(systemPath).resolve("framework"),
        Package.FLAG_SYSTEM,
        Package.PRIVATE_FLAG_PRIVILEGED);
    scanDir(
        packages,
        systemProperties,
        mSystemRoot,
        systemPath.resolve("priv-app"),
        Package.FLAG_SYSTEM,
        Package.PRIVATE_FLAG_PRIVILEGED);
    scanDir(
        packages, systemProperties, mSystemRoot, systemPath.resolve("app"), Package.FLAG_SYSTEM, 0);

    // An empty scan stops the run here instead of writing a packages file that has no packages.
    if (packages.isEmpty()) {
      throw new InvalidStructureException("Could not find any package");
    }
    return packages;
  }

  /**
   * Writes the sigs element for one package and its proper-signing-keyset reference. Along the way
   * it extends the run-wide signature and public-key lists that writeKeySet reads later. As a side
   * effect it stores the signature's index on the package as its cert id.
   */
  private void writeSignature(
      @Nonnull Package packageDef,
      @Nonnull XmlSerializer serializer,
      @Nonnull List<Signature> signatures,
      @Nonnull List<PublicKey> publicKeys,
      int sdkVersion)
      throws IOException, InvalidStructureException {
    serializer.startTag(null, "sigs");
    // count is always 1, because each package is written with exactly one signature.
    serializer.attribute(null, "count", "1");
    // From SDK 28 the scheme version is required, and a package whose scheme is still UNKNOWN
    // stops the whole run.
    if (sdkVersion >= Constants.PI_SDK_VERSION) {
      if (packageDef.getSignatureScheme() == Constants.SignatureSchemeVersion.UNKNOWN) {
        throw new InvalidStructureException("Signature scheme must be set");
      }
      serializer.attribute(
          null, "schemeVersion", Integer.toString(packageDef.getSignatureScheme()));
    }
    serializer.startTag(null, "cert");
    // The hash is compared first as a cheap filter, and equals decides on a match.
    int sigHash = packageDef.getSignature().hashCode();

    final int N = signatures.size();
    int j;
    for (j = 0; j < N; j++) {
      Signature pastSig = signatures.get(j);
      if ((pastSig.hashCode() == sigHash) && pastSig.equals(packageDef.getSignature())) {
        serializer.attribute(null, "index", Integer.toString(j));
        break;
      }
    }
    // j equal to N means no earlier package had this signature, so it is appended at index N and
    // only this first occurrence carries the key attribute. For example, packages A, B and C,
    // where C is signed like A, get indexes 0, 1 and 0, with key only on A and B.
    if (j == N) {
      signatures.add(packageDef.getSignature());
      serializer.attribute(null, "index", Integer.toString(j));
      serializer.attribute(null, "key", packageDef.getSignature().toCharsString());
    }
    // writeSharedUsers reads this cert id later, so it must run only after every package has
    // passed through here.
    packageDef.setCertId(j);

    serializer.endTag(null, "cert");
    serializer.endTag(null, "sigs");

    final int publicKeysSize = publicKeys.size();
    PublicKey publicKey = null;
    try {
      publicKey = packageDef.getSignature().getPublicKey();
    } catch (CertificateException e) {
      throw new InvalidStructureException("Failed to extract public key: ", e);
    }
    // Public keys are deduplicated by their encoded bytes, in a list separate from the signatures;
    // j is reused as the key's position, whether new or existing.
    byte[] encodedPublicKey = publicKey.getEncoded();
    for (j = 0; j < publicKeysSize; j++) {
      if (Arrays.equals(encodedPublicKey, publicKeys.get(j).getEncoded())) {
        break;
      }
    }
    if (j >= publicKeysSize) {
      publicKeys.add(publicKey);
    }

    serializer.startTag(null, "proper-signing-keyset");
    // Identifiers are 1-based: the key at list position 0 is identifier 1, matching the numbering
    // in writeKeySet.
    serializer.attribute(null, "identifier", Integer.toString(j + 1));
    serializer.endTag(null, "proper-signing-keyset");
  }

  /**
   * Emits a domain-verification entry for app-link packages that declare web-browsable hosts. It
   * takes every activity and activity-alias under application, and from each intent-filter that
   * has the BROWSABLE category and an http or https scheme, it gathers the hosts. A package with
   * no application element or no qualifying host writes nothing.
   */
  void writeDomainVerification(
      @Nonnull Package packageDef, @Nonnull XmlSerializer serializer, @Nonnull Set<String> appLinks)
      throws IOException, InvalidStructureException {
    // Packages not named in the app-link set are skipped before the manifest is touched.
    if (!appLinks.contains(packageDef.getPackageName())) {
      return;
    }
    ManifestElement application = packageDef.getManifest().getChildByName("application");
    if (application == null) {
      return;
    }
    ArrayList<String> domains = new ArrayList<>();

    List<ManifestElement> activityElements = new ArrayList<>();
    activityElements.addAll(application.getChildrenByName("activity"));
    activityElements.addAll(application.getChildrenByName("activity-alias"));
    // Both <activity> and <activity-alias> contain <intent-filter> elements.
    for (ManifestElement activity : activityElements) {
      for (ManifestElement intentFilter : activity.getChildrenByName("intent-filter")) {
        HashSet<String> categories = new HashSet<>();
        HashSet<String> schemes = new HashSet<>();
        ArrayList<String> localDomains = new ArrayList<>();
        // Categories, schemes and hosts are pooled per intent-filter across all its data children,
        // so a scheme on one data element and a host on another still combine.
        for (ManifestElement child : intentFilter.getChildren()) {
          String name = child.getName();
          switch (name) {
            case "category":
              {
                categories.add(child.getAndroidStringAttribute("name", ""));
                break;
              }
            case "data":
              {
                // Only attributes that are strictly defined are taken; an empty host is dropped,
                // and localDomains keeps first-seen order without repeats.
                if (child.isAndroidAttributeStrictlyDefined("scheme")) {
                  schemes.add(child.getAndroidStringAttribute("scheme", ""));
                }
                if (child.isAndroidAttributeStrictlyDefined("host")) {
                  String domain = child.getAndroidStringAttribute("host", "");
                  if (!domain.isEmpty() && !localDomains.contains(domain)) {
                    localDomains.add(domain);
                  }
                }
                break;
              }
          }
        }
        // For example, a filter with category BROWSABLE, one data element with scheme https and
        // another with host example.com contributes example.com, while the same filter without
        // BROWSABLE contributes nothing.
        if (!categories.contains("android.intent.category.BROWSABLE")
            || !(schemes.contains("http") || schemes.contains("https"))) {
          continue;
        }
        // domains keeps first-seen order across all filters and activities and skips hosts already
        // added.
        for (String domain : localDomains) {
          if (!domains.contains(domain)) {
            domains.add(domain);
          }
        }
      }
    }

    if (domains.isEmpty()) {
      return;
    }

    serializer.startTag(null, "domain-verification");
    serializer.attribute(null, "packageName", packageDef.getPackageName());
    serializer.attribute(null, "status", "0");
    for (String domain : domains) {
      serializer.startTag(null, "domain");
      serializer.attribute(null, "name", domain);
      serializer.endTag(null, "domain");
    }
    serializer.endTag(null, "domain-verification");
  }

  /**
   * Writes one package element: its identity and paths, ABIs, flags, install times, version, user
   * id, orphan marker, signature block and any domain verification. All attributes must be set
   * before writeSignature opens the first child tag.
   */
  private void writePackage(
      @Nonnull XmlSerializer serializer,
      @Nonnull Package packageDef,
      @Nonnull Map<String, String> systemProperties,
      @Nonnull List<Signature> signatures,
      @Nonnull List<PublicKey> publicKeys,
      @Nonnull Set<String> appLinks)
      throws IOException, InvalidStructureException {

    serializer.startTag(null, "package");
    serializer.attribute(null, "name", packageDef.getPackageName());
    Path codePath = getCodePath(packageDef);
    // Paths are stored relative to the image root and written here rooted with a leading slash.
    serializer.attribute(null, "codePath", "/" + codePath);

    Path nativeLibraryPath = getNativeLibraryPath(systemProperties, packageDef);
    serializer.attribute(null, "nativeLibraryPath", "/" + nativeLibraryPath);

    if (packageDef.getPrimaryCpuAbi() != null) {
      serializer.attribute(null, "primaryCpuAbi", packageDef.getPrimaryCpuAbi());
    }

    if (packageDef.getSecondaryCpuAbi() != null) {
      serializer.attribute(null, "secondaryCpuAbi", packageDef.getSecondaryCpuAbi());
    }

    // Install times are the file modification time, truncated to whole seconds.
    String firstInstallTime =
        Long.toHexString(Files.getLastModifiedTime(packageDef.getFile()).toMillis() / 1000L * 1000L);

    // ft, it and ut all get the same value. For example, a modification time of 1234567 ms becomes
    // 1234000 and is written as hex 12d450.
    serializer.attribute(null, "publicFlags", Integer.toString(packageDef.getPublicFlags()));
    serializer.attribute(null, "privateFlags", Integer.toString(packageDef.getPrivateFlags()));
    serializer.attribute(null, "ft", firstInstallTime);
    serializer.attribute(null, "it", firstInstallTime);
    serializer.attribute(null, "ut", firstInstallTime);
    serializer.attribute(null, "version", Integer.toString(packageDef.getVersion()));

    // Members of a shared user write the group's id under sharedUserId; it is the same number
    // assignUserId gave every member of that group.
    if (packageDef.getSharedUserId() == null) {
      serializer.attribute(null, "userId", Integer.toString(packageDef.getUserId()));
    } else {
      serializer.attribute(null, "sharedUserId", Integer.toString(packageDef.getUserId()));
    }

    // scanRoots passes FLAG_SYSTEM for every location it scans.
    if ((packageDef.getPublicFlags() & Package.FLAG_SYSTEM) != 0) {
      serializer.attribute(null, "isOrphaned", "true");
    }

    // Attributes cannot be added to package after this point, because this call opens child tags.
    writeSignature(packageDef, serializer, signatures, publicKeys, Utils.getSdkVersion(systemProperties));

    writeDomainVerification(packageDef, serializer, appLinks);
    serializer.endTag(null, "package");
  }

  /**
   * Writes one shared-user element per group from assignUserId. It reuses the cert index that
   * writeSignature stored on the members, so it must follow all writePackage calls. A group with
   * no member, with an unsigned first member or with members of different cert ids stops the run.
   */
  private void writeSharedUsers(
      @Nonnull XmlSerializer serializer,
      @Nonnull List<Package> packages,
      @Nonnull Map<String, Integer> sharedUserIds,
      int sdkVersion)
      throws IOException, InvalidStructureException {
    for (Map.Entry<String, Integer> entry : sharedUserIds.entrySet()) {
      String sharedUserId = entry.getKey();
      List<Package> packagesForSharedUser = getPackagesForSharedUser(packages, sharedUserId);
      // When the map comes from assignUserId over the same list, every key has at least one
      // member; an empty list means the two inputs disagree.
      if (packagesForSharedUser.isEmpty()) {
        throw new InvalidStructureException("No package for the shared user : " + sharedUserId);
      }
      Package packageDef = packagesForSharedUser.get(0);
      // All signatures of shared user members must be the same, thus look for certId
      // just in the first entry.
      int certId = packageDef.getCertId();
      // Package without a signature has Package::certId as a negative value.
      if (certId < 0) {
        throw new InvalidStructureException("No cert for the shared user : " + sharedUserId);
      }
      // Validation that all packages have equal cert.
      for (int i = 1; i < packagesForSharedUser.size(); i++) {
        if (certId != packagesForSharedUser.get(i).getCertId()) {
          throw new InvalidStructureException(
              "Different certificates for shared users: " + sharedUserId);
        }
      }

      serializer.startTag(null, "shared-user");

      serializer.attribute(null, "name", entry.getKey());
      serializer.attribute(null, "userId", Integer.toString(entry.getValue()));

      serializer.startTag(null, "sigs");
      serializer.attribute(null, "count", "1");
      // The scheme version comes from the first member only, while agreement on cert index is
      // checked for all members.
      if (sdkVersion >= Constants.PI_SDK_VERSION) {
        if (packageDef.getSignatureScheme() == Constants.SignatureSchemeVersion.UNKNOWN) {
          throw new InvalidStructureException("Signature scheme must be set");
        }
        serializer.attribute(
            null, "schemeVersion", Integer.toString(packageDef.getSignatureScheme()));
      }
      serializer.startTag(null, "cert");
      serializer.attribute(null, "index", Integer.toString(certId));
      serializer.endTag(null, "cert");
      serializer.endTag(null, "sigs");

      serializer.endTag(null, "shared-user");
    }
  }

  /**
   * Writes the key-set section from the public keys collected by writeSignature. Each key gets
   * identifier i+1 and a key set of its own with the same identifier. For example, three distinct
   * keys give identifiers 1 to 3, and both last-issued counters are 3.
   */
  private void writeKeySet(
      @Nonnull XmlSerializer serializer,
      @Nonnull List<Signature> signatures,
      @Nonnull List<PublicKey> publicKeys)
      throws IOException, InvalidStructureException {

    // With no keys the section is still written, with empty keys and keysets and counters of 0.
    serializer.startTag(null, "keyset-settings");
    serializer.attribute(null, "version", "1");

    serializer.startTag(null, "keys");
    for (int i = 0; i < publicKeys.size(); i++) {
      serializer.startTag(null, "public-key");
      serializer.attribute(null, "identifier", Integer.toString(i + 1));
      serializer.attribute(
          null,
          "value",
          Base64.getEncoder().encodeToString(publicKeys.get(i).getEncoded()));
      serializer.endTag(null, "public-key");
    }
    serializer.endTag(null, "keys");

    serializer.startTag(null, "keysets");
    for (int i = 0; i < publicKeys.size(); i++) {
      serializer.startTag(null, "keyset");
      serializer.attribute(null, "identifier", Integer.toString(i + 1));
      serializer.startTag(null, "key-id");
      serializer.attribute(null, "identifier", Integer.toString(i + 1));
      serializer.endTag(null, "key-id");
      serializer.endTag(null, "keyset");
    }
    serializer.endTag(null, "keysets");

    serializer.startTag(null, "lastIssuedKeyId");
    serializer.attribute(null, "value", Integer.toString(publicKeys.size()));
    serializer.endTag(null, "lastIssuedKeyId");
    serializer.startTag(null, "lastIssuedKeySetId");
    serializer.attribute(null, "value", Integer.toString(publicKeys.size()));
    serializer.endTag(null, "lastIssuedKeySetId");

    serializer.endTag(null, "keyset-settings");
  }

  /**
   * Opens the packages file and serializes the whole document: two version entries, every package
   * in list order, the shared users and then the key sets. The signature and key lists live only
   * for this call and connect those steps.
   */
  private void writePackages(
      @Nonnull List<Package> packages,
      @Nonnull Map<String, String> systemProperties,
      @Nonnull Map<String, Integer> sharedUserIds)
      throws InvalidStructureException, IOException {
    int sdkVersion = Utils.getSdkVersion(systemProperties);
    // The boot image fingerprint is required, and a missing property stops the run before the
    // output file is opened.
    String fingerprint = systemProperties.getOrDefault("ro.bootimage.build.fingerprint", null);
    if (fingerprint == null) {
      throw new InvalidStructureException("Fingerprint was not found");
    }

    // The stream is opened before the try, so the finally block closes it even when serialization
    // throws; the file is then left partly written.
    OutputStream output =
        Files.newOutputStream(
            mOutputPackages, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    final XmlSerializer serializer = new FastXmlSerializer();
    List<Signature> signatures = new ArrayList<>();
    List<PublicKey> publicKeys = new ArrayList<>();
    try {
      serializer.setOutput(output, StandardCharsets.UTF_8.name());
      // Enables indented output for the xmlpull serializer.
      serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
      serializer.startDocument("utf-8", true);
      serializer.startTag(null, "packages");

      serializer.attribute(null, "cacheGeneratorVersion", Constants.VERSION);

      // Two version entries: internal storage, then the primary physical volume.
      for (int i = 0; i < 2; i++) {
        // Both entries carry the same SDK version, database version and fingerprint; only the
        // second one gets a volumeUuid.
        serializer.startTag(null, "version");
        if (i == 1) {
          serializer.attribute(null, "volumeUuid", "primary_physical");
        }
        serializer.attribute(null, "sdkVersion", Integer.toString(sdkVersion));
        serializer.attribute(null, "databaseVersion", "3");
        serializer.attribute(null, "fingerprint", fingerprint);
        serializer.endTag(null, "version");
      }
      Set<String> appLinks = readAppLinks();
      for (Package packageDef : packages) {
        writePackage(
            serializer, packageDef, systemProperties, signatures, publicKeys, appLinks);
      }
      // Shared users must follow all packages because cert ids are set while packages are written,
      // and key sets come last because they need the complete key list.
      writeSharedUsers(serializer, packages, sharedUserIds, sdkVersion);
      writeKeySet(serializer, signatures, publicKeys);
      serializer.endTag(null, "packages");
      serializer.endDocument();
    } finally {
      Utils.closeQuietly(output);
    }
  }

  /**
   * Linear search that returns the first package with the given name, or null when none matches.
   */
  @Nullable
  private Package findPackage(@Nonnull List<Package> packages, @Nonnull String packageName) {
    for (Package packageDef : packages) {
      if (packageDef.getPackageName().equals(packageName)) {
        return packageDef;
      }
    }
    return null;
  }

  /**
   * Returns the members of one shared user in list order, possibly none; packages without a shared
   * user never match.
   */
  @Nonnull
  private List<Package> getPackagesForSharedUser(
      @Nonnull List<Package> packages, @Nonnull String sharedUserId) {
    List<Package> collection = new ArrayList<>();
    for (Package packageDef : packages) {
      if ((packageDef.getSharedUserId() != null) && packageDef.getSharedUserId().equals(sharedUserId)) {
        collection.add(packageDef);
      }
    }
    return collection;
  }

  /**
   * Copies a shared-user member's primary ABI to every other member of its group, so each group
   * ends up with a common ABI. The first member in list order that has a primary ABI decides.
   */
  private void propagateCpuAbi(@Nonnull List<Package> packages) throws InvalidStructureException {
    HashSet<String> processed = new HashSet<>();
    for (Package packageDef : packages) {
      String sharedUserId = packageDef.getSharedUserId();
      // A member without a primary ABI is skipped without marking its group, so a later member
      // that has one can still set the ABI for the group.
      if ((sharedUserId == null)
          || processed.contains(sharedUserId)
          || (packageDef.getPrimaryCpuAbi() == null)) {
        continue;
      }

      for (Package otherPackage : getPackagesForSharedUser(packages, sharedUserId)) {
        if (otherPackage == packageDef) {
          continue;
        }
        otherPackage.setCpuAbi(packageDef.getPrimaryCpuAbi());
      }
      processed.add(sharedUserId);
    }
  }

  /**
   * Gives each package a user id and returns the id of each shared user. Ids depend on list order,
   * so the scan order from scanRoots fixes them. Well-known shared user names get fixed platform
   * ids; other shared users and all unshared packages draw from one counter.
   */
  @Nonnull
  private Map<String, Integer> assignUserId(@Nonnull List<Package> packages)
      throws InvalidStructureException {
    Map<String, Integer> result = new HashMap<>();
    int FIRST_APP_UID = 10000;
    // Do not change this index, because it will reshuffle application identifiers.
    int userIdGenerator = FIRST_APP_UID + 1;

    for (Package packageDef : packages) {
      String sharedUserId = packageDef.getSharedUserId();

      if (sharedUserId == null) {
        // For example, an unshared package, then shared user x, then another unshared package get
        // 10001, 10002 and 10003.
        packageDef.setUserId(userIdGenerator++);
      } else {
        if (result.containsKey(sharedUserId)) {
          // Later members of a group reuse the id recorded for its first member.
          packageDef.setUserId(result.get(sharedUserId));
        } else {
          int androidUid = -1;

          if (sharedUserId.equals("android.uid.system")) {
            androidUid = Package.SYSTEM_UID;
          } else if (sharedUserId.equals("android.uid.phone")) {
            androidUid = Package.PHONE_UID;
          } else if (sharedUserId.equals("android.uid.log")) {
            androidUid = Package.LOG_UID;
          } else if (sharedUserId.equals("android.uid.nfc")) {
            androidUid = Package.NFC_UID;
          } else if (sharedUserId.equals("android.uid.bluetooth")) {
            androidUid = Package.BLUETOOTH_UID;
          } else if (sharedUserId.equals("android.uid.se")) {
            androidUid = Package.SE_UID;
          } else if (sharedUserId.equals("android.uid.shell")) {
            androidUid = Package.SHELL_UID;
          } else if (sharedUserId.equals("com.google.uid.shared")) {
            androidUid = Constants.SHARED_GOOGLE_UID;
          } else {
            // These are assigned order by order of parsing.
            androidUid = userIdGenerator++;
          }

          // Recording the id here is what lets later members of the group reuse it instead of
          // drawing a new one.
          result.put(sharedUserId, androidUid);
          packageDef.setUserId(androidUid);
        }
      }
    }
    return result;
  }

  /**
   * The framework package android uses its own path as codePath, while every other package uses
   * its system path.
   */
  @Nonnull
  private Path getCodePath(@Nonnull Package packageDef) throws InvalidStructureException {
    if (packageDef.getPackageName().equals("android")) {
      return packageDef.getPath();
    }
    return packageDef.getSystemPath();
  }

  /**
   * Native library directory of a package, relative to the image root. For the android package,
   * the first ABI from the system properties picks lib64 or lib; for all other packages it is the
   * lib folder under its system path.
   */
  @Nonnull
  private Path getNativeLibraryPath(
      @Nonnull Map<String, String> systemProperties, @Nonnull Package packageDef)
      throws InvalidStructureException {
    if (packageDef.getPackageName().equals("android")) {
      Path systemPath = FileSystems.getDefault().getPath("system");
      // For example, if the first listed ABI is in ABI_64_LIST, the result is
      // system/lib64/framework-res.
      if (Constants.ABI_64_LIST.contains(Package.getCpuAbis(systemProperties)[0])) {
        return systemPath.resolve("lib64").resolve("framework-res");
      } else {
        return systemPath.resolve("lib").resolve("framework-res");
      }
    }
    return packageDef.getSystemPath().resolve("lib");
  }

  /**
   * From SDK 28, if any member of a shared user has PRIVATE_FLAG_PRIVILEGED, every member whose
   * signature differs from the framework's also gets it. Members signed like the framework are
   * left unchanged.
   */
  private void propagatePrivilegedFlagsForSharedUsers(@Nonnull List<Package> packages)
      throws InvalidStructureException {
    // The framework signature is the reference for deciding who gets the flag, so a missing
    // android package stops the run.
    HashSet<String> processed = new HashSet<>();
    Package framework = findPackage(packages, "android");
    if (framework == null) {
      throw new InvalidStructureException("Framework is not found");
    }
    for (Package packageDef : packages) {
      String sharedUserId = packageDef.getSharedUserId();
      if ((sharedUserId == null) || processed.contains(sharedUserId)) {
        continue;
      }
      boolean privileged = false;
      List<Package> sharedPackages = getPackagesForSharedUser(packages, sharedUserId);
      for (Package sharedPackage : sharedPackages) {
        if ((sharedPackage.getPrivateFlags() & Package.PRIVATE_FLAG_PRIVILEGED) != 0) {
          privileged = true;
          break;
        }
      }
      if (!privileged) {
        // Do not propagate, let it go the way it is.
        continue;
      }

      for (Package sharedPackage : sharedPackages) {
        if (!framework.getSignature().equals(sharedPackage.getSignature())) {
          sharedPackage.addPrivateFlags(Package.PRIVATE_FLAG_PRIVILEGED);
        }
      }
      // A group is marked only after propagation; groups without a privileged member are looked at
      // again for each member and left as they are each time.
      processed.add(sharedUserId);
    }
  }

  /**
   * Writes one line per package with its path, modification time in whole seconds and SHA-256
   * digest, in list order, then reports the count.
   */
  private void calculateApkHashes(@Nonnull List<Package> packages)
      throws IOException, NoSuchAlgorithmException {
    StringWriter writer = new StringWriter();
    for (Package packageDef : packages) {
      Path path = packageDef.getFile();
      FileTime modifiedTime = Files.getLastModifiedTime(path);
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // Each APK is read into memory in full and hashed with a fresh digest instance.
      byte[] digestBytes = md.digest(Files.readAllBytes(path));
      // Each line has the form /<package path>,<seconds>,<hex digest> and ends with a newline.
      writer.write(
          "/"
              + packageDef.getPath()
              + ","
              + modifiedTime.to(TimeUnit.SECONDS)
              + ","
              + HexDump.toHexString(digestBytes)
              + "\n");
    }
    // The whole list is built in memory and written in one call, which replaces any existing file.
    Files.write(mOutputApkHashes, writer.toString().getBytes());
    System.out.println(
        PROGRAM_NAME
            + ". Processed "
            + packages.size()
            + " packages and saved apk cache to "
            + mOutputApkHashes.toAbsolutePath()
            + ".");
  }

  /**
   * Runs the full pipeline. The order is fixed: the ABI is settled within groups first, privileged
   * flags are spread from SDK 28, and ids are assigned before writing. Ownership is then set on
   * each output file after it is written.
   */
  private void process() throws InvalidStructureException, IOException, NoSuchAlgorithmException {
    Map<String, String> systemProperties = Utils.readSystemProperties(mSystemRoot);
    List<Package> packages = scanRoots(systemProperties);
    propagateCpuAbi(packages);

    if (Utils.getSdkVersion(systemProperties) >= Constants.PI_SDK_VERSION) {
      propagatePrivilegedFlagsForSharedUsers(packages);
    }

    // assignUserId must run before writing, because writePackage emits each package's user id and
    // writeSharedUsers needs the group ids it returns.
    writePackages(packages, systemProperties, assignUserId(packages));
    // Ownership is set to ANDROID_ROOT_UGID for both owner and group, and only once the file is
    // complete.
    Utils.chownRecursively(
        mOutputPackages, Constants.ANDROID_ROOT_UGID, Constants.ANDROID_ROOT_UGID);

    if (mOutputApkHashes != null) {
      calculateApkHashes(packages);
      Utils.chownRecursively(
          mOutputApkHashes, Constants.ANDROID_ROOT_UGID, Constants.ANDROID_ROOT_UGID);
    }

    System.out.println(
        PROGRAM_NAME
            + ". Processed "
            + packages.size()
            + " packages and saved packages cache to "
            + mOutputPackages.toAbsolutePath()
            + ".");
  }

  /**
   * Prints the option summary to standard error; each caller exits with -1 afterwards.
   */
  private static void printUsage() {
    System.err.println(
        PROGRAM_NAME
            + ". Usage: --system-root system_root_directory [--vendor-root vendor_root_directory"
            + " [--vendor-root ...]] --output output_packages_xml --reference reference_packages_xml");
    System.err.println("    --system-root required, specifies root of system directory.");
    System.err.println(
        "    --vendor-root optional, specifies root of vendor directory. Can be specified"
            + " multiple times.");
    System.err.println("    --output required, specify ouput cache file.");
    System.err.println("    --reference option, specify optional file for post verification.");
  }

  /**
   * Parses options as key-value pairs, runs the generator, then validates its output. The exit
   * code tells the outcome: 0 on success, -1 on a usage error, -2 on a structure error, -3 on a
   * read or validation failure and -4 on anything else.
   */
  public static void main(@Nonnull String[] args) {
    System.out.println(PROGRAM_NAME + ". Version " + Constants.VERSION);
    // Options come strictly in key-value pairs, so an odd count cannot be paired and exits before
    // any parsing.
    if (args.length % 2 != 0) {
      printUsage();
      System.exit(-1);
    }

    Path systemRoot = null;
    List<Path> vendorRoots = new ArrayList<>();
    Path output = null;
    Path outputApkHashes = null;
    Path reference = null;

    for (int i = 0; i < args.length; i += 2) {
      String key = args[i];
      String value = args[i + 1];
      switch (key) {
        case "--system-root":
          // Single-value options exit when repeated; only --vendor-root may appear more than once,
          // and each use adds a root in argument order.
          if (systemRoot != null) {
            printUsage();
            System.exit(-1);
          }
          systemRoot = Paths.get(value);
          break;
        case "--vendor-root":
          {
            vendorRoots.add(Paths.get(value));
            break;
          }
        case "--output":
          if (output != null) {
            printUsage();
            System.exit(-1);
          }
          output = Paths.get(value);
          break;
        case "--output-apk-hashes":
          if (outputApkHashes != null) {
            printUsage();
            System.exit(-1);
          }
          outputApkHashes = Paths.get(value);
          break;
        case "--reference":
          if (reference != null) {
            printUsage();
            System.exit(-1);
          }
          reference = Paths.get(value);
          break;
        default:
          printUsage();
          System.exit(-1);
          break;
      }
    }

    // The system root and output are required, while vendor roots, the hash output and the
    // reference are optional.
    if ((systemRoot == null) || (output == null)) {
      printUsage();
      System.exit(-1);
    }

    try {
      new CacheGenerator(systemRoot, vendorRoots, output, outputApkHashes).process();

      // The generated file is checked for structure first and then, if given, compared with the
      // reference; failures raised by either reach the catch blocks below.
      StructureValidator.validate(output);

      if (reference != null) {
        Validator validator = new Validator();
        validator.validate(output, reference, false);
      }
      System.exit(0);
    } catch (InvalidStructureException e) {
      System.err.println(PROGRAM_NAME + ". Failed to parse.");
      e.printStackTrace();
      System.exit(-2);
    } catch (IOException e) {
      System.err.println(PROGRAM_NAME + ". Failed to read.");
      e.printStackTrace();
      System.exit(-3);
    } catch (ValidationException e) {
      System.err.println(PROGRAM_NAME + ". Failed to validate.");
      e.printStackTrace();
      System.exit(-3);
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println(PROGRAM_NAME + ". Unknown error.");
      e.printStackTrace();
      System.exit(-4);
    }
  }
}
