/*
 * Keeps string preferences encrypted under an AES-256-GCM key held in the Android keystore, and
 * manages EC P-256 signing keys with attestation. putString encrypts each value with a fresh IV
 * and the preference key as associated data, and stores base64 of the IV followed by the
 * ciphertext and tag. getString reverses that layout and returns the default on any failure. Every
 * static method opens the AndroidKeyStore itself, so the methods share no in-memory state, and the
 * signing helpers need generateEcKeyPair to have created the alias first. Key generation tries
 * StrongBox and retries without it if that attempt throws.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

public final class KeystoreHelper {
    private static final String KEY_ALIAS = "oizi_vault";
    /**
     * The cipher appends a tag of this many bits (16 bytes) to each ciphertext.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * getString reads this many leading bytes as the IV, matching the 12-byte IV the keystore's
     * GCM cipher generates.
     */
    private static final int GCM_IV_BYTES = 12;
    /**
     * Backing file named "v" in private mode; entries written through putString hold base64
     * ciphertext, not plain text.
     */
    public final SharedPreferences prefs;

    public KeystoreHelper(Context appCtx) {
        this.prefs = appCtx.getSharedPreferences("v", Context.MODE_PRIVATE);
    }

    /**
     * Creates the vault key once, and later calls find the alias and return the stored key, so all
     * stored values share one key.
     */
    public static SecretKey getOrCreateAesKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }

        KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        // The key works only while the device is unlocked, so with the device locked getString
        // returns its default and putString throws.
        spec.setUnlockedDeviceRequired(true);

        // StrongBox 먼저 시도, 실패 시 일반 TEE 폴백
        try {
            spec.setIsStrongBoxBacked(true);
            keyGen.init(spec.build());
            return keyGen.generateKey();
        } catch (Exception e) {
            spec.setIsStrongBoxBacked(false);
            keyGen.init(spec.build());
            return keyGen.generateKey();
        }
    }

    public void putString(String key, String value) {
        SharedPreferences prefs = this.prefs;
        try {
            // A null value deletes the entry, so a later getString returns the caller's default.
            if (value == null) {
                prefs.edit().remove(key).apply();
                return;
            }
            var c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, getOrCreateAesKey());
            // Binding the preference key as associated data makes a ciphertext copied under
            // another key fail tag verification when it is read.
            c.updateAAD(key.getBytes("UTF-8"));
            // The cipher picks a random IV during init, and it must be stored to decrypt later.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(value.getBytes("UTF-8"));
            // Layout is the 12-byte IV, then the ciphertext with its 16-byte tag, so a 5-byte
            // UTF-8 value becomes 33 bytes before base64.
            byte[] combined = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(ct,  0, combined, iv.length, ct.length);
            prefs.edit().putString(key, Base64.encodeToString(combined, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // The cause is dropped, so callers see only a generic failure message.
            throw new RuntimeException("저장 실패");
        }
    }

    public String getString(String key, String defVal) {
        try {
            String stored = prefs.getString(key, null);
            // A missing entry returns defVal before any keystore access.
            if (stored == null) return defVal;
            byte[] combined = Base64.decode(stored, Base64.NO_WRAP);
            var c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, getOrCreateAesKey(),
                    new GCMParameterSpec(GCM_TAG_BITS, combined, 0, GCM_IV_BYTES));
            c.updateAAD(key.getBytes("UTF-8"));
            // Decrypts only the bytes after the IV; a wrong key, different associated data or
            // altered bytes make doFinal throw, which falls through to the default.
            return new String(c.doFinal(combined, GCM_IV_BYTES, combined.length - GCM_IV_BYTES), "UTF-8");
        } catch (Exception e) {
            return defVal;
        }
    }

    /** ECDSA P-256 키쌍을 AndroidKeyStore에 생성, 챌린지가 있으면 attestation 챌린지로 포함. */
    public static void generateEcKeyPair(String alias, byte[] challenge)
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // An existing key under the alias is deleted first, so each call replaces the key pair and
        // a public key published earlier no longer matches.
        if (ks.containsAlias(alias)) ks.deleteEntry(alias);

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new java.security.spec.ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256);
        spec.setUnlockedDeviceRequired(true);
        // With a challenge, the attestation certificate chain read by getCertificateChain carries
        // it; with null, none is set.
        if (challenge != null) spec.setAttestationChallenge(challenge);
        try {
            spec.setIsStrongBoxBacked(true);
            kpg.initialize(spec.build());
            kpg.generateKeyPair();
        } catch (Exception e) {
            spec.setIsStrongBoxBacked(false);
            kpg.initialize(spec.build());
            kpg.generateKeyPair();
        }
    }

    public static String getPublicKeyBase64(String alias)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Returns the X.509-encoded public key taken from the alias's certificate; an unknown
        // alias gives a null certificate and this line throws.
        return Base64.encodeToString(ks.getCertificate(alias).getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    public static String signData(String alias, byte[] data)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        java.security.Signature sig = java.security.Signature.getInstance("SHA256withECDSA");
        // The result is a DER-encoded ECDSA signature over the SHA-256 digest of data.
        sig.initSign((java.security.PrivateKey) ks.getKey(alias, null));
        sig.update(data);
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
    }

    /** 발급된 인증서 체인을 JSONArray(base64 DER 문자열들)로 반환. */
    public static JSONArray getCertificateChain(String alias)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        JSONArray arr = new JSONArray();
        // Certificates are added in the order the keystore returns them, and an alias without a
        // chain makes this loop throw.
        for (java.security.cert.Certificate cert : ks.getCertificateChain(alias)) {
            arr.put(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
        }
        return arr;
    }

    public static void deleteKey(String alias) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // A missing alias and keystore errors are both ignored without notice.
            if (ks.containsAlias(alias)) ks.deleteEntry(alias);
        } catch (Exception ignored) {}
    }

    /** KeyInfo로 키 보안 수준 반환: StrongBox / TEE / 하드웨어 / 소프트웨어(위험) / 없음 */
    public static String getSecurityLevel(String alias) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // The cast to PrivateKey means an alias holding the AES secret key fails here and
            // reports 없음.
            java.security.PrivateKey key = (java.security.PrivateKey) ks.getKey(alias, null);
            KeyFactory kf = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
            KeyInfo info = kf.getKeySpec(key, KeyInfo.class);
            // Android 12 and later report the exact security level, while older releases only
            // distinguish secure hardware from software.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int level = info.getSecurityLevel();
                if (level == KeyProperties.SECURITY_LEVEL_STRONGBOX) return "StrongBox";
                if (level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT) return "TEE";
                // Any other level, including unknown, counts as software.
                return "소프트웨어(위험)";
            } else {
                return info.isInsideSecureHardware() ? "하드웨어" : "소프트웨어(위험)";
            }
        } catch (Exception e) {
            return "없음";
        }
    }
}
