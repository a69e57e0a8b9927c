/*
 * Wraps a file's stream in a cipher stream only when its document class encodes, and otherwise
 * returns the stream as it is. The Cipher is built from the class's algorithm and its Base64 key.
 * generateKey makes keys in the same Base64 form that cipher decodes, so a generated key can be
 * stored as the class's cipher key.
 */
package com.valdador.pwfl.workflow.cipher;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

/** The files of an encoding document class lie on disk encrypted with the class's key (its cipher algorithm and key length). */
public class CipherManager {

    public static InputStream decryptFile(InputStream in, WfFile file) throws GeneralSecurityException {
        DocumentClass dc = file.getDocumentClass();
        return dc.isEncoding() ? new CipherInputStream(in, cipher(dc, Cipher.DECRYPT_MODE)) : in;
    }

    public static OutputStream encryptFile(OutputStream out, WfFile file) throws GeneralSecurityException {
        DocumentClass dc = file.getDocumentClass();
        return dc.isEncoding() ? new CipherOutputStream(out, cipher(dc, Cipher.ENCRYPT_MODE)) : out;
    }

    /** A new key for the class, Base64. */
    public static String generateKey(DocumentClass dc) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(dc.getCipherAlgorithm());
        // The key length in bits, as KeyGenerator.init takes it; unboxing throws
        // NullPointerException when it is unset.
        generator.init(dc.getKeyLength().intValue());
        return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
    }

    private static Cipher cipher(DocumentClass dc, int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(dc.getCipherAlgorithm());
        // The stored key is decoded on every call; a key that is not valid Base64 makes decode
        // throw IllegalArgumentException.
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(dc.getCipherKey()), dc.getCipherAlgorithm()));
        return cipher;
    }
}
