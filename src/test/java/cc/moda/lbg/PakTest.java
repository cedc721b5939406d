/*
 * Tests of Pak, plus helpers that MainActivityTest also uses. install writes the pak as a stored
 * asset in a temporary zip and adds that zip to the application's assets. It then copies the zip
 * and points ApplicationInfo.sourceDir at the copy. open passes that path to Pak.Companion before
 * constructing a Pak. descriptors counts the open file descriptors on a path, so tests can check
 * that the APK is closed.
 */
package cc.moda.lbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PakTest {
    /** Puts pak in place of the shipped one: a zip holding assets/游戏.pak stored, as assets, and its copy as the APK. */
    static void install(byte[] pak) throws Exception {
        File zip = File.createTempFile("pak", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            ZipEntry entry = new ZipEntry("assets/游戏.pak");
            CRC32 crc = new CRC32();
            crc.update(pak);
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // throws.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(pak.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(pak);
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getAssets().addAssetPath(zip.getPath());
        File apk = File.createTempFile("apk", ".zip");
        apk.deleteOnExit();
        // The copy, not the asset zip, becomes sourceDir, so the descriptors counted on sourceDir
        // are only those opened on the APK path.
        Files.copy(zip.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        app.getApplicationInfo().sourceDir = apk.getPath();
    }

    static void install(Packer.File... files) throws Exception {
        install(Packer.pack(BuildConfig.SEED, List.of(files)));
    }

    private static Pak open() {
        Application app = RuntimeEnvironment.getApplication();
        // The APK path must be set before the Pak is constructed.
        Pak.Companion.setApkPath(app.getApplicationInfo().sourceDir);
        return new Pak(app.getAssets(), BuildConfig.SEED);
    }

    /** How many descriptors this process holds open on path (Linux lists them in /proc/self/fd). */
    static long descriptors(String path) throws Exception {
        // Descriptor links hold resolved paths, and the temp folder may sit behind a symlink, so
        // the path is resolved first.
        String file = Path.of(path).toRealPath().toString();
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> file.equals(link(fd))).count();
        }
    }

    private static String link(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (Exception gone) {
            return null;
        }
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + 3);
        return b;
    }

    @Test
    public void refusesAnotherMagic() throws Exception {
        byte[] pak = Packer.pack(BuildConfig.SEED, List.of(new Packer.File("a.txt", "text/plain", bytes(4))));
        // Byte 7 is the last character of the magic, turning it into "MODAPAK2". Opening must
        // throw and leave no descriptor on the APK.
        pak[7] = '2';
        install(pak);
        assertThrows(IllegalArgumentException.class, PakTest::open);
        assertEquals(0, descriptors(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir));
    }

    @Test
    public void aRepeatedPathReplacesTheEarlierOne() throws Exception {
        // Both entries share a path, so the second one must replace the first.
        install(new Packer.File("a.txt", "text/plain", "first".getBytes(UTF_8)),
                new Packer.File("a.txt", "text/plain", "second".getBytes(UTF_8)));
        Pak pak = open();
        assertEquals(1, pak.getFiles().size());
        Pak.Entry e = pak.getFiles().get("a.txt");
        assertEquals("second", new String(pak.read(e, 0, e.getLen()), UTF_8));
    }

    @Test
    public void readsAnyRangeOfAnEntry() throws Exception {
        byte[] data = bytes(100);
        // z.txt comes first, so a.bin starts at offset 33 in the data section. read takes an
        // exclusive end: 21 to 70 is 49 bytes.
        install(new Packer.File("z.txt", "text/plain", bytes(33)), new Packer.File("a.bin", "application/octet-stream", data));
        Pak pak = open();
        Pak.Entry e = pak.getFiles().get("a.bin");
        assertArrayEquals(Arrays.copyOfRange(data, 21, 70), pak.read(e, 21, 70));
        assertArrayEquals(data, pak.read(e, 0, 100));
    }
}
