/*
 * Builds a Package description of an APK from three sources: the manifest tree and the resource
 * table, both read by running the aapt tool and parsing its text output line by line, and the
 * APK's signing certificates. The manifest is parsed first because its package name selects which
 * resource package's boolean values are kept, filtered by the given SDK level. Signing
 * certificates come from a V3 or else a V2 signing block when one is present, and always from the
 * JAR signature on AndroidManifest.xml, which must exist and, when a block was found, must match
 * the block's certificates one for one. Every structural problem is reported as
 * InvalidStructureException, with messages built by the two helper families.
 */
package org.chromium.arc.cachebuilder;

import android.util.apk.ApkSignatureSchemeV2Verifier;
import android.util.apk.ApkSignatureSchemeV3Verifier;
import android.util.apk.SignatureNotFoundException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds only static methods and no state; each parse call starts two aapt processes, resolved by
 * the bare tool name.
 */
public class PackageParser {
    private static final String AAPT_TOOL = "aapt";
    /**
     * Value prefixes from aapt's xmltree output, each followed by a hexadecimal payload after
     * "0x".
     */
    private static final String FLOAT_PREFIX = "(type 0x4)0x";
    private static final String INTEGER_PREFIX = "(type 0x10)0x";
    private static final String BITSET_PREFIX = "(type 0x11)0x";
    private static final String BOOLEAN_PREFIX = "(type 0x12)0x";
    /**
     * The leading spaces matter: package, config and resource lines of aapt's resource dump are
     * told apart only by their indentation.
     */
    private static final String RESOURCES_PACKAGE_PREFIX = "  Package ";
    private static final String RESOURCES_CONFIG_PREFIX = "      config ";
    private static final String RESOURCES_RESOURCE_PREFIX = "        resource ";
    /**
     * Equals 2^32: hex payloads at or above it cannot fit 32 bits, and subtracting it turns an
     * unsigned 32-bit value into Java's signed int, e.g. 0xFFFFFFFF = 4294967295 becomes -1.
     */
    private static final long LONG_TO_SIGNED_INT_PIVOT = 0x100000000L;

    private static InvalidStructureException getApkInvalidStructureException(
            @Nonnull final Path apkFile, @Nonnull final String reason,
            @Nullable final Throwable cause) {
        return new InvalidStructureException(
                "APK file " + apkFile + " is invalid: " + reason + ".", cause);
    }

    private static InvalidStructureException getAaptInvalidStructureException(
            @Nonnull final Path apkFile, final int lineNumber, @Nonnull final String line,
            @Nonnull final String reason) {
        return getAaptInvalidStructureException(apkFile, lineNumber, line, reason, null);
    }

    /**
     * The message carries the 1-based output line number and the raw line so a bad aapt line can
     * be located.
     */
    private static InvalidStructureException getAaptInvalidStructureException(
            @Nonnull final Path apkFile, final int lineNumber, @Nonnull final String line,
            @Nonnull final String reason, @Nullable final Throwable cause) {
        return new InvalidStructureException(
                "AAPT output for APK file " + apkFile + " is invalid in line " + lineNumber
                        + ":  " + line + ". " + reason + ".", cause);
    }

