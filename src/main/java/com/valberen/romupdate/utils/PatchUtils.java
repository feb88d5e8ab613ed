package com.valberen.romupdate.utils;

import android.content.Context;

import com.oplus.wrapper.os.SystemProperties;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * bsdiff patch application, URL building and system property reads.
 */
public final class PatchUtils {
    /**
     * Throws IllegalStateException, with no message, when expression is false.
     */
    public static void checkState(final boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    /**
     * Lines are rejoined with '\n', so "\r\n" becomes "\n" and a trailing '\n' is always added,
     * e.g. "a\r\nb" gives "a\nb\n". A read error is printed and the text read so far is returned.
     * The stream is closed in every case.
     */
    public static String readAllText(final InputStream inputStream) throws IOException {
        final BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        final StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            inputStream.close();
        }
        return total.toString();
    }

    /**
     * Apply a bsdiff4.0 patch file to a old file
     *
     * @param oldFilePath   patch old file
     * @param newFilePath   patched new file name
     * @param patchFilePath patch
     * @return rc
     * @throws IOException on a malformed patch or an I/O error
     */
    public static boolean applyPatch(final String oldFilePath, final String newFilePath, final String patchFilePath) throws IOException {
        if (oldFilePath == null) {
            return false;
        }

        if (patchFilePath == null) {
            return false;
        }

        if (newFilePath == null) {
            return false;
        }

        // Patch layout is a 32-byte header ("BSDIFF40", then control length, diff length and new
        // size at offsets 8, 16 and 24), followed by bzip2 control, diff and extra blocks. Both
        // files are read fully into memory.
        InputStream oldStream = new FileInputStream(oldFilePath);
        File newFile = new File(newFilePath);

        // Read the whole input stream
        byte[] oldBytes = readBytes(oldStream);
        oldStream.close();
        InputStream patchStream = new FileInputStream(patchFilePath);
        byte[] patchBytes = readBytes(patchStream);
        patchStream.close();

        // Get files size
        int oldLen = oldBytes.length;
        int patchLen = patchBytes.length;

        // verify input size
        if (patchBytes.length < 32) {
            throw new IOException("Header.len < 32");
        }

        // verify input magic
        if ((patchBytes[0] != 'B') || (patchBytes[1] != 'S') || (patchBytes[2] != 'D')
            || (patchBytes[3] != 'I') || (patchBytes[4] != 'F') || (patchBytes[5] != 'F')
            || (patchBytes[6] != '4') || (patchBytes[7] != '0')) {
            throw new IOException("Invalid header signature");
        }

        // parse header
        long hlen = readOffset(patchBytes, 8);
        long dblen = readOffset(patchBytes, 16);
        long outputSize = readOffset(patchBytes, 24);

        // verify header
        if (hlen < 0 || dblen < 0 || outputSize < 0) {
            throw new IOException("Invalid header lengths");
        }
        // The control and diff blocks must fit after the header, and the extra block takes the
        // rest. The new size is capped at Integer.MAX_VALUE because the output is a single byte
        // array.
        if (hlen > patchLen - 32 || dblen > patchLen - 32 - hlen || outputSize > Integer.MAX_VALUE) {
            throw new IOException("Invalid header lengths");
        }

        // use bzip2 decompression
        InputStream mHeaderStream = openBzipStream(patchBytes, 32, hlen);
        InputStream mDiffBlkStream = openBzipStream(patchBytes, 32 + hlen, dblen);
        // -1 means the extra block runs to the end of the patch.
        InputStream mExtraBlkStream = openBzipStream(patchBytes, 32 + hlen + dblen, -1);

        int oldPos = 0;
        int newPos = 0;
        // Every write into output is checked against outputSize first.
        byte[] output = new byte[(int) outputSize];

        int[] ctrl = new int[3];

        byte[] temp = new byte[8];
        long bytesRead;
        int bytesToRead;
        int readBytes;
        // Each pass uses one control triple: ctrl[0] diff bytes are added to old bytes, ctrl[1]
        // extra bytes are copied, then the old position moves by ctrl[2].
        while (newPos < outputSize) {
            // Read control data
            for (int i = 0; i <= 2; i++) {
                bytesRead = 0;
                // A bzip2 read may return fewer than the 8 bytes asked for, so reading loops until
                // all 8 bytes arrive.
                while (bytesRead < 8) {
                    bytesToRead = (int) (8 - bytesRead);
                    readBytes = mHeaderStream.read(temp, (int) (0 + bytesRead), bytesToRead);
                    if (readBytes == -1) {
                        throw new IOException("Bzip2 EOF");
                    }
                    bytesRead += readBytes;
                }
                // The value is cast to int, so anything beyond int range wraps.
                ctrl[i] = (int) readOffset(temp, 0);
            }

            // Sanity check
            if (ctrl[0] < 0 || ctrl[1] < 0 || (long) ctrl[0] + newPos > outputSize) {
                throw new IOException("Corrupt by wrong patch file.");
            }

            // Read diff string
            if (!readBytesFraction(mDiffBlkStream, output, newPos, ctrl[0])) {
                throw new IOException("Corrupt by wrong patch file.");
            }

            // Add old data to diff string

            for (int i = 0; i < ctrl[0]; i++) {
                int idx = oldPos + i;
                // Old positions outside the file count as zero, so the diff byte is kept as is.
                if ((idx >= 0) && (idx < oldLen)) {
                    // Byte addition wraps modulo 256, e.g. diff 0x05 plus old 0xFE gives 0x03.
                    output[newPos + i] = (byte) (output[newPos + i] + oldBytes[idx]);
                }
            }

            // Adjust pointers
            newPos += ctrl[0];
            oldPos += ctrl[0];

            // Sanity check
            if ((long) ctrl[1] + newPos > outputSize) {
                throw new IOException("Corrupt by wrong patch file.");
            }

            // Read extra string
            if (!readBytesFraction(mExtraBlkStream, output, newPos, ctrl[1])) {
                throw new IOException("Corrupt by wrong patch file.");
            }

            // Adjust pointers
            newPos += ctrl[1];
            // oldPos may go negative or past oldLen; the range check in the add loop covers this.
            oldPos += ctrl[2];
        }

        // Clean up the bzip2 reads
        mHeaderStream.close();
        mDiffBlkStream.close();
        mExtraBlkStream.close();

        // The new file is opened only after the whole patch has applied, so a corrupt patch never
        // touches it.
        OutputStream outputStream = new FileOutputStream(newFile);

        // Write the new file
        try {
            outputStream.write(output);
        } finally {
            outputStream.close();
            oldStream.close();
            patchStream.close();
        }

        return true;
    }

