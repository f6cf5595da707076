/*
 * Reads a packages.xml file and rejects it at the first rule it breaks, checking in a fixed order:
 * root tag, version elements, each package, shared users, then keyset settings. Shared user ids
 * and keyset identifiers are collected before the package loop because packages refer to them.
 * Cert indexes are collected during that loop because shared users may only use indexes that some
 * package has already keyed. getCertificate enforces the one-sigs-one-cert shape for packages and
 * shared users alike.
 */
package org.chromium.arc.cachebuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;

/** Checks that a packages.xml file has a structure the system can load. */
public class StructureValidator {

  /** Returns the one cert of the one sigs element of owner, which where names. */
  @Nonnull
  private static Element getCertificate(@Nonnull Element owner, @Nonnull String where)
      throws ValidationException {
    // Zero or several sigs elements give an empty cert list, so every wrong shape ends in the
    // single error below.
    List<Element> sigs = XmlUtils.getChildElementsByTagName(owner, Constants.TAG_SIGNATURES);
    List<Element> certs =
        sigs.size() == 1
            ? XmlUtils.getChildElementsByTagName(sigs.get(0), Constants.TAG_CERTIFICATE)
            : List.of();
    if (certs.size() != 1) {
      throw new ValidationException(
          where
              + " must have one <"
              + Constants.TAG_SIGNATURES
              + "> holding one <"
              + Constants.TAG_CERTIFICATE
              + ">");
    }
    return certs.get(0);
  }

