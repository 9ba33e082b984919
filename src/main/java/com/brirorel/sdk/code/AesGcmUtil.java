/*
 * Encrypts and decrypts byte arrays with AES in GCM mode, using a key derived from the app key
 * held by SpinEnvironment. It also offers two helpers, hex encoding and flattening of multi-valued
 * parameter maps. encrypt produces ciphertext followed by a 20-byte trailer that mixes a random
 * 16-byte IV with a 4-byte random seed. decrypt reads the last 16 bytes of its input as the IV and
 * treats everything before them as ciphertext with its 128-bit tag. Both call deriveKey on every
 * call, so the key always follows the current app key.
 */
package com.brirorel.sdk.code;

import android.os.Build;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesGcmUtil {

    // XOR mask for the key derivation; its length (32 bytes) is the AES key length
    private static final byte[] mask = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    protected static byte[] encrypt(byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // The seed is a non-negative int from a non-cryptographic generator; it only fills trailer
        // bytes and plays no part in the cipher.
        int seed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seed = ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
        } else {
            seed = new Random().nextInt(Integer.MAX_VALUE);
        }
        byte[] seedArr = ByteBuffer.allocate(4).putInt(seed).array();

        // A fresh 16-byte IV from SecureRandom on every call, since GCM must not reuse an IV under
        // the same key.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        SecretKey aesKey = deriveKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

        AlgorithmParameterSpec gcmParamSpec;
        // Before Lollipop the IV is passed as a plain IvParameterSpec; from Lollipop on a
        // GCMParameterSpec sets the tag length to 128 bits.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            gcmParamSpec = new IvParameterSpec(iv, 0, iv.length);
        } else {
            gcmParamSpec = new GCMParameterSpec(128, iv, 0, iv.length);
        }

        cipher.init(Cipher.ENCRYPT_MODE, aesKey, gcmParamSpec);
        // The result is the ciphertext with the 16-byte authentication tag appended, e.g. 10 input
        // bytes give 26 bytes.
        byte[] encData = cipher.doFinal(data);

        // Room for ciphertext plus 16 IV bytes plus 4 seed bytes, so the trailer is exactly 20
        // bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(encData.length + iv.length + seedArr.length);
        byteBuffer.put(encData);

        // the IV is appended in 4-byte chunks, each followed by one byte of the seed
        for (int i = 0; i < seedArr.length; i++) {
            // Round i copies IV bytes 4i to 4i+3 and then seed byte i, so the trailer reads
            // iv[0..3], s0, iv[4..7], s1 and so on; four rounds cover the whole IV.
            byteBuffer.put(iv, i * 4, 4);
            byteBuffer.put(seedArr[i]);
        }
        return byteBuffer.array();
    }

    public static byte[] decrypt(byte[] encryptedBytesWithIv)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // The last 16 bytes are taken as the IV and the rest as ciphertext plus tag; input shorter
        // than 16 bytes gives a negative length and the wrap call throws.
        int encryptedBytesLen = encryptedBytesWithIv.length - 16;
        byte[] iv = new byte[16];
        ByteBuffer.wrap(encryptedBytesWithIv, encryptedBytesLen, iv.length).get(iv);
        SecretKey aesKey = deriveKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

        AlgorithmParameterSpec gcmParamSpec;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            gcmParamSpec = new IvParameterSpec(iv, 0, iv.length);
        } else {
            gcmParamSpec = new GCMParameterSpec(128, iv, 0, iv.length);
        }

        cipher.init(Cipher.DECRYPT_MODE, aesKey, gcmParamSpec);
        // doFinal verifies the GCM tag and throws a BadPaddingException subtype when the data, IV
        // or key do not match.
        return cipher.doFinal(encryptedBytesWithIv, 0, encryptedBytesLen);
    }

    /**
     * Each byte is masked to 0..255 and zero-padded to two lowercase hex digits, e.g. 0x0A gives
     * "0a"; null or empty input gives an empty string.
     */
    public static String bytesToHex(byte[] hash) {
        if (null == hash || hash.length <= 0) {
            return "";
        }
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Returns null, not an empty map, for null or empty input. Entries with empty keys or null
     * lists are dropped, and values are joined with '#', so ["a","b"] becomes "a#b" and an empty
     * list becomes "".
     */
    public static Map flattenParams(Map<String, List<String>> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            if (!TextUtils.isEmpty(key) && values != null) {
                int size = values.size();
                StringBuilder sb = new StringBuilder();
                if (size == 1) {
                    sb.append(values.get(0));
                } else {
                    for (int i = 0; i < size; i++) {
                        sb.append(values.get(i));
                        if (i != size - 1) {
                            sb.append("#");
                        }
                    }
                }
                map.put(key, sb.toString());
            }
        }
        return map;
    }

    private static SecretKey deriveKey() {
        // getBytes returns a new array, so XORing it in place leaves the stored app key unchanged.
        final byte[] appTokenBytes = SpinEnvironment.Singleton.appKey.getBytes(SpinEnvironment.utf8Charset);
        // Only the overlapping prefix is XORed; app key bytes beyond the mask length are cut off
        // when the key is built.
        for (int i = 0, maskLen = mask.length, appTokenBytesLen = appTokenBytes.length; i < Math.min(maskLen, appTokenBytesLen); i++) {
            appTokenBytes[i] = (byte) (appTokenBytes[i] ^ mask[i]);
        }

        final byte[] keyData;

        final int maskLen = mask.length;
        final int appTokenBytesLen = appTokenBytes.length;
        // A short app key is padded with the remaining mask bytes, e.g. a 20-byte key takes mask
        // bytes 20 to 31.
        if (appTokenBytesLen < maskLen) {
            keyData = new byte[maskLen];
            System.arraycopy(appTokenBytes, 0, keyData, 0, appTokenBytes.length);
            System.arraycopy(mask, appTokenBytes.length, keyData, appTokenBytes.length, mask.length - appTokenBytes.length);
        } else {
            keyData = appTokenBytes;
        }

        // Only the first mask.length bytes are used, so the key length is always 32 bytes.
        return new SecretKeySpec(keyData, 0, mask.length, "AES");
    }
}
