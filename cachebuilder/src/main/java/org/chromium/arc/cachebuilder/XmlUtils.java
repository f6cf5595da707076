/*
 * Parses an XML file into a DOM tree and selects direct child elements by tag. The validators
 * build all their lookups from these two calls.
 */
package org.chromium.arc.cachebuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** DOM helpers for the sysconfig and packages XML files. */
public class XmlUtils {

  @Nonnull
  public static Document readXml(@Nonnull Path path) throws IOException {
    try {
      // Parser setup and syntax errors are rethrown as IOException, so callers handle a single
      // exception type for a file they cannot read.
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(path.toFile());
    } catch (ParserConfigurationException | SAXException e) {
      throw new IOException("Failed to parse " + path, e);
    }
  }

  /** Returns the direct child elements of parent with the given tag, in document order. */
  @Nonnull
  public static List<Element> getChildElementsByTagName(
      @Nonnull Element parent, @Nonnull String tagName) {
    List<Element> result = new ArrayList<>();
    // Only direct children are visited, unlike Element.getElementsByTagName, which searches all
    // descendants; no match gives an empty list.
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tagName)) {
        result.add((Element) child);
      }
    }
    return result;
  }
}
