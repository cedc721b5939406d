/*
 * Builds a pak. The key is the SHA-256 of the seed plus a fixed suffix. Each file is CTR-encrypted
 * with its own random IV at counter 0 and appended to a data section, and an index is written as
 * JSON. The index is encrypted with an IV derived from the seed. The layout is an 8-byte ASCII
 * magic, a little-endian int holding the index length, the index, then the data. main walks a
 * folder, packs it with BuildConfig.SEED and writes the result.
 */
package cc.moda.lbg;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a MODAPAK1 pak, the format that Pak reads, from a folder of files:
 * {@code Packer <folder> <pak>}. CTR encrypts as it decrypts, so Pak's own ctr does the work.
 */
public final class Packer {
    /**
     * path is relative and uses '/'; mime is stored exactly as given.
     */
    public record File(String path, String mime, byte[] bytes) {}

    private Packer() {}

    public static byte[] pack(String seed, List<File> files) throws Exception {
        byte[] key = Pak.Companion.sha256((seed + "moda-pak-v1").getBytes(StandardCharsets.UTF_8));
        SecureRandom random = new SecureRandom();
        JSONArray index = new JSONArray();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (File f : files) {
            // A fresh random IV per file means two packs of the same files differ byte for byte.
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            // The offset is taken before the write, so it equals the bytes already written. CTR
            // keeps lengths, so files of 33 and 100 bytes get offsets 0 and 33.
            index.put(new JSONObject().put("路径", f.path()).put("偏移", data.size()).put("长", f.bytes().length)
                    .put("iv", Base64.getEncoder().encodeToString(iv)).put("mime", f.mime()));
            data.writeBytes(Pak.Companion.ctr(key, iv, 0L, f.bytes()));
        }
        // The index IV is the first 16 bytes of a hash of the seed, so it is fixed per seed and
        // the header stores no IV.
        byte[] iv0 = Arrays.copyOf(Pak.Companion.sha256((seed + "moda-pak-index-iv").getBytes(StandardCharsets.UTF_8)), 16);
        byte[] plain = new JSONObject().put("文件", index).toString().getBytes(StandardCharsets.UTF_8);
        byte[] indexBytes = Pak.Companion.ctr(key, iv0, 0L, plain);
        // 12 is the 8-byte magic plus the 4-byte length. File offsets count from the start of the
        // data section, which begins at 12 plus the index length.
        return ByteBuffer.allocate(12 + indexBytes.length + data.size()).order(ByteOrder.LITTLE_ENDIAN)
                .put("MODAPAK1".getBytes(StandardCharsets.US_ASCII)).putInt(indexBytes.length)
                .put(indexBytes).put(data.toByteArray()).array();
    }

    /** The MIME type that the file's name gives. */
    public static String mime(String name) {
        String mime = URLConnection.guessContentTypeFromName(name);
        // guessContentTypeFromName gives null for names it does not know.
        return mime != null ? mime : "application/octet-stream";
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        List<File> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            // Sorted, so the file order is the same on every run. Backslashes are replaced so
            // Windows separators become '/'.
            for (Path p : walk.filter(Files::isRegularFile).sorted().toList()) {
                String name = dir.relativize(p).toString().replace('\\', '/');
                files.add(new File(name, mime(name), Files.readAllBytes(p)));
            }
        }
        Files.write(Path.of(args[1]), pack(BuildConfig.SEED, files));
    }
}
