/*
 * Decides whether the installed copy came from an approved origin. isTrustedSource reads the
 * packaged manifest byte by byte and flags any line that starts with MIDlet-Jar-URI. It then
 * lowercases the midlet's MIDlet-Jar-URI application property and searches it for each listed
 * domain. It returns true only when the manifest lacks that key and the property contains a listed
 * domain.
 */
import java.io.IOException;
import java.io.InputStream;

/*
 * Проверка лицензии
 */
public final class LicenseChecker {

    private jmap midlet;

    public LicenseChecker(jmap midlet) {
        this.midlet = midlet;
    }

    final boolean isTrustedSource() {
        String[] trusted_domains = {"portal01.example", "portal02.example", "portal03.example", "portal04.example", "portal05.example", "portal06.example", "portal07.example", "portal08.example", "portal09.example", "portal10.example", "portal11.example", "portal12.example", "portal13.example", "portal14.example", "portal15.example", "portal16.example", "portal17.example", "portal18.example", "vendor.example"};
        boolean result = false;
        InputStream is = null;

        // проверяем - есть ли MIDlet-Jar-URI в MANIFEST.MF
        boolean mfuri_present = false;
        String mfuri = "";
        String find = "MIDlet-Jar-URI";
        int flen = find.length();
        try {
            is = this.getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
            if (is != null) {
                int ch = 0;
                while ((ch = is.read()) != -1) {
                    // Bytes build up one line until a newline (byte 10); any carriage return stays
                    // in the line.
                    if (ch == 10) {
                        // The line must be longer than the key, so a line holding only the key is
                        // not flagged.
                        if (mfuri.length() > flen) {
                            if (mfuri.substring(0, flen).equals(find)) {
                                mfuri_present = true;
                            }
                        }
                        mfuri = "";
                    } else {
                        mfuri += (char) (ch & 0xff);
                    }
                }
                is.close();
            }
        } catch (IOException e) {
            // A read failure counts as the key being absent.
            mfuri_present = false;
        }
        
        String jarURLStr = "";
        int jarURLLen = 0;
        // проверяем происхождение
        int i = 0;
        int j = 0;
        int tlen = 0;
        try {
            // A missing property gives null, so toLowerCase throws; the empty catch leaves the
            // length at 0, and then no domain can match.
            jarURLStr = (midlet.getAppProperty("MIDlet-Jar-URI")).toLowerCase();
            jarURLLen = jarURLStr.length();
        } catch (Exception e) {
        }

        for (i = 0; i < trusted_domains.length; ++i) {
            tlen = trusted_domains[i].length();
            // A match must be followed by at least one more character: for "vendor.example/a" (16
            // chars, tlen 14) start positions 0 and 1 are tried.
            for (j = 0; j < jarURLLen - tlen; ++j) {
                if (jarURLStr.substring(j, j + tlen).equals(trusted_domains[i])) {
                    result = true;
                    break;
                }
            }
            if (result) {
                break;
            }
        }

        if (!mfuri_present && result) {
            return true;
        } else {
            return false;
        }
    }
}
