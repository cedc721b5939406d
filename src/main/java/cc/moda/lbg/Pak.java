/*
 * Reads an archive stored as an uncompressed asset inside the APK. The archive is laid out as an
 * 8-byte ASCII magic, a 4-byte little-endian index length, an AES-CTR encrypted JSON index, and
 * then the encrypted entry bodies. The constructor derives the AES key from the seed, decrypts the
 * index into a map from path to Entry, and keeps the APK open through one RandomAccessFile. read
 * decrypts any byte range of an entry on demand by starting the CTR counter at the right block.
 * The static APK path must be set before construction, and close releases the file.
 */
package cc.moda.lbg;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Pak {
    /**
     * One archive member. off is its position from the start of the body section, len is its byte
     * count (CTR keeps this equal for ciphertext and plaintext), and iv is the initial counter of
     * its own keystream.
     */
    public static final class Entry {
        public Entry(String path, long off, long len, byte[] iv, String mime) {
            Intrinsics.checkNotNullParameter(path, "path");
            Intrinsics.checkNotNullParameter(iv, "iv");
            Intrinsics.checkNotNullParameter(mime, "mime");
            this.path = path;
            this.off = off;
            this.len = len;
            this.iv = iv;
            this.mime = mime;
        }

        private final byte[] iv;
        private final long len;
        private final String mime;
        private final long off;
        private final String path;

        public final byte[] getIv() {
            return this.iv;
        }

        public final long getLen() {
            return this.len;
        }

        public final String getMime() {
            return this.mime;
        }

        public final long getOff() {
            return this.off;
        }

        public final String getPath() {
            return this.path;
        }
    }

    public Pak(AssetManager assets, String seed) {
        try {
            Intrinsics.checkNotNullParameter(assets, "assets");
            Intrinsics.checkNotNullParameter(seed, "seed");
            String apkPath = Companion.getApkPath();

            // SHA-256 gives 32 bytes, so the cipher runs as AES-256. The index IV below comes from
            // the same seed with a different suffix.
            this.key = Companion.sha256((seed + "moda-pak-v1").getBytes(Charsets.UTF_8));
            this.files = new HashMap<>();
            // openFd only works for assets stored uncompressed, and it gives where the asset's
            // bytes start inside the APK. The descriptor is closed at once because all reads go
            // through the APK path instead.
            AssetFileDescriptor fd = assets.openFd("游戏.pak");
            Intrinsics.checkNotNullExpressionValue(fd, "openFd(...)");
            this.base = fd.getStartOffset();
            fd.close();

            this.file = new RandomAccessFile(apkPath, "r");
            byte[] header = new byte[12];
            this.file.seek(this.base);
            this.file.readFully(header);
            String magic = new String(header, 0, 8, Charsets.US_ASCII);
            if (!Intrinsics.areEqual(magic, "MODAPAK1")) throw new IllegalArgumentException("不是 MODAPAK1 包");
            // Bytes 8 to 11 hold the index length, least significant first, so 0x10 0x02 0x00 0x00
            // gives 528. The top byte is masked as a long, so a value of 0x80 or more does not
            // make the result negative.
            long indexLen = (header[8] & 0xFF) | ((header[9] & 0xFF) << 8)
                    | ((header[10] & 0xFF) << 16) | ((header[11] & 0xFFL) << 24);

            // The index is read in one piece, so its length must fit in an int-sized array.
            byte[] indexBytes = new byte[(int) indexLen];
            this.file.seek(this.base + 12);
            this.file.readFully(indexBytes);
            byte[] iv0 = Arrays.copyOf(Companion.sha256((seed + "moda-pak-index-iv").getBytes(Charsets.UTF_8)), 16);
            // The index keystream starts at block 0 of its own IV, apart from the entries' IVs.
            byte[] plain = Companion.ctr(this.key, iv0, 0L, indexBytes);

            JSONArray arr = new JSONObject(new String(plain, Charsets.UTF_8)).getJSONArray("文件");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Entry e = new Entry(
                        o.getString("路径"),
                        o.getLong("偏移"),
                        o.getLong("长"),
                        Base64.decode(o.getString("iv"), Base64.DEFAULT),
                        o.getString("mime"));
                // A later element with the same path replaces an earlier one in the map.
                files.put(e.getPath(), e);
            }
            // Entry offsets count from here, so an entry's data sits at base + body + off in the
            // APK file.
            this.body = 12 + indexLen;
        } catch (Throwable t) {
            // Any failure, including a bad magic value, closes the file and escapes unchecked
            // from the constructor.
            close();
            throw sneakyThrow(t);
        }
    }

    public static final class Companion {
        /**
         * block is the number of 16-byte blocks already into the stream, which lets a caller
         * decrypt from the middle without processing the bytes before it.
         */
        public final byte[] ctr(byte[] key, byte[] iv, long block, byte[] data) {
            try {
                Intrinsics.checkNotNullParameter(key, "key");
                Intrinsics.checkNotNullParameter(iv, "iv");
                Intrinsics.checkNotNullParameter(data, "data");
                // iv + block(big-endian) as 16-byte counter; CTR counter mod 2^128.
                BigInteger counter = new BigInteger(1, iv).add(BigInteger.valueOf(block));
                // A mask of 128 one bits, so a counter that overflows wraps to its low 128 bits.
                BigInteger mod = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE);
                counter = counter.and(mod);
                // toByteArray gives the shortest signed form. That is 17 bytes with a leading zero
                // when the top bit is set, trimmed to the last 16, or fewer than 16 when the top
                // bytes are zero, padded on the left. A counter of 5 becomes 15 zero bytes
                // followed by 5.
                byte[] ivb = counter.toByteArray();
                if (ivb.length != 16) {
                    if (ivb.length > 16) ivb = ArraysKt.copyOfRange(ivb, ivb.length - 16, ivb.length);
                    else {
                        byte[] full = new byte[16];
                        System.arraycopy(ivb, 0, full, 16 - ivb.length, ivb.length);
                        ivb = full;
                    }
                }
                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                // In CTR mode decryption equals encryption, since the keystream is XORed in. With
                // NoPadding the output has the input's length.
                cipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(key, "AES"), new IvParameterSpec(ivb));
                return cipher.doFinal(data);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        private Companion() {}

        public final String getApkPath() {
            return Pak.apkPath;
        }

        public final void setApkPath(String value) {
            Intrinsics.checkNotNullParameter(value, "<set-?>");
            Pak.apkPath = value;
        }

        public final byte[] sha256(byte[] b) {
            try {
                Intrinsics.checkNotNullParameter(b, "b");
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(b);
                Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                return digest;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        public Companion(DefaultConstructorMarker d) {
            this();
        }
    }

    private final HashMap<String, Entry> files;
    private final byte[] key;
    private final long base;
    public static final Companion Companion = new Companion(null);
    /**
     * apkPath starts empty, so the constructor only finds the APK after setApkPath has been
     * called.
     */
    private static String apkPath = "";

    private final RandomAccessFile file;
    private final long body;

    public final HashMap<String, Entry> getFiles() {
        return this.files;
    }

    /**
     * end is exclusive, and both bounds are plaintext positions within the entry. Start 20 and end
     * 50 round down to 16, so the method reads 34 bytes from off + 16, decrypts from block 1,
     * drops the first 4 bytes and returns 30.
     */
    public final byte[] read(Entry e, long start, long end) {
        try {
            Intrinsics.checkNotNullParameter(e, "e");

            long bs = (start / 16) * 16;
            byte[] mid = new byte[(int) (end - bs)];
            // Calls can arrive from several request threads at once and share one file pointer, so
            // the seek and the read must happen together under the lock.
            synchronized (this.file) {
                this.file.seek(this.base + this.body + e.getOff() + bs);
                this.file.readFully(mid);
            }
            byte[] out = Companion.ctr(this.key, e.getIv(), bs / 16, mid);
            if (start != bs) out = ArraysKt.copyOfRange(out, (int) (start - bs), out.length);
            return out;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Closes the pak's file, if it was opened. */
    public final void close() {
        try {
            if (this.file != null) this.file.close();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable propagate unchanged. The RuntimeException
        // return type only lets callers write throw, so the compiler sees the path end.
        throw (T) thrown;
    }
}
