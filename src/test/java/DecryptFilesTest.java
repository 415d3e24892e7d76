/*
 * Tests drive Main and Encryption end to end, using files in a per-test temporary folder and
 * capturing standard output to check what is printed. Cipher input is built with the JDK Cipher
 * and the key that read_key loads, so decryption is checked against an independent encryptor.
 * Key-generating calls write k64encode.raw to the working directory; an after-hook deletes it.
 * Other tests cover encrypt round trips, key generation, hex output and the file helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecryptFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void removeKeyFile() {
        // The key file lands in the working directory, not the temporary folder, so it is removed
        // after each test to keep one test's key file out of the next.
        new File("k64encode.raw").delete();
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    /**
     * System.out is pointed at a buffer only while run executes. The finally block restores it
     * even if run throws, so later output still reaches the console. The buffer is read back in
     * the default charset.
     */
    private static String printed(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private static Encryption withBuiltInKey() {
        Encryption encryption = new Encryption();
        // Loads the built-in key, as EncryptFile does before encrypting.
        encryption.read_key();
        return encryption;
    }

    // Cipher text made by the JDK alone with the built-in key, as the program's input.
    private static String cipherText(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, withBuiltInKey().skeySpec);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
    }

    @Test
    public void mainDecryptsFileWithBuiltInKey() throws Exception {
        // 300 bytes cover every byte value and span several AES blocks. The cast wraps, so i = 200
        // stores -56.
        byte[] plain = new byte[300];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) i;
        Files.write(new File(path("in.txt")).toPath(), cipherText(plain).getBytes(StandardCharsets.US_ASCII));

        String out = printed(() -> Main.main(new String[] {path("in.txt"), path("out.bin")}));

        assertArrayEquals(plain, Files.readAllBytes(new File(path("out.bin")).toPath()));
        assertTrue(out.contains("Input file : ") && out.contains("Output file : ") && out.contains("Process Complete."));
    }

    @Test
    public void mainPrintsUsageForOtherThanTwoArguments() {
        String out = printed(() -> Main.main(new String[] {path("in.txt")}));

        assertTrue(out.startsWith("=== Decrypt files ===\nUsage:\njava -jar DecryptFiles.jar"));
        assertFalse(out.contains("Process Complete."));
    }

    @Test
    public void mainLogsBadInputAndEndsNormally() throws Exception {
        Files.write(new File(path("plain.txt")).toPath(), "not cipher text".getBytes(StandardCharsets.US_ASCII));

        // A missing input and plain text that is not cipher text must each log a line containing
        // "Encryption", still end with "Process Complete.", and create no output file.
        String missing = printed(() -> Main.main(new String[] {path("missing.txt"), path("out1")}));
        String notCipher = printed(() -> Main.main(new String[] {path("plain.txt"), path("out2")}));

        assertTrue(missing.contains("Encryption") && missing.endsWith("Process Complete.\n"));
        assertTrue(notCipher.contains("Encryption") && notCipher.endsWith("Process Complete.\n"));
        assertFalse(new File(path("out1")).exists() || new File(path("out2")).exists());
    }

    @Test
    public void encryptWritesBase64ThatMainTurnsBack() throws Exception {
        Encryption encryption = withBuiltInKey();
        encryption.writeToFile("secret data".getBytes(StandardCharsets.UTF_8), path("plain.txt"));

        assertTrue(encryption.encrypt(path("plain.txt"), path("cipher.txt")));
        // The cipher file must be one run of standard-alphabet Base64 with optional trailing
        // padding.
        assertTrue(encryption.getStringFromFile(path("cipher.txt")).matches("[A-Za-z0-9+/]+=*"));
        printed(() -> Main.main(new String[] {path("cipher.txt"), path("back.txt")}));
        assertEquals("secret data", encryption.getStringFromFile(path("back.txt")));

        // A missing input gives false and leaves no output file behind.
        assertFalse(encryption.encrypt(path("missing.txt"), path("none.txt")));
        assertFalse(new File(path("none.txt")).exists());
    }

    @Test
    public void decryptStringGivesPlainTextOrNullWithErrorLogged() throws Exception {
        Encryption encryption = withBuiltInKey();

        // The accented character checks that decrypt turns the plain bytes back into a string as
        // UTF-8.
        assertEquals("h\u00e9llo", encryption.decrypt(cipherText("h\u00e9llo".getBytes(StandardCharsets.UTF_8))));
        // A one-slot array lets the lambda store the result; "unset" separates a null return from
        // no assignment at all.
        String[] result = {"unset"};
        String log = printed(() -> result[0] = encryption.decrypt("bm90IGNpcGhlcg=="));
        assertNull(result[0]);
        assertTrue(log.startsWith("Encryption"));
    }

    @Test
    public void generateKeyPutsNewKeyInUseAndWritesItsBase64() throws Exception {
        Encryption encryption = new Encryption();
        encryption.generate_key();
        byte[] key = Base64.getDecoder().decode(encryption.getStringFromFile("k64encode.raw"));
        encryption.writeToFile("abc".getBytes(StandardCharsets.UTF_8), path("plain.txt"));

        // 16 bytes is a 128-bit AES key.
        assertEquals(16, key.length);
        assertArrayEquals(key, encryption.skeySpec.getEncoded());
        assertTrue(encryption.encrypt(path("plain.txt"), path("cipher.txt")));
        String cipher = encryption.getStringFromFile(path("cipher.txt"));
        // Differing from the built-in key's cipher text shows the generated key replaced it in
        // skeySpec.
        assertNotEquals(cipherText("abc".getBytes(StandardCharsets.UTF_8)), cipher);
        assertEquals("abc", encryption.decrypt(cipher));
    }

    @Test
    public void generateKeyByGivenArrayWritesBuiltInKey() throws Exception {
        Encryption encryption = withBuiltInKey();

        // A fresh instance is used, so the written key comes from generate_key_by_given_array
        // itself rather than from an earlier read_key.
        String written = new Encryption().generate_key_by_given_array();

        assertEquals(written, encryption.getStringFromFile("k64encode.raw"));
        assertArrayEquals(encryption.skeySpec.getEncoded(), Base64.getDecoder().decode(written));
    }

    @Test
    public void asHexGivesTwoLowercaseDigitsAByte() {
        // Each byte gives two lowercase digits even when it is negative as a Java byte: 15 gives
        // "0f" and (byte) 0xff, which is -1, gives "ff".
        assertEquals("000f10abff", new Encryption().asHex(new byte[] {0, 15, 16, (byte) 0xab, (byte) 0xff}));
    }

    @Test
    public void fileHelpersReadBackAndRefuseFilesOverTheLimit() throws Exception {
        Encryption encryption = new Encryption();
        byte[] text = "h\u00e9llo".getBytes(StandardCharsets.UTF_8);
        encryption.writeToFile(text, path("text.txt"));

        assertArrayEquals(text, encryption.getBytesFromFile(path("text.txt")));
        assertEquals("h\u00e9llo", encryption.getStringFromFile(path("text.txt")));

        try (RandomAccessFile big = new RandomAccessFile(path("big.bin"), "rw")) {
            // 12582913 is 12 * 1048576 + 1, one byte past 12 MiB. setLength makes the file that
            // size without writing its bytes.
            big.setLength(12582913L);
        }
        try {
            encryption.getBytesFromFile(path("big.bin"));
            fail("a file over the limit was read");
        } catch (IOException e) {
            // The exception message must name the file that was refused.
            assertTrue(e.getMessage().contains("big.bin"));
        }
    }
}
