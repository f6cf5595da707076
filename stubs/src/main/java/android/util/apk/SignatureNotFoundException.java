// Stand-in for Android's android.util.apk.SignatureNotFoundException, which no registry serves.
package android.util.apk;

/** Thrown when an APK has no signature block of the requested scheme. */
public class SignatureNotFoundException extends Exception {
    public SignatureNotFoundException(String message) {
        super(message);
    }
}