  /**
   * Checks the versions, packages, signatures, shared users and keysets of the given packages.xml
   * file. The first violation found is thrown.
   */
  public static void validate(@Nonnull Path file) throws IOException, ValidationException {
    Element root = XmlUtils.readXml(file).getDocumentElement();
    if (!root.getTagName().equals(Constants.TAG_PACKAGES)) {
      throw new ValidationException(
          "Root element is <" + root.getTagName() + ">, expected <" + Constants.TAG_PACKAGES + ">");
    }

    // getAttribute returns an empty string for a missing attribute, so isEmpty covers both absent
    // and blank values; a file with no version element passes.
    for (Element version : XmlUtils.getChildElementsByTagName(root, Constants.TAG_VERSION)) {
      for (String attribute :
          new String[] {Constants.ATTRIBUTE_SDK_VERSION, Constants.ATTRIBUTE_FINGERPRINT}) {
        if (version.getAttribute(attribute).isEmpty()) {
          throw new ValidationException("<" + Constants.TAG_VERSION + "> has no " + attribute);
        }
      }
    }

    List<Element> sharedUsers = XmlUtils.getChildElementsByTagName(root, Constants.TAG_SHARED_USER);
    Set<String> sharedUserIds = new HashSet<>();
    for (Element sharedUser : sharedUsers) {
      // Only the ids are needed, to resolve the sharedUserId references of packages; repeated ids
      // collapse in the set.
      sharedUserIds.add(sharedUser.getAttribute(Constants.ATTRIBUTE_USER_ID));
    }

    List<Element> keysetSettings =
        XmlUtils.getChildElementsByTagName(root, Constants.TAG_KEYSET_SETTINGS);
    Set<String> keysetIds = new HashSet<>();
    // Identifiers are gathered from every keyset-settings element; the rule that there is exactly
    // one is enforced later, after the packages.
    for (Element settings : keysetSettings) {
      for (Element keysets : XmlUtils.getChildElementsByTagName(settings, Constants.TAG_KEYSETS)) {
        for (Element keyset : XmlUtils.getChildElementsByTagName(keysets, Constants.TAG_KEYSET)) {
          keysetIds.add(keyset.getAttribute(Constants.ATTRIBUTE_IDENTIFIER));
        }
      }
    }

    // Cert indexes that were given a key so far. New indexes must be issued as 0, 1, 2, ...
    Set<String> keyedIndexes = new HashSet<>();
    Set<String> packageNames = new HashSet<>();
    for (Element packageElement : XmlUtils.getChildElementsByTagName(root, Constants.TAG_PACKAGE)) {
      String name = packageElement.getAttribute(Constants.ATTRIBUTE_NAME);
      String where = "<" + Constants.TAG_PACKAGE + " name=\"" + name + "\">";
      if (name.isEmpty()) {
        throw new ValidationException(where + " has no " + Constants.ATTRIBUTE_NAME);
      }
      // add returns false when the name is already present, which marks the repeat.
      if (!packageNames.add(name)) {
        throw new ValidationException(where + " appears more than once");
      }
      if (packageElement.getAttribute(Constants.ATTRIBUTE_CODE_PATH).isEmpty()) {
        throw new ValidationException(where + " has no " + Constants.ATTRIBUTE_CODE_PATH);
      }
      boolean hasUserId = packageElement.hasAttribute(Constants.ATTRIBUTE_USER_ID);
      boolean hasSharedUserId = packageElement.hasAttribute(Constants.ATTRIBUTE_SHARED_USER_ID);
      // True when both attributes or neither are present; a package needs either its own userId or
      // a sharedUserId, never both.
      if (hasUserId == hasSharedUserId) {
        throw new ValidationException(
            where
                + " must have exactly one of "
                + Constants.ATTRIBUTE_USER_ID
                + " and "
                + Constants.ATTRIBUTE_SHARED_USER_ID);
      }
      if (hasSharedUserId) {
        String sharedUserId = packageElement.getAttribute(Constants.ATTRIBUTE_SHARED_USER_ID);
        if (!sharedUserIds.contains(sharedUserId)) {
          throw new ValidationException(
              where
                  + " has "
                  + Constants.ATTRIBUTE_SHARED_USER_ID
                  + " "
                  + sharedUserId
                  + " but no <"
                  + Constants.TAG_SHARED_USER
                  + "> has that "
                  + Constants.ATTRIBUTE_USER_ID);
        }
      }

      Element cert = getCertificate(packageElement, where);
      String index = cert.getAttribute(Constants.ATTRIBUTE_INDEX);
      // An index already seen needs no key, since only its first cert carries one. A new index
      // must equal the count keyed so far: certs indexed 0, 0, 1 pass, while 0, 2 fails because
      // the next expected index is "1".
      if (!keyedIndexes.contains(index)) {
        String nextIndex = Integer.toString(keyedIndexes.size());
        if (!index.equals(nextIndex)) {
          throw new ValidationException(
              where
                  + ": cert index \""
                  + index
                  + "\" was not given a key earlier and is not the next new index "
                  + nextIndex);
        }
        if (cert.getAttribute(Constants.ATTRIBUTE_KEY).isEmpty()) {
          throw new ValidationException(
              where + ": new cert index " + index + " has no " + Constants.ATTRIBUTE_KEY);
        }
        // Added only after both checks pass, so the set size stays equal to the next expected
        // index.
        keyedIndexes.add(index);
      }

      for (Element keyset :
          XmlUtils.getChildElementsByTagName(
              packageElement, Constants.TAG_PROPER_SIGNING_KEYSET)) {
        // Every proper-signing-keyset of the package is checked, not just the first one.
        String identifier = keyset.getAttribute(Constants.ATTRIBUTE_IDENTIFIER);
        if (!keysetIds.contains(identifier)) {
          throw new ValidationException(
              where
                  + ": <"
                  + Constants.TAG_PROPER_SIGNING_KEYSET
                  + "> identifier \""
                  + identifier
                  + "\" names no <"
                  + Constants.TAG_KEYSET
                  + "> of <"
                  + Constants.TAG_KEYSET_SETTINGS
                  + ">");
        }
      }
    }

    // Runs after all packages, so an index keyed by any package counts, even one listed after the
    // shared user in the file.
    for (Element sharedUser : sharedUsers) {
      String where =
          "<"
              + Constants.TAG_SHARED_USER
              + " name=\""
              + sharedUser.getAttribute(Constants.ATTRIBUTE_NAME)
              + "\">";
      String index = getCertificate(sharedUser, where).getAttribute(Constants.ATTRIBUTE_INDEX);
      if (!keyedIndexes.contains(index)) {
        throw new ValidationException(
            where + ": cert index \"" + index + "\" was never given a key");
      }
    }

    // Checked only here, so when keyset-settings is missing, a package that references a keyset is
    // reported first.
    if (keysetSettings.size() != 1) {
      throw new ValidationException(
          "Expected one <" + Constants.TAG_KEYSET_SETTINGS + ">, found " + keysetSettings.size());
    }
    int publicKeyCount = 0;
    // Public keys are summed over every keys element under the single keyset-settings.
    for (Element keys :
        XmlUtils.getChildElementsByTagName(keysetSettings.get(0), Constants.TAG_KEYS)) {
      publicKeyCount +=
          XmlUtils.getChildElementsByTagName(keys, Constants.TAG_PUBLIC_KEY).size();
    }
    for (String tag :
        new String[] {Constants.TAG_LAST_ISSUED_KEY_ID, Constants.TAG_LAST_ISSUED_KEY_SET_ID}) {
      List<Element> lastIssued = XmlUtils.getChildElementsByTagName(keysetSettings.get(0), tag);
      // A missing or repeated element gives "", which never equals a count. Both values must equal
      // the public key total; with two public keys, each must be "2".
      String value =
          lastIssued.size() == 1 ? lastIssued.get(0).getAttribute(Constants.ATTRIBUTE_VALUE) : "";
      if (!value.equals(Integer.toString(publicKeyCount))) {
        throw new ValidationException(
            "<"
                + Constants.TAG_KEYSET_SETTINGS
                + ">: <"
                + tag
                + "> value is \""
                + value
                + "\", expected the number of public keys "
                + publicKeyCount);
      }
    }
  }
}
