/*
 * Encrypts and decrypts whole files or single strings with AES, and stores the ciphertext as
 * Base64 text. A key must first be placed in skeySpec, either by read_key from the fixed raw bytes
 * or by generate_key, which makes a random key and also saves it as Base64 to k64encode.raw. Each
 * encrypt or decrypt call then re-initialises the one shared cipher in the mode it needs. File
 * contents are read fully into memory by getBytesFromFile, so each operation is a single doFinal
 * call. Most failures are caught and printed with the class name as prefix rather than thrown.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Encryption { 
    /**
     * Key used by every encrypt and decrypt call; it is null until read_key or generate_key runs.
     */
    SecretKeySpec skeySpec;
    private static final String TAG = Encryption.class.getSimpleName();
    // 16-byte AES key (placeholder value)
    private static final byte[] raw = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Created once in the constructor with the provider's default mode and padding for AES; it
     * stays null if that lookup fails.
     */
    Cipher cipher;
    /**
     * Key size in bits passed to the key generator.
     */
    static int KEY_DIGIT = 128;
     
    public Encryption() {
        try {
            this.cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            log_error(e);
        } catch (NoSuchPaddingException e) {
            log_error(e);
        }
    }   
 
    public void writeToFile(byte[] data, String fileName) throws IOException {
        // try-with-resources closes the stream even when write throws; an existing file is
        // overwritten.
        try (OutputStream out = new FileOutputStream(fileName)) {
            out.write(data);
        }
    }
     
    public byte[] getBytesFromFile(String fileName) throws IOException {
        File file = new File(fileName);     
        InputStream is = new FileInputStream(file);
     
        long length = file.length();
        // Files longer than this limit are rejected before the array is allocated, which also
        // keeps the cast to int below in range.
        if (length > 12582912L) {
            is.close();
            throw new IOException("File length is over " + Integer.MAX_VALUE + " for "+file.getName());
        }
         
        byte[] bytes = new byte[(int)length];
         
        int offset = 0;
        int numRead = 0;
        try {
            // read may return fewer bytes than asked for, so loop until the array is full or the
            // stream ends; a 10-byte file could arrive as 6 bytes and then 4.
            while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }
        } catch (IOException e) {
            is.close();
            throw e;
        }
         
        // The file ended before length() bytes were read, so the tail of the array is unfilled.
        if (offset < bytes.length) {
            is.close();
            throw new IOException("Could not completely read file "+file.getName());
        }
        is.close();
        return bytes;       
    }
     
    private void log_error(Throwable e) {
        System.out.println(TAG+e.getMessage());
    }   
    
    public void generate_key() {
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(KEY_DIGIT);
            SecretKey skey = kgen.generateKey();
            byte[] keyBytes = skey.getEncoded();
             
            try {
                // Save the key as Base64 text; a write failure is only logged, and the key is
                // still used below.
                writeToFile(Base64.encodeBase64(keyBytes), "k64encode.raw");
            } catch (IOException e) {
                 log_error(e);
            }       
             
            skeySpec = new SecretKeySpec(keyBytes, "AES");
                 
        } catch (NoSuchAlgorithmException e) {
            log_error(e);
        }   
    }   
     
    public String generate_key_by_given_array() {
        // Writes the Base64 form of raw to k64encode.raw and reads it back as text; returns the
        // empty string if either step fails.
        byte[] arrKey = Base64.encodeBase64(raw);
         
        String strKey = "";
        try {
            writeToFile(arrKey, "k64encode.raw");
            strKey = getStringFromFile("k64encode.raw");
        } catch (IOException e) {
            log_error(e);
        }
         
        return strKey;
    }   
      
    public void read_key() {      
        skeySpec = new SecretKeySpec(raw, "AES");
    }   
 
    public String getStringFromFile(String fileName) throws IOException {
        byte[] bytes = getBytesFromFile(fileName);
        // Decoded as UTF-8, so the Base64 files written by encrypt come back as the ASCII text
        // they contain.
        return new String(bytes, "UTF-8");
    }
     
    public void decrypt(String inputFile, String outputFile) {  
        try {
            // Re-init in decrypt mode because the shared cipher may last have been used for
            // encryption.
            this.cipher.init(Cipher.DECRYPT_MODE, skeySpec);
             
            try {
                try {
                    // The input file holds Base64 text as written by encrypt, and the whole
                    // decoded result goes through one doFinal.
                    byte[] encryptedDataByte = Base64.decodeBase64(getStringFromFile(inputFile));
                     
                    byte[] originalDataByte = cipher.doFinal(encryptedDataByte);
                     
                    writeToFile(originalDataByte, outputFile);
                } catch (IOException e) {
                    log_error(e);
                }
                 
            } catch (IllegalBlockSizeException e) {
                log_error(e);
            } catch (BadPaddingException e) {
                log_error(e);
            }
        } catch (InvalidKeyException e) {
            log_error(e);
        }
         
    }   

    public String decrypt(String encryptedStr) {
        // Stays null when any step fails, so callers must check the result for null.
        String decoded = null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            try {
                byte[] encryptedDataByte = Base64.decodeBase64(encryptedStr);

                byte[] originalDataByte = cipher.doFinal(encryptedDataByte);

                decoded = new String(originalDataByte, "UTF-8");
            } catch (IllegalBlockSizeException e) {
                log_error(e);
            } catch (BadPaddingException e) {
                log_error(e);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (InvalidKeyException e) {
            log_error(e);
        }
        return decoded;
    }
     
    public boolean encrypt(String inputFile, String outputFile){
        File file = new File(inputFile);
        // A missing input file returns false without touching the cipher.
        if(file.exists()) {
            try {
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                try {
                    byte[] originalDataByte = getBytesFromFile(inputFile);
                    byte[] encrypted = cipher.doFinal(originalDataByte);
                    
                    writeToFile(Base64.encodeBase64(encrypted), outputFile);
                    // The only path that returns true; every caught failure falls through to false
                    // below.
                    return true;
                } catch (IllegalBlockSizeException e) {
                    log_error(e);
                } catch (BadPaddingException e) {
                     log_error(e);
                } catch (IOException e) {
                     log_error(e);
                }
            } catch (InvalidKeyException e) {
                 log_error(e);
            }  
        } else
            return false;
        return false;
    } 
    
    /**
     * Turns each byte into two lowercase hex digits: byte 10 gives 0a, and byte -1, masked to 255,
     * gives ff.
     */
    public String asHex (byte buf[]) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;
        for (i = 0; i < buf.length; i++) {
            // Pad with a leading zero because toString drops it for values below 16.
            if ((buf[i] & 0xff) < 0x10)
                strbuf.append("0");

            strbuf.append(Long.toString(buf[i] & 0xff, 16));
        }
        return strbuf.toString();
    }
}
