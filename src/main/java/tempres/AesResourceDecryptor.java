/*
 * Decrypts a bundled resource file into a directory the caller chooses. decryptResource builds an
 * AES key from a hex constant and an IV from getIv, both converted by hexToBytes, and initialises
 * a Cipher with the caller's transformation. It then asks findResourceFile for the first existing
 * source among four candidate paths and streams the decrypted bytes to temp_res in the
 * destination. The class holds no state, and getInstance lazily creates one shared object.
 */
package tempres;

import android.os.Environment;
import android.text.TextUtils;

import com.valberen.romupdate.utils.RusLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesResourceDecryptor {
    private static AesResourceDecryptor instance;

    // Looks for the encrypted resource in the known locations, in order
    private File findResourceFile() {
        // Starts empty, so if getenv throws, the first candidate path is just the appended suffix
        // starting at /etc.
        String rusRoot = "";
        StringBuilder myRusRoot = new StringBuilder();
        try {
            rusRoot = System.getenv("MY_MANIFEST_ROOT");
            // A missing variable gives null and an empty one gives "", and both fall back to the
            // default root.
            if (TextUtils.isEmpty(rusRoot)) {
                rusRoot = "/my_manifest/";
            }
        } catch (Exception e) {
            RusLogger.logError("AesEncrypt", e.getMessage());
            e.printStackTrace();
        }
        myRusRoot.append(rusRoot);
        myRusRoot.append("/etc/oplus/prerom_tempres/temp_res");
        File myRusFile = new File(myRusRoot.toString());
        RusLogger.logDebugWithTag("AesEncrypt", "src file path: " + myRusFile.getAbsolutePath());
        if (myRusFile.exists()) {
            return myRusFile;
        }

        StringBuilder prodPath = new StringBuilder();
        try {
            // The directory getter is looked up by reflection, so a platform without it throws
            // here. The exception is caught and prodPath stays empty, which makes the candidate
            // the bare suffix from the filesystem root.
            Method getOplusProductDirectory = Environment.class.getMethod("getOplusProductDirectory");
            getOplusProductDirectory.setAccessible(true);
            // Invoked with a null receiver because the method is static; a null result also leaves
            // prodPath empty.
            Object rets = getOplusProductDirectory.invoke(null);
            File retFile = null;
            if (rets != null) {
                retFile = (File) rets;
                prodPath.append(retFile.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        prodPath.append("/oplus/prerom_tempres/temp_res");
        File prodFile = new File(prodPath.toString());
        RusLogger.logDebugWithTag("AesEncrypt", "src file path: " + prodFile.getAbsolutePath());
        if (prodFile.exists()) {
            return prodFile;
        }

        File productFile = null;
        productFile = new File("/system/oplus/prerom_tempres/temp_res");
        RusLogger.logDebugWithTag("AesEncrypt", "src file path: " + productFile.getAbsolutePath());
        if (productFile.exists()) {
            return productFile;
        }

        productFile = new File("/data/format_unclear/prerom_tempres/temp_res");
        RusLogger.logDebugWithTag("AesEncrypt", "src file path: " + productFile.getAbsolutePath());
        if (productFile.exists()) {
            return productFile;
        }
        // None of the four candidates exists, and decryptResource reports this as false.
        return null;
    }


    private AesResourceDecryptor() {
    }


    public static synchronized AesResourceDecryptor getInstance() {
        if (instance == null) {
            instance = new AesResourceDecryptor();
        }
        return instance;
    }

    private byte[] hexToBytes(String hexKey) {
        // Empty input yields null. Otherwise every two characters form one byte, and an odd
        // trailing character is ignored.
        if (hexKey.length() < 1) {
            return null;
        }
        byte[] result = new byte[hexKey.length() / 2];
        for (int i = 0; i < hexKey.length() / 2; i++) {
            // Each digit is parsed alone, so a non-hex character throws NumberFormatException; for
            // example "a1" gives 10 * 16 + 1 = 161, stored as byte -95.
            int high = Integer.parseInt(
                    hexKey.substring(i * 2, i * 2 + 1), 16);
            int low = Integer.parseInt(
                    hexKey.substring(i * 2 + 1, i * 2 + 2), 16);
            result[i] = (byte) (high * 16 + low);
        }
        return result;
    }

    public final boolean decryptResource(String dst, String aesType) {
        //start 解密
        CipherInputStream is = null;
        FileOutputStream os = null;
        try {
            // The key's length in bytes is half the length of the hex string.
            byte[] key = hexToBytes("3b8e1f6a0c47d295e2a9b05c7f13d86e49a0c2f7b5e81d3a6c09f4b72e5d18a3");
            byte[] iv = getIv();
            // aesType is the full transformation string chosen by the caller; an unknown one
            // throws and ends in the generic catch, giving false.
            Cipher cipher = Cipher.getInstance(aesType);
            SecretKeySpec sKeySpec = new SecretKeySpec(key, "AES");
            // Only the first getBlockSize bytes of iv are used, 16 for AES; a shorter array makes
            // the IvParameterSpec constructor throw.
            cipher.init(Cipher.DECRYPT_MODE, sKeySpec, new IvParameterSpec(iv, 0, cipher.getBlockSize()));
            File srcTmpResFile = findResourceFile();
            if (srcTmpResFile != null) {
                RusLogger.logDebugWithTag("AesEncrypt", "init res path=" + srcTmpResFile.getAbsolutePath());
                is = new CipherInputStream(new FileInputStream(srcTmpResFile), cipher);
                // The output always has the fixed name temp_res inside dst and replaces any
                // existing file; a missing dst directory throws FileNotFoundException, which is
                // reported as false.
                os = new FileOutputStream(new File(dst + "/temp_res"));
                byte[] buffer = new byte[1024 * 8];
                int len = 0;
                while ((len = is.read(buffer)) > -1) {
                    os.write(buffer, 0, len);
                }
                return true;
            } else {
                RusLogger.logDebugWithTag("AesEncrypt", "could not find src zip");
                return false;
            }
        } catch (FileNotFoundException ex) {
            RusLogger.logDebugWithTag("AesEncrypt", "could not find src zip");
            return false;
        } catch (Exception ex) {
            // Other failures are only printed, and control reaches the final return false after
            // the streams are closed.
            ex.printStackTrace();
        } finally {
            try {
                // Each close is guarded separately, so a failure closing the input still lets the
                // output be closed; closing the cipher stream also closes the wrapped
                // FileInputStream.
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the bytes of the hex constant, of which decryptResource keeps only the first
     * block-size bytes.
     */
    public final byte[] getIv() {
        if (!TextUtils.isEmpty("7e2c9a04f1b35d68c0a4e7f29b1d3c56")) {
            return hexToBytes("7e2c9a04f1b35d68c0a4e7f29b1d3c56");
        } else {
            byte[] ivByte = new byte[16];
            new SecureRandom().nextBytes(ivByte);
            return ivByte;
        }
    }
}
