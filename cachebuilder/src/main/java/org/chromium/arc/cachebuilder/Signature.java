/*
 * Keeps the encoded bytes of the first certificate in a chain, so equality and hashing go by those
 * bytes rather than by object identity, and the public key is parsed back from them when asked.
 */
package org.chromium.arc.cachebuilder;

import com.android.internal.util.HexDump;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.annotation.Nonnull;

/** Signing certificate of a package: the encoded bytes of its signer's (first) certificate. */
public class Signature {
  private final byte[] mSignature;

  public Signature(@Nonnull Certificate[] certificates) throws CertificateEncodingException {
    // Only element 0 is kept; an empty array throws ArrayIndexOutOfBoundsException here.
    mSignature = certificates[0].getEncoded();
  }

  /** Returns the encoded certificate as lower-case hex. */
  @Nonnull
  public String toCharsString() {
    return HexDump.toHexString(mSignature);
  }

  @Nonnull
  public PublicKey getPublicKey() throws CertificateException {
    // A fresh X.509 factory parses the stored bytes on every call; nothing is cached.
    return CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(mSignature))
        .getPublicKey();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Signature && Arrays.equals(mSignature, ((Signature) other).mSignature);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(mSignature);
  }
}