    /**
     * Resolves path against root, then attaches the manifest, the filtered boolean resources and
     * the signature; sdkVersion bounds which versioned resource configs count.
     */
    @Nonnull
    public static Package parse(@Nonnull final Path root, @Nonnull final Path path,
            final int sdkVersion) throws IOException, InvalidStructureException {
        final Path apkFile = root.resolve(path);
        final ManifestElement manifest = getApkManifest(apkFile);
        final Package packageDef = new Package(root, path, manifest);
        // Needs the package name from the parsed manifest, so the manifest step must run before
        // the resource step.
        packageDef.setResources(getApkResources(apkFile, packageDef.getPackageName(), sdkVersion));
        JarFile jarFile = null;
        try {
            final String apkFileName = apkFile.toString();
            Certificate[] newSchemeCerts = null;
            // Stays JAR when neither signing block yields certificates.
            int signatureSchemeVersion = Constants.SignatureSchemeVersion.JAR;
            // Tries V3 first, then V2. If neither signature is found, the version stays JAR and
            // only the JAR signature below is used.
            try {
                newSchemeCerts =
                        ApkSignatureSchemeV3Verifier.plsCertsNoVerifyOnlyCerts(
                                apkFileName).certs;
                signatureSchemeVersion = Constants.SignatureSchemeVersion.SIGNING_BLOCK_V3;
            } catch (final SignatureNotFoundException | SecurityException e) {
                // Ignore, the code below will process the exception appropriately
            }
            if (newSchemeCerts == null) {
                try {
                    // The V2 result is an array indexed by signer; only the first signer's
                    // certificates are taken.
                    newSchemeCerts =
                            ApkSignatureSchemeV2Verifier.plsCertsNoVerifyOnlyCerts(
                                    apkFileName)[0];
                    signatureSchemeVersion = Constants.SignatureSchemeVersion.SIGNING_BLOCK_V2;
                } catch (final SignatureNotFoundException | SecurityException e) {
                    // Ignore, the code below will process the exception appropriately
                }
            }
            // Opened with verification on, so entry certificates are checked against the JAR
            // signature as entries are read.
            jarFile = new JarFile(apkFileName, true);
            // The buffer's contents are thrown away; the entry is read only so its certificates
            // become available.
            final byte[] buffer = new byte[2048];
            final JarEntry manifestEntry = jarFile.getJarEntry("AndroidManifest.xml");
            if (manifestEntry == null) {
                throw getApkInvalidStructureException(apkFile, "No AndroidManifest.xml", null);
            }
            final InputStream inputStream = jarFile.getInputStream(manifestEntry);
            // JarEntry.getCertificates returns null until the entry's data has been read to the
            // end, so this loop must run before the call below.
            while (inputStream.available() > 0) {
                inputStream.read(buffer);
            }
            inputStream.close();
            final Certificate[] certs = manifestEntry.getCertificates();
            // A JAR signature on the manifest entry is required even when a V2 or V3 block
            // supplied certificates.
            if (certs == null || certs.length == 0) {
                throw new InvalidStructureException("APK is not signed");
            }
            // Compared by position with equals, so both lists must hold the same certificates in
            // the same order; e.g. one JAR certificate against two block certificates fails on the
            // count.
            if (newSchemeCerts != null) {
                if (certs.length != newSchemeCerts.length) {
                    throw new InvalidStructureException(
                            "Number of JAR certificates " + certs.length
                                    + " does not match number of certificates "
                                    + newSchemeCerts.length
                                    + " signed with a new scheme");
                }
                for (int i = 0; i < certs.length; i++) {
                    if (!certs[i].equals(newSchemeCerts[i])) {
                        throw new InvalidStructureException(
                                "Mismatch JAR certificates with one signed with a new scheme");
                    }
                }
            }
            // The Signature is built from the JAR certificates; when a block was found they have
            // just been shown equal to its certificates.
            packageDef.setSignature(new Signature(certs), signatureSchemeVersion);
            return packageDef;
        } catch (final CertificateEncodingException e) {
            throw getApkInvalidStructureException(apkFile, "Cannot create certificate", e);
        } finally {
            Utils.closeQuietly(jarFile);
        }
    }

