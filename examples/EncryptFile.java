// Encrypts a file with the built-in key, so that DecryptFiles.jar has an input to decrypt.
public class EncryptFile {
    public static void main(String[] args) {
        Encryption encryption = new Encryption();
        encryption.read_key();
        System.out.println(encryption.encrypt(args[0], args[1]) ? "Encrypted " + args[0] + " to " + args[1] : "Could not encrypt " + args[0]);
    }
}
