/*
 * STAND-IN for the phone's hardware keystore: a JCA provider named "AndroidKeyStore", which
 * Robolectric doesn't have. Keys live in memory, made in software (KeyInfo says so), each under the
 * alias of its KeyGenParameterSpec; an EC key gets a self-signed certificate as its one-link chain.
 * The launcher and the tests install it.
 */
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Entries live only in memory for the process, so keys are gone after a restart, where the
     * phone's keystore keeps them.
     */
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    record Entry(Key key, Certificate[] chain, KeyGenParameterSpec spec) {}

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the phone's keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyFactory.EC", InfoFactory.class.getName());
    }

    /** Registers the provider (again, when an earlier class loader registered its own copy). */
    public static void install() {
        Provider current = Security.getProvider("AndroidKeyStore");
        if (current != null && current.getClass() == AndroidKeyStoreProvider.class) return;
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** This keystore has no StrongBox, as on most phones: asking for one fails at generation. */
    static KeyGenParameterSpec checked(KeyGenParameterSpec spec) {
        if (spec == null) throw new IllegalStateException("not initialised");
        // StrongBox is always refused here; a phone that has one generates the key in it.
        if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("no StrongBox here");
        return spec;
    }

    static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec needed");
        return (KeyGenParameterSpec) params;
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            KeyGenParameterSpec s = checked(spec);
            byte[] bytes = new byte[(s.getKeySize() > 0 ? s.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(bytes);
            // The key is a plain SecretKeySpec whose getEncoded returns its bytes; AES keys from
            // the phone's keystore return null there.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(s.getKeystoreAlias(), new Entry(key, null, s));
            return key;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override
        public KeyPair generateKeyPair() {
            KeyGenParameterSpec s = checked(spec);
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
                kpg.initialize(s.getAlgorithmParameterSpec());
                KeyPair pair = kpg.generateKeyPair();
                X500Name name = new X500Name("CN=" + s.getKeystoreAlias());
                Date now = new Date();
                // Any attestation challenge in the spec is ignored and the chain is one
                // self-signed certificate; the phone's keystore, asked for attestation, returns a
                // longer chain up to an attestation root.
                Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                        BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 3650L * 86_400_000L), name, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
                ENTRIES.put(s.getKeystoreAlias(), new Entry(pair.getPrivate(), new Certificate[]{cert}, s));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { Entry e = ENTRIES.get(alias); return e == null ? null : e.key(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Entry e = ENTRIES.get(alias); return e == null || e.chain() == null ? null : e.chain().clone(); }
        @Override public Certificate engineGetCertificate(String alias) { Certificate[] chain = engineGetCertificateChain(alias); return chain == null ? null : chain[0]; }
        /**
         * Always null here; the phone's keystore gives the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Key and certificate import throw here, though the phone's keystore accepts imported keys
         * and certificates.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** Gives KeyInfo for a key of this keystore: always software, which is the truth here. */
    public static final class InfoFactory extends KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) {
            if (!KeyInfo.class.isAssignableFrom(keySpec)) throw new UnsupportedOperationException(keySpec.getName());
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                if (e.getValue().key() != key) continue;
                KeyGenParameterSpec s = e.getValue().spec();
                // Key size is always given as 256 and most other fields are fixed, whatever the
                // key; the phone's keystore reports the key's real size and settings.
                return (T) new KeyInfo(e.getKey(), false, KeyProperties.ORIGIN_GENERATED, 256, null, null, null,
                        s.getPurposes(), new String[0], new String[0], s.getDigests(), new String[0], false, 0, 0, false,
                        false, false, false, false, s.isUnlockedDeviceRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE, -1);
            }
            throw new IllegalArgumentException("not a key of this keystore");
        }

        @Override protected PublicKey engineGeneratePublic(KeySpec keySpec) { throw new UnsupportedOperationException(); }
        @Override protected java.security.PrivateKey engineGeneratePrivate(KeySpec keySpec) { throw new UnsupportedOperationException(); }
        @Override protected Key engineTranslateKey(Key key) { throw new UnsupportedOperationException(); }
    }
}