    /**
     * Runs aapt's xmltree dump of AndroidManifest.xml, where each line is an indent of two spaces
     * per depth, a type letter, ": " and the rest; E lines create elements, A lines add attributes
     * to the latest element, N lines declare namespace prefixes and C lines are skipped.
     */
    @Nonnull
    private static ManifestElement getApkManifest(@Nonnull final Path apkFile)
            throws InvalidStructureException, IOException {
        final ProcessBuilder ps =
                new ProcessBuilder(
                        AAPT_TOOL,
                        "dump",
                        "--values",
                        "xmltree",
                        apkFile.toAbsolutePath().toString(),
                        "AndroidManifest.xml");
        final Process pr = ps.start();
        BufferedReader input = null;
        String line = null;
        // Counts lines from 1 and stays visible to the catch blocks so their messages can name the
        // failing line.
        int lineNumber = 0;
        try {
            input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            ManifestElement rootElement = null;
            ManifestElement activeElement = null;
            // Maps a namespace prefix to its URI text; attribute names have their prefix replaced
            // through this map.
            final Map<String, String> namespaceMap = new HashMap<>();
            // currentLevel tracks the depth of activeElement; rootElementLevel is the manifest's
            // depth, which no later element may reach.
            int currentLevel = 0;
            int rootElementLevel = 0;
            int level;
            while ((line = input.readLine()) != null) {
                lineNumber++;
                // A line whose ": " is missing or at position 0 has no type letter and is
                // rejected.
                int separator = line.indexOf(": ");
                if (separator <= 0) {
                    throw getAaptInvalidStructureException(
                            apkFile, lineNumber, line, "Could not parse.");
                }
                // Counts leading spaces; an all-space line ends with level equal to its length.
                for (level = 0; line.length() > level; level++) {
                    if (line.charAt(level) != ' ') {
                        break;
                    }
                }
                // Depth is half the indent, e.g. 4 spaces give level 2; an odd count cannot be
                // mapped.
                if (level % 2 != 0) {
                    throw getAaptInvalidStructureException(
                            apkFile, lineNumber, line, "Invalid indent");
                }
                final String type = line.substring(level, separator);
                level /= 2;
                // separator now points at the first character after ": ".
                separator += 2;
                switch (type) {
                    case "E": {
                        // The name stops before an optional " (line=" suffix, e.g. "E: uses-sdk
                        // (line=7)" yields "uses-sdk".
                        int endSeparator = line.indexOf(" (line=", separator);
                        if (endSeparator < 0) {
                            endSeparator = line.length();
                        }
                        String elementName = line.substring(separator, endSeparator);
                        // The first element must be manifest, and its depth becomes the root
                        // depth.
                        if (rootElement == null) {
                            if (!elementName.equals("manifest")) {
                                throw getAaptInvalidStructureException(
                                        apkFile, lineNumber, line, "Root element must be manifest");
                            }
                            rootElement = new ManifestElement(null, elementName, lineNumber);
                            activeElement = rootElement;
                            currentLevel = level;
                            rootElementLevel = level;
                            break;
                        }
                        // Check for manifest redefinition.
                        if (level <= rootElementLevel) {
                            throw getAaptInvalidStructureException(
                                    apkFile, lineNumber, line, "Found multiple root element");
                        }
                        // Check for child without parent.
                        if (level > currentLevel + 1) {
                            throw getAaptInvalidStructureException(
                                    apkFile, lineNumber, line, "No parent for element");
                        }
                        // Climbs from the active element until the parent sits one level above the
                        // new element; e.g. active at 3 and new at 2 climbs twice, reaching the
                        // level-1 element.
                        ManifestElement parent = activeElement;
                        while (level != currentLevel + 1) {
                            parent = parent.getParent();
                            currentLevel--;
                        }
                        activeElement = new ManifestElement(parent, elementName, lineNumber);
                        currentLevel = level;
                        break;
                    }
                    case "A": {
                        // Check for missing manifest element
                        if (activeElement == null) {
                            throw getAaptInvalidStructureException(
                                    apkFile, lineNumber, line, "Attribute without root element");
                        }
                        // Check for child without parent.
                        if (level != currentLevel + 1) {
                            throw getAaptInvalidStructureException(
                                    apkFile, lineNumber, line, "No parent for attribute");
                        }
                        final int valueSeparator = line.indexOf('=', separator);
                        if (valueSeparator < 0) {
                            throw getAaptInvalidStructureException(
                                    apkFile, lineNumber, line, "Could not extract attribute value");
                        }
                        String attributeName = line.substring(separator, valueSeparator);
                        // Drops a "(0x...)" resource-id suffix from the attribute name.
                        final int nameIndexSeparator = attributeName.indexOf("(0x");
                        if (nameIndexSeparator > 0) {
                            attributeName = attributeName.substring(0, nameIndexSeparator);
                        }
                        // A prefix is replaced by its URI while keeping the colon, e.g.
                        // "android:name" becomes "<uri>:name"; an undeclared prefix is an error.
                        int namespaceSeparator = attributeName.indexOf(':');
                        if (namespaceSeparator >= 0) {
                            final String namespacePrefix =
                                    attributeName.substring(0, namespaceSeparator);
                            if (!namespaceMap.containsKey(namespacePrefix)) {
                                throw getAaptInvalidStructureException(apkFile, lineNumber, line,
                                        "Could not find namespace declaration: " + namespacePrefix);
                            }
                            attributeName =
                                    namespaceMap.get(namespacePrefix)
                                            + attributeName.substring(namespaceSeparator);
                        }
                        // Takes everything after the first '=' and drops a trailing " (Raw: ...)"
                        // part.
                        String attributeValue = line.substring(valueSeparator + 1);
                        int rawValueIndex = attributeValue.indexOf(" (Raw: ");
                        if (rawValueIndex > 0) {
                            attributeValue = attributeValue.substring(0, rawValueIndex);
                        }
                        // A quoted value keeps the text between the opening quote and the next
                        // quote.
                        if (attributeValue.startsWith("\"")) {
                            final int endIndex = attributeValue.indexOf('\"', 1);
                            if (endIndex < 0) {
                                throw getAaptInvalidStructureException(apkFile, lineNumber, line,
                                        "Could not parse attribute as a string");
                            }
                            activeElement.addAttribute(
                                    attributeName, attributeValue.substring(1, endIndex));
                        } else if (attributeValue.startsWith("@0x")) {
                            activeElement.addAttribute(attributeName, attributeValue);
                        } else if (attributeValue.startsWith("?0x")) {
                            activeElement.addAttribute(attributeName, attributeValue);
                        } else if (attributeValue.startsWith(FLOAT_PREFIX)) {
                            // Process float number that represent in Attribute as a
                            //      "(type 0x4)0x4356456c (Raw: "237.39648")"
                            // where first part (after 0x before space) is Java
                            // float.toBits() treated as unsigned int.
                            attributeValue = attributeValue.substring(FLOAT_PREFIX.length());
                            final long longValue = Long.parseLong(attributeValue, 16);
                            // A payload at or above 2^32 cannot be 32 float bits; smaller ones are
                            // reinterpreted bit for bit as a float.
                            if (longValue >= LONG_TO_SIGNED_INT_PIVOT) {
                                throw getAaptInvalidStructureException(apkFile, lineNumber, line,
                                        "Could not parse attribute as an float");
                            }
                            activeElement.addAttribute(attributeName,
                                    Float.intBitsToFloat((int) longValue));
                        } else if (attributeValue.startsWith(INTEGER_PREFIX)) {
                            // Process integers that represent in Attribute as a
                            //      "(type 0x10)0x00004c12".
                            attributeValue = attributeValue.substring(INTEGER_PREFIX.length());
                            // E.g. 0x00004c12 gives 19474; 0xffffffff exceeds Integer.MAX_VALUE
                            // and becomes 4294967295 - 4294967296 = -1.
                            final long longValue = Long.parseLong(attributeValue, 16);
                            if (longValue >= LONG_TO_SIGNED_INT_PIVOT) {
                                throw getAaptInvalidStructureException(apkFile, lineNumber, line,
                                        "Could not parse attribute as an integer");
                            } else if (longValue <= Integer.MAX_VALUE) {
                                activeElement.addAttribute(attributeName, (int) longValue);
                            } else {
                                activeElement.addAttribute(
                                        attributeName, (int) (longValue - LONG_TO_SIGNED_INT_PIVOT));
                            }
                        } else if (attributeValue.startsWith(BOOLEAN_PREFIX)) {
                            // Process boolean values that represent in Attribute as a
                            //      "(type 0x12)0x00004c12".
                            attributeValue = attributeValue.substring(BOOLEAN_PREFIX.length());
                            // Any non-zero payload is true; no range check is made here.
                            final long longValue = Long.parseLong(attributeValue, 16);
                            activeElement.addAttribute(attributeName, longValue != 0);
                        } else if (attributeValue.startsWith(BITSET_PREFIX)) {
                            // Process bitset values that represent in Attribute as a
                            //      "(type 0x11)0x00004c12".
                            attributeValue = attributeValue.substring(BITSET_PREFIX.length());
                            // Integer.parseInt rejects payloads above 0x7fffffff with
                            // NumberFormatException, which the catch below turns into an
                            // invalid-line error.
                            activeElement.addAttribute(
                                    attributeName, Integer.parseInt(attributeValue, 16));
                        } else {
                            // Any other value form ends parsing.
                            throw getAaptInvalidStructureException(
                                    apkFile, lineNumber, line, "Unsupported attribute type");
                        }
                    } break;
                    case "N": {
                        // A namespace line reads "prefix=uri"; the URI is parsed only to reject
                        // malformed text before it is stored.
                        final int endSeparator = line.indexOf('=', separator);
                        if (endSeparator < 0) {
                            throw getAaptInvalidStructureException(apkFile, lineNumber, line,
                                    "Could not parse namespace declaration");
                        }
                        final URI uri = new URI(line.substring(endSeparator + 1));
                        namespaceMap.put(line.substring(separator, endSeparator), uri.toString());
                    } break;
                    case "C":
                        break;
                    default:
                        throw getAaptInvalidStructureException(
                                apkFile, lineNumber, line, "Unknown element type");
                }
            }
            // Waits only after all output is consumed; if interrupted, Thread.interrupted clears
            // the flag and exitCode stays 0.
            int exitCode = 0;
            try {
                exitCode = pr.waitFor();
            } catch (final InterruptedException e) {
                Thread.interrupted();
            }
            // Empty output leaves rootElement null, which is treated like a failed aapt run.
            if (exitCode != 0 || rootElement == null) {
                throw getApkInvalidStructureException(
                        apkFile, "aapt could not dump the manifest", null);
            }
            return rootElement;
        } catch (final NumberFormatException e) {
            throw getAaptInvalidStructureException(
                    apkFile, lineNumber, line, "Could not parse attribute as a number", e);
        } catch (final URISyntaxException e) {
            throw getAaptInvalidStructureException(
                    apkFile, lineNumber, line, "Failed to process namespace", e);
        } finally {
            Utils.closeQuietly(input);
        }
    }

