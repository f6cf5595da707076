// Part of the stand-ins for Android's android.util.apk verifiers, which no registry serves: reads
// the signer certificates of one APK Signature Scheme block, unverified, with apksig.
package android.util.apk;

import com.android.apksig.apk.ApkFormatException;
import com.android.apksig.apk.ApkSigningBlockNotFoundException;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.apk.ApkSigningBlockUtils;
import com.android.apksig.internal.util.Pair;
import com.android.apksig.util.DataSources;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

class ApkSignatureBlockReader {
    /** Returns the certificates of each signer in the block with that id, in signer order. */
    static X509Certificate[][] readSigners(String apkPath, int blockId)
            throws SignatureNotFoundException, IOException {
        try (RandomAccessFile file = new RandomAccessFile(apkPath, "r")) {
            ApkUtils.ApkSigningBlock signingBlock =
                    ApkUtils.findApkSigningBlock(DataSources.asDataSource(file));
            for (Pair<byte[], Integer> block
                    : ApkSigningBlockUtils.getApkSignatureBlocks(signingBlock.getContents())) {
                if (block.getSecond() != blockId) {
                    continue;
                }
                List<Pair<List<X509Certificate>, byte[]>> signers =
                        ApkSigningBlockUtils.getApkSignatureBlockSigners(block.getFirst());
                X509Certificate[][] result = new X509Certificate[signers.size()][];
                for (int i = 0; i < result.length; i++) {
                    result[i] = signers.get(i).getFirst().toArray(new X509Certificate[0]);
                }
                return result;
            }
        } catch (ApkSigningBlockNotFoundException e) {
            // An APK signed with the JAR scheme alone has no APK Signing Block.
        } catch (CertificateException | ApkFormatException e) {
            throw new SecurityException("Failed to read signers of " + apkPath, e);
        }
        throw new SignatureNotFoundException("No APK Signature Scheme block 0x"
                + Integer.toHexString(blockId) + " in " + apkPath);
    }
}
