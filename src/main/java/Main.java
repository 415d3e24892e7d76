/**
 * Command-line entry point that decrypts one Base64 AES file into another, using the fixed key.
 */
public class Main {
    public static void main(String[] args) {
        if(args.length != 2) {
            System.out.println(
                    "=== Decrypt files ===" +
                            "\nUsage:\njava -jar DecryptFiles.jar [path_to_input_file] [path_to_output_file]"
            );
            return;
        }

        String inputFile = args[0];
        String outputFile = args[1];

        System.out.println("Input file : " + inputFile);
        System.out.println("Output file : " + outputFile);

        Encryption encryption = new Encryption();
        // The key must be loaded before decrypt; decryption errors are only logged, so the
        // completion message prints either way.
        encryption.read_key();
        encryption.decrypt(inputFile, outputFile);

        System.out.println("Process Complete.");
    }
}
