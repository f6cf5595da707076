/*
 * Tests two checks on packages XML files: StructureValidator.validate on a single file, and
 * Validator.validate comparing a generated file against a reference. Each negative case copies the
 * valid PACKAGES text and breaks one thing with a string replace. It then requires a
 * ValidationException whose message contains a given fragment.
 */
package org.chromium.arc.cachebuilder;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Structure and comparison rules of the packages cache checks. */
public class ValidatorTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  /** A packages file shaped as CacheGenerator writes it. */
  private static final String PACKAGES = String.join("\n",
      "<packages>",
      "<version sdkVersion=\"28\" fingerprint=\"f\"/>",
      "<version volumeUuid=\"primary_physical\" sdkVersion=\"28\" fingerprint=\"f\"/>",
      "<package name=\"android\" codePath=\"/system/framework/framework-res.apk\""
          + " privateFlags=\"8\" ft=\"1\" it=\"1\" ut=\"1\" sharedUserId=\"1000\">",
      "<sigs count=\"1\"><cert index=\"0\" key=\"aa\"/></sigs>",
      "<proper-signing-keyset identifier=\"1\"/></package>",
      "<package name=\"com.a\" codePath=\"/system/app/A\" privateFlags=\"0\" ft=\"1\" it=\"1\""
          + " ut=\"1\" userId=\"10001\">",
      "<sigs count=\"1\"><cert index=\"1\" key=\"bb\"/></sigs>",
      "<proper-signing-keyset identifier=\"2\"/>",
      "<domain-verification packageName=\"com.a\"><domain name=\"a.com\"/></domain-verification>",
      "</package>",
      "<package name=\"com.b\" codePath=\"/system/app/B\" privateFlags=\"0\" ft=\"1\" it=\"1\""
          + " ut=\"1\" userId=\"10002\">",
      "<sigs count=\"1\"><cert index=\"0\"/></sigs>",
      "<proper-signing-keyset identifier=\"1\"/></package>",
      "<shared-user name=\"android.uid.system\" userId=\"1000\">",
      "<sigs count=\"1\"><cert index=\"0\"/></sigs></shared-user>",
      "<keyset-settings version=\"1\">",
      "<keys><public-key identifier=\"1\" value=\"k1\"/><public-key identifier=\"2\" value=\"k2\"/>"
          + "</keys>",
      "<keysets><keyset identifier=\"1\"><key-id identifier=\"1\"/></keyset>",
      "<keyset identifier=\"2\"><key-id identifier=\"2\"/></keyset></keysets>",
      "<lastIssuedKeyId value=\"2\"/><lastIssuedKeySetId value=\"2\"/>",
      "</keyset-settings>",
      "</packages>");

  private Path write(String content) throws Exception {
    return Files.writeString(folder.newFile().toPath(), content);
  }

  private void assertInvalid(String content, String message) throws Exception {
    Path file = write(content);
    // The first assertThrows argument is the failure text shown when validation accepts the broken
    // input.
    ValidationException e = assertThrows("Accepted: " + message, ValidationException.class,
        () -> StructureValidator.validate(file));
    assertTrue(e.getMessage(), e.getMessage().contains(message));
  }

  @Test
  public void structureRejectsEachViolation() throws Exception {
    // The untouched text must pass, so each failure below can come only from its one edit.
    StructureValidator.validate(write(PACKAGES));
    // Each replace target must occur in PACKAGES; if it did not, the text would stay valid and the
    // case would fail as accepted.
    assertInvalid(PACKAGES.replace(" codePath=\"/system/app/B\"", ""),
        "<package name=\"com.b\"> has no codePath");
    assertInvalid(PACKAGES.replace("name=\"com.b\"", "name=\"com.a\""), "more than once");
    // Only com.b matches this target, because the shared user's sigs are not followed by a
    // proper-signing-keyset; its keyless cert moves to index 3, which no earlier cert gave a key.
    assertInvalid(PACKAGES.replace("<cert index=\"0\"/></sigs>\n<proper",
        "<cert index=\"3\"/></sigs>\n<proper"), "cert index \"3\" was not given a key");
    // Index 1 appears only once, in com.a, so dropping that key leaves the index with no key
    // anywhere.
    assertInvalid(PACKAGES.replace("<cert index=\"1\" key=\"bb\"/>", "<cert index=\"1\"/>"),
        "new cert index 1 has no key");
    assertInvalid(PACKAGES.replace("userId=\"10002\"", "userId=\"10002\" sharedUserId=\"1000\""),
        "exactly one of userId and sharedUserId");
    // android holds the only sharedUserId; moving it to 1001 points it past the one shared-user,
    // which declares userId 1000.
    assertInvalid(PACKAGES.replace("sharedUserId=\"1000\"", "sharedUserId=\"1001\""),
        "sharedUserId 1001 but no <shared-user>");
    assertInvalid(PACKAGES.replace("<proper-signing-keyset identifier=\"2\"/>",
        "<proper-signing-keyset identifier=\"3\"/>"), "identifier \"3\" names no <keyset>");
    // Lowering lastIssuedKeyId to 1 puts it below key identifier 2, which is in use.
    assertInvalid(PACKAGES.replace("<lastIssuedKeyId value=\"2\"/>",
        "<lastIssuedKeyId value=\"1\"/>"), "<lastIssuedKeyId> value is \"1\"");
  }

  private void assertDiffers(String reference, String message) throws Exception {
    // The generated side is always the untouched PACKAGES and the edit goes into the reference, so
    // messages name the generated value first. The third argument is false here and true in the
    // passing comparison.
    Path generated = write(PACKAGES);
    Path referenceFile = write(reference);
    ValidationException e = assertThrows("Accepted: " + message, ValidationException.class,
        () -> new Validator().validate(generated, referenceFile, false));
    assertTrue(e.getMessage(), e.getMessage().contains(message));
  }

  @Test
  public void comparisonIgnoresTimesAndReferenceOnlyDataButNotValues() throws Exception {
    // Other times, extra reference data and other cert numbering with the same keys all match.
    String renumbered = PACKAGES
        .replace("<cert index=\"0\" key=\"aa\"/>", "<cert index=\"5\" key=\"aa\"/>")
        .replace("<cert index=\"0\"/>", "<cert index=\"5\"/>")
        .replace("ft=\"1\"", "ft=\"2\" installer=\"x\"")
        .replace("</package>", "<perms><item name=\"p\"/></perms></package>");
    // The ft edit and the perms addition hit every package, and both the keyed and keyless index-0
    // certs move to 5, so the reference stays consistent with itself.
    new Validator().validate(write(PACKAGES), write(renumbered), true);

    assertDiffers(PACKAGES.replace("\"/system/app/A\" privateFlags=\"0\"",
        "\"/system/app/A\" privateFlags=\"4\""),
        "Package com.a: privateFlags differs, generated 0, reference 4");
    assertDiffers(PACKAGES.replace("key=\"bb\"", "key=\"cc\""),
        "Package com.a: cert key differs, generated bb, reference cc");
    // Only the package and element name are checked in this message, not the domain values.
    assertDiffers(PACKAGES.replace("a.com", "b.com"), "Package com.a: domain-verification");
    // Renaming com.b in the reference leaves com.b in the generated file alone; only that
    // direction of the message is checked.
    assertDiffers(PACKAGES.replace("name=\"com.b\"", "name=\"com.c\""),
        "Package com.b is in the generated file only");
    assertDiffers(PACKAGES.replace("name=\"android.uid.system\" userId=\"1000\"",
        "name=\"android.uid.system\" userId=\"1001\""), "Shared user android.uid.system: userId");
  }
}