    /**
     * Runs aapt's resource dump and keeps only boolean resources of the package named packageName
     * whose config is "(default)" or "v<N>" with N at most sdkVersion, keyed by resource id; e.g.
     * with sdkVersion 28, v26 is kept while v29 and land are skipped.
     */
    @Nonnull
    private static Map<String, Object> getApkResources(@Nonnull final Path apkFile,
            @Nonnull final String packageName, final int sdkVersion)
            throws InvalidStructureException, IOException {
        final ProcessBuilder ps =
                new ProcessBuilder(
                        AAPT_TOOL,
                        "dump",
                        "resources",
                        apkFile.toAbsolutePath().toString());
        // Both flags start true, so resource lines before the first package and config headers are
        // skipped.
        boolean ignorePackage = true;
        boolean ignoreConfig = true;
        String currentConfig = null;
        final HashSet<String> ignoreValues = new HashSet<>();
        final Map<String, Object> values = new HashMap<>();
        final Process pr = ps.start();
        BufferedReader input = null;
        try {
            input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            String line;
            while ((line = input.readLine()) != null) {
                if (line.startsWith(RESOURCES_PACKAGE_PREFIX)) {
                    // The package is kept only when its header line ends with name= followed by
                    // the exact package name.
                    ignorePackage = !line.endsWith("name=" + packageName);
                } else if (line.startsWith(RESOURCES_CONFIG_PREFIX)) {
                    if (!line.endsWith(":")) {
                        throw new InvalidStructureException("Wrong config declaration: " + line);
                    }
                    // The config name is the text between the prefix and the trailing colon.
                    currentConfig = line.substring(
                            RESOURCES_CONFIG_PREFIX.length(), line.length() - 1);
                    int sdkTarget = Integer.MAX_VALUE;
                    if (currentConfig.startsWith("v")) {
                        try {
                            // A "v" config with a non-numeric rest keeps Integer.MAX_VALUE and so
                            // is skipped unless it is "(default)".
                            sdkTarget = Integer.parseInt(currentConfig.substring(1));
                        } catch (final NumberFormatException e) {
                            // Ignored
                        }
                    }
                    ignoreConfig =
                            !currentConfig.equals("(default)") && sdkTarget > sdkVersion;
                } else if (line.startsWith(RESOURCES_RESOURCE_PREFIX) && !ignorePackage
                        && !ignoreConfig) {
                    // Resource lines are split on spaces into id, one skipped token, type and
                    // data; a missing token throws NoSuchElementException, reported as a resource
                    // error.
                    final StringTokenizer tk = new StringTokenizer(
                            line.substring(RESOURCES_RESOURCE_PREFIX.length()), " ");
                    final String resourceId = tk.nextToken();
                    if (ignoreValues.contains(resourceId)) {
                        ignoreValues.add(resourceId);
                        values.remove(resourceId);
                        continue;
                    }
                    tk.nextToken();
                    final String type = tk.nextToken();
                    // Only t=0x12 entries are stored, with any non-zero data meaning true; other
                    // types are skipped.
                    if (type.equals("t=0x12")) {
                        final String attributeValue = tk.nextToken();
                        if (!attributeValue.startsWith("d=0x")) {
                            throw new InvalidStructureException(
                                    "Failed to parse boolean value: " + line);
                        }
                        // substring(4) drops the "d=0x" marker before the hex parse.
                        final long longValue = Long.parseLong(attributeValue.substring(4), 16);
                        // A later kept line for the same id overwrites an earlier one, so the last
                        // matching config in output order wins.
                        values.put(resourceId, longValue != 0);
                    }
                }
            }
            try {
                // The exit code is not checked here; the result is whatever was read from the
                // output.
                pr.waitFor();
            } catch (final InterruptedException e) {
                Thread.interrupted();
            }
        } catch (final NumberFormatException e) {
            throw new InvalidStructureException("Failed to process resources.", e);
        } catch (final NoSuchElementException e) {
            throw new InvalidStructureException("Failed to process resources.", e);
        } finally {
            Utils.closeQuietly(input);
        }
        // May be empty when no matching boolean resources were found.
        return values;
    }
}
