/*
 * Resolves app-specific external storage folders for temporary files, temporary videos and doctor
 * files, creating each one on demand. It also encrypts strings with an embedded RSA public key and
 * returns Base64 text. The three path methods share one pattern: build a File under a
 * getExternalFilesDir root, try to create it, then return its absolute path, or null if nothing
 * exists there.
 */
package example.com.flutter_doctor.storage;

import android.content.Context;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

import java.io.File;

public class StoragePaths {
    public static String getTempFilePath(Context ctx) {
        String sdPath = null;
        File doctor = ctx.getExternalFilesDir("doctor");
        File tempFiles = new File(doctor.getPath(), "/tempFile");
        // mkdirs does no harm when the folder already exists. The path is returned only if
        // something exists there afterwards; otherwise the method returns null.
        if (!tempFiles.isFile()) {
            tempFiles.mkdirs();
        }
        if (tempFiles.exists()) {
            sdPath = tempFiles.getAbsolutePath();
        }
        return sdPath;
    }

    public static String getTempVideoPath(Context ctx) {
        String sdPath = null;
        File doctor = ctx.getExternalFilesDir("doctor");
        File tempFiles = new File(doctor.getPath(), "/tempVideo");
        if (!tempFiles.isFile()) {
            tempFiles.mkdirs();
        }
        if (tempFiles.exists()) {
            sdPath = tempFiles.getAbsolutePath();
        }
        return sdPath;
    }

    public static String getDoctorFilePath(Context ctx) {
        String sdPath = null;
        File doctor = ctx.getExternalFilesDir("doctor_file");
        // An empty child resolves to the root itself, so this returns the doctor_file folder
        // directly.
        File tempFiles = new File(doctor.getPath(), "");
        if (!tempFiles.isFile()) {
            tempFiles.mkdirs();
        }
        if (tempFiles.exists()) {
            sdPath = tempFiles.getAbsolutePath();
        }
        return sdPath;
    }

    // Encrypts the data with the embedded RSA public key and encodes the result
    public static String rsaPublicKeyCipher(String data) {
        RSA rsa = new RSA(
                null,
                "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBANL378k3RiZHWx5AfJqdH9xRNBmD9wGD2iRe41HdTNF8RUhNnHit5NpMNtGL0NPTSSpPjjI1kJfVorRvaQerUgkCAwEAAQ=="
        );
        // The text becomes bytes in the platform default charset before encryption. The Base64
        // result is also printed to standard output.
        String enc = Base64.encode(rsa.encrypt(data.getBytes(), KeyType.PublicKey));
        System.out.println(enc);
        return enc;
    }
}
