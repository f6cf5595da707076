// Stand-in for Android's android.util.apk.ApkSignatureSchemeV3Verifier, which no registry serves:
// only the member this project calls, reading the certificates without verifying them.
package android.util.apk;

import com.android.apksig.internal.apk.v3.V3SchemeConstants;

import java.io.IOException;
import java.security.cert.X509Certificate;

public class ApkSignatureSchemeV3Verifier {
    /** The signer of an APK Signature Scheme v3 block. */
    public static class VerifiedSigner {
        public final X509Certificate[] certs;

        VerifiedSigner(X509Certificate[] certs) {
            this.certs = certs;
        }
    }

    /** Returns the first signer of the APK Signature Scheme v3 block. */
    public static VerifiedSigner plsCertsNoVerifyOnlyCerts(String apkFile)
            throws SignatureNotFoundException, IOException {
        return new VerifiedSigner(ApkSignatureBlockReader.readSigners(
                apkFile, V3SchemeConstants.APK_SIGNATURE_SCHEME_V3_BLOCK_ID)[0]);
    }
}