    /**
     * Reads exactly len2 bytes from the stream into byte2 starting at off2
     *
     * @param stream stream
     * @param byte2  bytes
     * @param off2   offset of bytes
     * @param len2   number of bytes to read
     * @return true when meet the demand, false when the stream ends early
     * @throws IOException on a read error
     */
    private static boolean readBytesFraction(final InputStream stream, final byte[] byte2, final int off2,
                                             final int len2) throws IOException {
        int total = len2;
        int off = off2;
        int len = len2;

        // A len2 of 0 returns true without reading.
        while (total > 0) {
            final int n = stream.read(byte2, off, len);
            if (n < 0) {
                return false;
            }
            off += n;
            len -= n;
            total -= n;
        }
        return true;
    }

    /**
     * Reads an 8-byte little-endian sign-magnitude value, with the sign in the top bit of the last
     * byte. E.g. 05 00 00 00 00 00 00 80 gives -5, and 00 01 00 00 00 00 00 00 gives 256.
     */
    private static long readOffset(final byte[] buffer, final int offset) {
        long y;
        int i = offset + 7;

        // read the low 7 bits of the last byte
        y = buffer[i] & 0x7F;

        // read the sign bit
        final boolean signal = (buffer[i] & 0x80) != 0;

        while (--i >= offset) {
            y = y * 256L;
            int t = buffer[i];
            // transfer byte to int.
            if (t < 0) {
                // Converts a signed byte to 0..255, e.g. -1 becomes 255.
                t = 256 + t;
            }
            y = y + t;
        }

        // Apply the sign bit.
        return (signal) ? (-y) : y;
    }

    private static InputStream openBzipStream(final byte[] input, final long offset, final long srcLen)
        throws IOException {
        long len2 = srcLen;
        if (len2 == -1) {
            len2 = input.length - offset;
        }

        // The header checks in applyPatch keep offset and length inside input, so the int casts
        // hold there.
        ByteArrayInputStream mMemoryStream = new ByteArrayInputStream(input, (int) offset, (int) len2);
        return new BZip2CompressorInputStream(mMemoryStream);
    }

