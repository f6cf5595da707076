// Stand-in for Android's android.util.apk.ApkSignatureSchemeV2Verifier, which no registry serves:
// only the member this project calls, reading the certificates without verifying them.
package android.util.apk;

import com.android.apksig.internal.apk.v2.V2SchemeConstants;

import java.io.IOException;
import java.security.cert.X509Certificate;

public class ApkSignatureSchemeV2Verifier {
    /** Returns the certificates of each signer of the APK Signature Scheme v2 block. */
    public static X509Certificate[][] plsCertsNoVerifyOnlyCerts(String apkFile)
            throws SignatureNotFoundException, IOException {
        return ApkSignatureBlockReader.readSigners(
                apkFile, V2SchemeConstants.APK_SIGNATURE_SCHEME_V2_BLOCK_ID);
    }
}
