/*
 * Loads both packages.xml files into name-keyed maps, plus one cert index-to-key map per file. It
 * first checks package and shared user names in both directions, then compares each generated
 * package's attributes, cert key and verified domains, and last the shared user ids. Lists and
 * arrays use index 0 for the generated file and 1 for the reference, which the i and 1 - i loops
 * rely on. Because all names are checked before any content, a missing package is reported even if
 * another package also has different attributes.
 */
package org.chromium.arc.cachebuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Compares a generated packages.xml file with a reference packages.xml file. */
public class Validator {

  /**
   * Checks that both files hold the same packages and shared users by name, that each attribute
   * of a generated package other than the times has the same value in the reference, that the
   * signing keys and verified domains match, and that each shared user has the same userId.
   * Anything only the reference has is ignored. The first difference found is thrown. If verbose
   * is set, each matching package is printed.
   */
  public void validate(@Nonnull Path generated, @Nonnull Path reference, boolean verbose)
      throws IOException, ValidationException {
    String[] fileNames = {"generated", "reference"};
    Path[] files = {generated, reference};
    // Index 0 holds the generated file, index 1 the reference.
    List<Map<String, Element>> packages = new ArrayList<>();
    List<Map<String, Element>> sharedUsers = new ArrayList<>();
    List<Map<String, String>> certKeys = new ArrayList<>();
    for (Path file : files) {
      Element root = XmlUtils.readXml(file).getDocumentElement();
      // LinkedHashMap keeps document order, so differences and verbose lines follow the generated
      // file's order; a repeated name keeps its last element.
      Map<String, Element> filePackages = new LinkedHashMap<>();
      for (Element element : XmlUtils.getChildElementsByTagName(root, Constants.TAG_PACKAGE)) {
        filePackages.put(element.getAttribute(Constants.ATTRIBUTE_NAME), element);
      }
      packages.add(filePackages);
      Map<String, Element> fileSharedUsers = new LinkedHashMap<>();
      for (Element element :
          XmlUtils.getChildElementsByTagName(root, Constants.TAG_SHARED_USER)) {
        fileSharedUsers.put(element.getAttribute(Constants.ATTRIBUTE_NAME), element);
      }
      sharedUsers.add(fileSharedUsers);
      // The first cert element with a given index carries its key; later ones only the index.
      Map<String, String> fileCertKeys = new HashMap<>();
      // getElementsByTagName searches all descendants, so certs under shared users are included
      // along with those under packages.
      NodeList certs = root.getElementsByTagName(Constants.TAG_CERTIFICATE);
      for (int i = 0; i < certs.getLength(); i++) {
        Element cert = (Element) certs.item(i);
        if (cert.hasAttribute(Constants.ATTRIBUTE_KEY)) {
          fileCertKeys.putIfAbsent(
              cert.getAttribute(Constants.ATTRIBUTE_INDEX),
              cert.getAttribute(Constants.ATTRIBUTE_KEY));
        }
      }
      certKeys.add(fileCertKeys);
    }

    // i = 0 finds names only the generated file has and i = 1 names only the reference has;
    // fileNames[i] names that side in the message.
    for (int i = 0; i < 2; i++) {
      for (String name : packages.get(i).keySet()) {
        if (!packages.get(1 - i).containsKey(name)) {
          throw new ValidationException(
              "Package " + name + " is in the " + fileNames[i] + " file only");
        }
      }
      for (String name : sharedUsers.get(i).keySet()) {
        if (!sharedUsers.get(1 - i).containsKey(name)) {
          throw new ValidationException(
              "Shared user " + name + " is in the " + fileNames[i] + " file only");
        }
      }
    }

    // Names now match on both sides, so packages.get(1).get(name) is never null here.
    for (Map.Entry<String, Element> entry : packages.get(0).entrySet()) {
      String name = entry.getKey();
      Element generatedPackage = entry.getValue();
      Element referencePackage = packages.get(1).get(name);

      NamedNodeMap attributes = generatedPackage.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        String attribute = attributes.item(i).getNodeName();
        // Reference attributes that the generated package lacks are never looked at; only the
        // generated package's attributes drive this loop.
        if (attribute.equals(Constants.ATTRIBUTE_FT)
            || attribute.equals(Constants.ATTRIBUTE_IT)
            || attribute.equals(Constants.ATTRIBUTE_UT)) {
          continue;
        }
        String generatedValue = attributes.item(i).getNodeValue();
        // A missing reference attribute becomes null, which no generated string equals, so it is
        // reported with reference null.
        String referenceValue =
            referencePackage.hasAttribute(attribute)
                ? referencePackage.getAttribute(attribute)
                : null;
        if (!generatedValue.equals(referenceValue)) {
          throw new ValidationException(
              "Package "
                  + name
                  + ": "
                  + attribute
                  + " differs, generated "
                  + generatedValue
                  + ", reference "
                  + referenceValue);
        }
      }

      // Each file numbers its certs on its own, so certs are compared by key.
      String[] keys = new String[2];
      List<Set<String>> domains = new ArrayList<>();
      Element[] pair = {generatedPackage, referencePackage};
      for (int i = 0; i < 2; i++) {
        for (Element sigs :
            XmlUtils.getChildElementsByTagName(pair[i], Constants.TAG_SIGNATURES)) {
          for (Element cert :
              XmlUtils.getChildElementsByTagName(sigs, Constants.TAG_CERTIFICATE)) {
            // Only the last cert visited counts for each side. A package with no cert, or one
            // whose index has no keyed cert, leaves null, and two nulls compare equal.
            keys[i] = certKeys.get(i).get(cert.getAttribute(Constants.ATTRIBUTE_INDEX));
          }
        }
        // A TreeSet ignores the order and repeats of domain elements, so only the set of names is
        // compared, and the message lists them sorted.
        Set<String> fileDomains = new TreeSet<>();
        for (Element verification :
            XmlUtils.getChildElementsByTagName(pair[i], Constants.TAG_DOMAIN_VERIFICATION)) {
          for (Element domain :
              XmlUtils.getChildElementsByTagName(verification, Constants.TAG_DOMAIN)) {
            fileDomains.add(domain.getAttribute(Constants.ATTRIBUTE_NAME));
          }
        }
        domains.add(fileDomains);
      }
      if (!Objects.equals(keys[0], keys[1])) {
        throw new ValidationException(
            "Package "
                + name
                + ": "
                + Constants.TAG_CERTIFICATE
                + " "
                + Constants.ATTRIBUTE_KEY
                + " differs, generated "
                + keys[0]
                + ", reference "
                + keys[1]);
      }
      if (!domains.get(0).equals(domains.get(1))) {
        throw new ValidationException(
            "Package "
                + name
                + ": "
                + Constants.TAG_DOMAIN_VERIFICATION
                + " domains differ, generated "
                + domains.get(0)
                + ", reference "
                + domains.get(1));
      }
      // Printed only after every check of this package has passed.
      if (verbose) {
        System.out.println("Package " + name + " matches the reference");
      }
    }

    for (Map.Entry<String, Element> entry : sharedUsers.get(0).entrySet()) {
      String generatedValue = entry.getValue().getAttribute(Constants.ATTRIBUTE_USER_ID);
      // get(entry.getKey()) cannot be null because names were matched in both directions; a
      // missing userId reads as an empty string on either side.
      String referenceValue =
          sharedUsers.get(1).get(entry.getKey()).getAttribute(Constants.ATTRIBUTE_USER_ID);
      if (!generatedValue.equals(referenceValue)) {
        throw new ValidationException(
            "Shared user "
                + entry.getKey()
                + ": "
                + Constants.ATTRIBUTE_USER_ID
                + " differs, generated "
                + generatedValue
                + ", reference "
                + referenceValue);
      }
    }
  }
}