    private static byte[] readBytes(final InputStream stream) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until EOF. The stream is left open for the caller.
        final byte[] buffer = new byte[8192];
        while (true) {
            final int cnt = stream.read(buffer, 0, 8192);
            if (cnt == -1) {
                break;
            }
            byteArrayOutputStream.write(buffer, 0, cnt);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * 获取 Download_Result 接口的地址
     *
     * @param context context
     * @return Download_Result url
     */
    public static String getDownloadResultPath(Context context) {
        // The configured URL is joined as is, so it must already end with the path separator.
        return getServerUrl(context) + "Download_Result";
    }

    /**
     * 获取 Query_Update 接口的地址
     *
     * @param context context
     * @return Query_Update url
     */
    public static String getQueryUpdatePath(Context context) {
        return getServerUrl(context) + "Query_Update";
    }

    /**
     * 获取 Upgrade_Result 接口的地址
     *
     * @param context context
     * @return Upgrade_Result url
     */
    public static String getUpgradeResultPath(Context context) {
        return getServerUrl(context) + "Upgrade_Result";
    }

    /**
     * 获取 Push_Feedback 接口的地址
     *
     * @param context context
     * @return Push_Feedback url
     */
    public static String getPushFeedbackPath(Context context) {
        return getServerUrl(context) + "Push_Feedback";
    }

    /**
     * 获取服务端基础 URL
     * @param context context
     * @return url
     */
    private static String getServerUrl(Context context) {
        return AppFeatureCache.getInstance(context).getUrl();
    }

    /**
     * 读取 oplus.rus.debug.boot 属性
     * @return flag
     */
    public static int getDebugBootFlag() {
        int debugFlag = 0;
        try {
            // Catching Throwable also catches a missing wrapper class (NoClassDefFoundError). It
            // then falls back to reflection on android.os.SystemProperties, and if both fail the
            // result is 0.
            debugFlag = SystemProperties.getInt("oplus.rus.debug.boot", 0);
        } catch (Throwable e) {
            RusLogger.logError("SystemPropertiesNative", "wrapper not exist:" + e.getMessage());
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getDeclaredMethod("getInt", String.class, int.class);
                debugFlag = (int) method.invoke(null, "oplus.rus.debug.boot", 0);
            } catch (Exception e1) {
                RusLogger.logError("SystemPropertiesNative", e1.getMessage());
            }

        }
        return debugFlag;
    }


    /**
     * 读取 persist.sys.assert.panic 属性
     * @return flag
     */
    public static boolean isAssertPanic() {
        boolean flag = false;
        try {
            // Same fallback as getDebugBootFlag; if both reads fail the result is false.
            flag = SystemProperties.getBoolean("persist.sys.assert.panic", false);
        } catch (Throwable e) {
            RusLogger.logError("SystemPropertiesNative", "wrapper not exist:" + e.getMessage());
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getDeclaredMethod("getBoolean", String.class, boolean.class);
                flag = (boolean) method.invoke(null, "persist.sys.assert.panic", false);
            } catch (Exception e1) {
                RusLogger.logError("SystemPropertiesNative", e1.getMessage());
            }
        }
        return flag;
    }
    /**
     * Return the value of specified key, default to defaultValue.
     * @param key prop key
     * @param defaultValue value returned when the property can't be read
     * @return value
     */
    public static String getProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            // If both the wrapper and the reflection read fail, defaultValue is returned.
            value = SystemProperties.get(key, defaultValue);
        } catch (Throwable e) {
            RusLogger.logError("SystemPropertiesNative", "wrapper not exist:" + e.getMessage());
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getDeclaredMethod("get", String.class, String.class);
                value = (String) method.invoke(null, key, defaultValue);
            } catch (Exception e1) {
                RusLogger.logError("SystemPropertiesNative", e1.getMessage());
            }
        }
        return value;
    }
    /**
     * Return the value of sys.deepsleep.restore.network, default to 0.
     */
    public static long getDeepSleepRestoreTime() {
        long value = 0;
        try {
            // If both the wrapper and the reflection read fail, the result is 0.
            value = SystemProperties.getLong("sys.deepsleep.restore.network", 0L);
        } catch (Throwable e) {
            RusLogger.logError("SystemPropertiesNative", "wrapper not exist:" + e.getMessage());
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getDeclaredMethod("getLong", String.class, long.class);
                value = (long)method.invoke(null, "sys.deepsleep.restore.network", 0L);
            } catch (Exception e1) {
                RusLogger.logError("SystemPropertiesNative", e1.getMessage());
            }
        }
        return value;
    }

}
