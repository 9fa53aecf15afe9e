/*
 * Keeps a small string store in a hidden file on external storage, with keys and values
 * AES-encrypted and Base64-encoded under a key hashed from the constructor's passphrase. The
 * constructor builds the ciphers and loads the file into an in-memory map. Each put or remove
 * rewrites the whole file, and getString, getLong and getInt reload it first. Purchased watch
 * faces live in one encrypted value whose entries are joined by underscores. File reads and writes
 * need the external-storage write permission; without it the map lives only in memory.
 */
package com.peltera.watchface.rewards.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.peltera.watchface.rewards.data.PremiumWatchFace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PelteraData {
    private final String TAG = "PelteraData";

    private File folderPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                                       "WatchFaceRewards/.Data/");
    private File pelteraDataFile;

    // Constants
    private static final String CHARSET = "UTF-8";
    /**
     * Keys use ECB with no IV, so the same plain key always encrypts to the same text, which
     * lookups through toKey rely on. Values use CBC with the IV from getIv.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /**
     * SHA-256 turns a passphrase of any length into a 32-byte AES key.
     */
    private static final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";

    private final Cipher writer;
    private final Cipher reader;
    private final Cipher keyWriter;
    private final boolean encryptKeys = true;

    private Map<String, String> pelteraMap;
    private String fileName;
    private Context context;

    /**
     * Constructor - null values are not permitted
     */
    public PelteraData(Context context, String fileName, String secretKey)
            throws PelteraDataException 
    {

        // The context must be set before initalizeData, which checks the storage permission
        // through it.
        try {
            this.writer    = Cipher.getInstance(TRANSFORMATION);
            this.reader    = Cipher.getInstance(TRANSFORMATION);
            this.keyWriter = Cipher.getInstance(KEY_TRANSFORMATION);
            this.context = context;
            initCiphers(secretKey);
            initalizeData(fileName);
        } catch (GeneralSecurityException e) {
            throw new PelteraDataException(e);
        } catch (UnsupportedEncodingException e) {
            throw new PelteraDataException(e);
        }
    }

    private void initalizeData(String fileName) {
        this.fileName = fileName;
        // The map is created before the permission check, so it is non-null even when no file is
        // read and pelteraDataFile stays null.
        pelteraMap = new HashMap<String, String>();
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (!folderPath.exists()) {
                folderPath.mkdirs();
            }
            // The leading dot hides the file, and the name is built so that "prefs" becomes
            // ".prefs.den" inside the data folder.
            pelteraDataFile = new File(folderPath, "."+fileName+".den");
            getDataFile();
        }
    }

    private void getDataFile(){
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && pelteraDataFile.exists()) {
            try {
                BufferedReader bufferedReader =
                        new BufferedReader(new FileReader (pelteraDataFile));
                String line;
                String[] fileData;

                while ((line = bufferedReader.readLine()) != null) {
                    // Standard Base64 uses no underscore or hyphen, so "_-_" cannot occur inside
                    // an encoded key or value. A line without the separator throws, which ends
                    // loading there, while entries already read stay in the map.
                    fileData = line.split("_-_");
                    pelteraMap.put(fileData[0], fileData[1]);
                }
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void writeDataFile(){
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                // FileWriter truncates the file, so each write replaces the whole contents with
                // the current map.
                FileWriter f = new FileWriter(pelteraDataFile);
                for (Map.Entry<String, String> entry : pelteraMap.entrySet()) {
                    f.append(entry.getKey() + "_-_" + entry.getValue() + "\n");
                }
                f.flush();
                f.close();
            } catch(IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateData(){
        // The map is emptied before reloading. Without the permission it stays empty, so get calls
        // then find nothing, even for values put earlier in memory.
        pelteraMap = new HashMap<String, String>();
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (!folderPath.exists()) {
                folderPath.mkdirs();
            }
            pelteraDataFile = new File(folderPath, "."+fileName+".den");
            getDataFile();
        }
    }

    /**
     * Initialize Cipher implementations
     *
     * @param secretKey
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    protected void initCiphers(String secretKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        IvParameterSpec ivParamSpec = getIv();
        SecretKeySpec secretKeySpec = getSecretKey(secretKey);

        writer.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParamSpec);
        reader.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParamSpec);
        keyWriter.init(Cipher.ENCRYPT_MODE, secretKeySpec);
    }

    /**
     * Needs to be exactly the same length as the block size, without consideration of overlap size
     *
     * @return
     */
    protected IvParameterSpec getIv() {
        // AES blocks are 16 bytes, so the first 16 bytes of the fixed string become the IV.
        // Because it is the same on every run, a new instance can decrypt values written by an
        // earlier one.
        byte[] iv = new byte[writer.getBlockSize()];
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0,
                         iv, 0, writer.getBlockSize());
        return new IvParameterSpec(iv);
    }

    /**
     * Hash the secret key to allow using non-standard-length keys
     *
     * @param key
     * @return SecretSpecKey, using AES
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    protected SecretKeySpec getSecretKey(String key) throws
            UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] keyBytes = createKeyBytes(key);
        return new SecretKeySpec(keyBytes, TRANSFORMATION);
    }

    /**
     * Hash algorithm to allow arbitrary size key
     *
     * @param key
     * @return keyBytes
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    protected byte[] createKeyBytes(String key) throws UnsupportedEncodingException,
                                                       NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
        md.reset();
        // The passphrase is hashed as UTF-8, so the same passphrase yields the same key across
        // runs and the file stays readable.
        byte[] keyBytes = md.digest(key.getBytes(CHARSET));
        return keyBytes;
    }

    /**
     * Writes through to disk at once; without the storage permission the value stays only in
     * memory.
     */
    public void putString(String key, String value) throws PelteraDataException {
        String encryptedValue = encrypt(value, writer);
        pelteraMap.put(toKey(key), encryptedValue);
        writeDataFile();
    }

    /**
     * Checks only the in-memory map and does not reload the file first.
     */
    public boolean containsKey(String key) {
        return pelteraMap.containsKey(toKey(key));
    }

    public void removeValue(String key) {
        pelteraMap.remove(toKey(key));
        writeDataFile();
    }

    public String getString(String key) throws PelteraDataException {
        updateData();
        if (pelteraMap.containsKey(toKey(key))) 
            return decrypt(pelteraMap.get(toKey(key)));
        return null;
    }

    /**
     * Returns 0 when the key is missing, and also when decryption or parsing fails, since every
     * exception is caught; a stored "abc" gives 0.
     */
    public Long getLong(String key) throws PelteraDataException {
        updateData();
        try {
            if (pelteraMap.containsKey(toKey(key))) {
                return Long.parseLong(decrypt(pelteraMap.get(toKey(key))));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0l;
    }
    
    /**
     * Same as getLong, but falls back to defaultValue on a missing key or any failure.
     */
    public int getInt(String key, int defaultValue) throws PelteraDataException {
        updateData();
        try {
            if (pelteraMap.containsKey(toKey(key)))
                return Integer.parseInt(decrypt(pelteraMap.get(toKey(key))));
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public void putPremiumFace(PremiumWatchFace premiumFace){
        if (pelteraMap != null) {
            String value = "";
            if (pelteraMap.get(toKey("PremiumWatchFaces")) != null) {
                value = decrypt(pelteraMap.get(toKey("PremiumWatchFaces")));
            }
            // A substring test on the whole stored text, so a face is skipped when its package
            // name already appears anywhere in it. The first entry is stored alone and later ones
            // follow an underscore, e.g. "A" then "A_B".
            if (!value.contains(premiumFace.getPackageName())) {
                value = (value.equals("")) ? 
                    premiumFace.toString() : value + "_" +premiumFace.toString();

                String encryptedValue = encrypt(value, writer);
                pelteraMap.put(toKey("PremiumWatchFaces"), encryptedValue);
                writeDataFile();
            }
        }
    }

    public void removePremiumWatchFace(String key) {
        if (pelteraMap != null && pelteraMap.containsKey(toKey("PremiumWatchFaces"))) {
            String value = decrypt(pelteraMap.get(toKey("PremiumWatchFaces")));

            if (value.contains(key)) {
                // Kept entries are re-joined with an underscore after each, so removing B from
                // "A_B" leaves "A_", and removing the last face stores an empty string.
                String[] entries = value.split("_");
                StringBuilder sb = new StringBuilder();
                for (String s : entries) {
                    if (!s.contains(key)) {
                        sb.append(s+"_");
                    }
                }
                pelteraMap.put(toKey("PremiumWatchFaces"), encrypt(sb.toString(), writer));
                writeDataFile();
            }
        }
    }

    /**
     * A substring test on the decrypted list that does not reload the file; a missing list gives
     * false.
     */
    public boolean containsPremiumWatchFace(String key) {
        return pelteraMap != null && pelteraMap.get(toKey("PremiumWatchFaces")) != null && 
            decrypt(pelteraMap.get(toKey("PremiumWatchFaces"))).contains(key);
    }

    public synchronized Map<String, PremiumWatchFace> getPremiumFaces(){
        Map<String, PremiumWatchFace> premiumFaceMap = new HashMap<String, PremiumWatchFace>();
        if(pelteraMap != null && pelteraMap.containsKey(toKey("PremiumWatchFaces"))){
            String value = decrypt(pelteraMap.get(toKey("PremiumWatchFaces")));
            String[] facesArray = value.split("_");
            for (String face: facesArray){
                String[] faceArray = face.split(",");
                // Empty entries can appear between separators after a removal
                if(faceArray.length > 2 && verifyPremiumWatchFace(faceArray)) {
                    // An entry also needs a second field that passes verifyPremiumWatchFace. The
                    // package name keys the result, so a repeated package keeps its last entry. A
                    // non-numeric third field throws NumberFormatException out of this method.
                    premiumFaceMap.put(faceArray[0], new PremiumWatchFace(faceArray[0], faceArray[1], Long.parseLong(faceArray[2])));
                }
            }
        }

        return premiumFaceMap;
    }

    private synchronized boolean verifyPremiumWatchFace (String[] premiumWatchFaceArray) {
        // Accepts a second field of "GPA", any one character, then digit groups of 4, 4, 4 and 5,
        // as in "GPA.1234-5678-9012-34567". Otherwise only a literal "null" paired with one of
        // four fixed package-name fragments passes.
        if (premiumWatchFaceArray[1].matches("GPA.\\d\\d\\d\\d-\\d\\d\\d\\d-\\d\\d\\d\\d-\\d\\d\\d\\d\\d")) {
            return true;
        } else {
            if (premiumWatchFaceArray[0].contains("com.peltera.watchface.watchr") &&
                    premiumWatchFaceArray[1].equals("null")) {
                return true;
            }
            if (premiumWatchFaceArray[0].contains("com.peltera.watchface.blackglass") &&
                    premiumWatchFaceArray[1].equals("null")) {
                return true;
            }
            if (premiumWatchFaceArray[0].contains("com.peltera.watchface.metalgears") &&
                    premiumWatchFaceArray[1].equals("null")) {
                return true;
            }
            if (premiumWatchFaceArray[0].contains("com.peltera.watchface.opengears") &&
                    premiumWatchFaceArray[1].equals("null")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties only the in-memory map and leaves the file alone. The next get call reloads the old
     * entries, but a put or remove made first rewrites the file from the emptied map.
     */
    public void clear() {
        pelteraMap.clear();
    }

    /**
     * Deletes the file but keeps the map, so the next put or remove recreates the file with
     * everything still in memory.
     */
    public void delete(){
        pelteraDataFile.delete();
        pelteraDataFile = new File(folderPath, "."+fileName+".den");
    }

    private String toKey(String key) {
        if (encryptKeys)
            return encrypt(key, keyWriter);
        else
            return key;
    }

    protected String encrypt(String plainText, Cipher cipher) 
            throws PelteraDataException {
        byte[] encryptedText;
        try {
            encryptedText = convert(cipher, plainText.getBytes(CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new PelteraDataException(e);
        }
        // NO_WRAP keeps the output on one line, which the line-per-entry file format needs.
        return Base64.encodeToString(encryptedText, Base64.NO_WRAP);
    }

    /**
     * Always uses the CBC reader, so only values are ever decrypted; stored keys are compared in
     * encrypted form.
     */
    protected String decrypt(String encrypedText) {
        try {
            byte[] encryptedBytes = Base64.decode(encrypedText, Base64.NO_WRAP);
            byte[] decryptedBytes = convert(reader, encryptedBytes);
            return new String(decryptedBytes, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new PelteraDataException(e);
        }
    }

    /**
     * Wraps any cipher failure in the unchecked PelteraDataException, which callers that catch
     * Exception, such as getLong and getInt, swallow.
     */
    private static byte[] convert(Cipher cipher, byte[] bytes)
            throws PelteraDataException {
        try {
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new PelteraDataException(e);
        }
    }

    public static class PelteraDataException extends RuntimeException {
        public PelteraDataException(Throwable throwable) {
            super(throwable);
        }
    }

}
