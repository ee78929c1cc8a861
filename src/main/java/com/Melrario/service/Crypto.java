package com.Melrario.service;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.Melrario.util.Operation;
import com.Melrario.util.Result;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deciphers what the content server enciphers: AES-128 in CBC mode with PKCS#5 padding, the
 * 16-byte IV written first and the cipher text after it. The AES key is the first 16 bytes of the
 * SHA-256 of the secret's UTF-8 bytes; the secret is the 16-character device id for the packet
 * key sent in Set-Cookie, and the packet key for a packet's media files.
 */
public class Crypto {

    public static final String TAG = Crypto.class.getSimpleName();

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int BLOCK_SIZE = 16;

    /**
     * Deciphers the packet key sent by the content server.
     * @param deviceId the 16-character device id the key was enciphered for
     * @param data the IV followed by the cipher text (the cookie value, base64-decoded)
     * @return the packet key bytes, or an empty array when data can't be deciphered
     */
    public static byte[] decode(String deviceId, byte[] data) {

        if (data.length < BLOCK_SIZE) {
            Log.e(TAG, "Packet key is too short to decipher");
            return new byte[0];
        }

        try {
            Cipher cipher = createCipher(deviceId, data);
            return cipher.doFinal(data, BLOCK_SIZE, data.length - BLOCK_SIZE);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Can't decipher packet key: " + e);
            return new byte[0];
        }
    }

    /**
     * Deciphers a packet's media file into outFile, reporting the state to operation as
     * {@link BrowserDataService#transferFile} does. The operation is checked for cancellation at
     * every read; on cancel or failure the partial output file is deleted.
     * @return true if the file has been deciphered and written completely, false otherwise
     */
    public boolean decode(Context context, String key, File outFile, ParcelFileDescriptor fdIn, Operation operation) {

        operation.setResult(Result.IN_PROGRESS);

        FileInputStream in = null;
        FileOutputStream out = null;
        boolean success = false;

        try {
            if (TextUtils.isEmpty(key)) {
                throw new GeneralSecurityException("no packet key");
            }

            in = new FileInputStream(fdIn.getFileDescriptor());

            byte[] iv = new byte[BLOCK_SIZE];
            new DataInputStream(in).readFully(iv);

            Cipher cipher = createCipher(key, iv);
            out = new FileOutputStream(outFile);

            byte[] buffer = new byte[8192];

            int read;
            while ((read = in.read(buffer)) != -1) {

                if (operation.isCancelled()) {
                    Log.d(TAG, String.format("Can't decode resource file to \"%s\" - operation has been cancelled", outFile.getAbsolutePath()));
                    break;
                }

                byte[] plain = cipher.update(buffer, 0, read);
                if (plain != null) {
                    out.write(plain);
                }
            }

            if (read == -1) {
                out.write(cipher.doFinal());
                out.flush();
                out.getFD().sync();
                success = true;
            }
        } catch (IOException e) {
            Log.d(TAG, String.format("Can't decode resource file to \"%s\" cause of %s", outFile.getAbsolutePath(), e.getMessage()));
        } catch (GeneralSecurityException e) {
            Log.d(TAG, String.format("Can't decode resource file to \"%s\" cause of %s", outFile.getAbsolutePath(), e.getMessage()));
        }

        try {
            if (out != null) out.close();
            if (in != null) in.close();
        } catch (IOException e) {
            success = false;
        }

        if (!success) {
            outFile.delete();
        }

        operation.setResult(success ? Result.SUCCESSFUL : Result.FAILED);
        operation.setCompleted();

        return success;
    }

    /**
     * The AES key is the first 16 bytes of SHA-256 over the secret's UTF-8 bytes; the IV is the
     * first 16 bytes of iv.
     */
    private static Cipher createCipher(String secret, byte[] iv) throws GeneralSecurityException {

        byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(Charset.forName("UTF-8")));

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, 0, BLOCK_SIZE, "AES"),
                new IvParameterSpec(iv, 0, BLOCK_SIZE));
        return cipher;
    }
}
