package com.valdador.pwfl.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.enhydra.shark.Shark;
import org.springframework.stereotype.Component;

/**
 * Access keys of ids (e.g. a process id): the SHA-256 hash (hex) of the engine setting ShaKey.Secret and the id. No
 * key is correct while the setting is missing or empty.
 */
@Component
public class ShaKey {

    public String get(String id) {
        String secret = Shark.getInstance().getProperties().getProperty("ShaKey.Secret", "");
        if (secret.isEmpty()) {
            return null;
        }
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((secret + id).getBytes(StandardCharsets.UTF_8))) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isCorrect(String key, String id) {
        String correct = get(id);
        return correct != null && correct.equals(key);
    }
}
