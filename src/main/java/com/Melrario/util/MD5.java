/*
 * Computes MD5 digests as lowercase 32-character hex strings, either of a string's bytes or of a
 * file's contents streamed through a DigestInputStream. Neither method throws its checked
 * exceptions: they are printed and swallowed, so the string version returns an empty string when
 * MD5 is unavailable and the file version returns null for a null file or any failure.
 */
package com.Melrario.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {
    public static String md5(String inString) {
        String hashString = "";
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same text can hash differently
            // on devices with other defaults; a null argument throws NullPointerException here.
            digest.update(inString.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                int b = messageDigest[i];
                // Masking turns a negative byte such as -1 into 255, so toHexString gives "ff"
                // rather than "ffffffff"; after this b is 0..255, so the abs below changes
                // nothing.
                b &= 0xff;
                // toHexString(10) gives "a", so the prepended "0" makes "0a" and keeps every byte
                // at two characters.
                if (Math.abs(b) < 0x10) hexString.append("0");
                hexString.append(Integer.toHexString(b));
            }
            hashString = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashString;
    }

    public static String md5(File file) {
        // Stays null when file is null or any exception below is caught.
        String hashString = null;
        if (file != null) {
            InputStream inStream = null;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                inStream = new DigestInputStream(new FileInputStream(file), md);
                byte[] buff = new byte[4096];
                while (inStream.read(buff) != -1) ;
                byte[] messageDigest = md.digest();
                StringBuffer hexString = new StringBuffer();
                // bytes are written with zero padding
                for (int i = 0; i < messageDigest.length; i++) {
                    int b = messageDigest[i] & 0xff;
                    if (b < 0x10) hexString.append("0");
                    hexString.append(Integer.toHexString(b));
                }
                hashString = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                // no MD5 provider
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // If the FileInputStream constructor threw, inStream is still null and closing is
                // skipped.
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return hashString;
    }
}
