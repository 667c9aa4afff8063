/*
 * Connection settings of a receiver: the receiver's URL (kept under its legacy name wsdlLocation)
 * and, for a cloud receiver, the client id (login) and the client secret. The secret is stored in
 * the config file only encrypted (AES-GCM with a key derived in code, a random IV per value,
 * Base64 of IV + cipher text) and is decrypted when the transport needs it.
 */
package project.configXml;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class SaasSettings implements Serializable {

    private static final long serialVersionUID = 2979561468120367740L;

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final char[] KEY_PASSPHRASE = "Broker/receiver-client-secret".toCharArray();
    private static final byte[] KEY_SALT = "SaasSettings.password".getBytes(StandardCharsets.UTF_8);
    private static volatile SecretKeySpec key;

    @XmlAttribute
    private String wsdlLocation;
    @XmlAttribute
    private String login;
    /**
     * The client secret, encrypted.
     */
    @XmlAttribute
    private String password;

    public String getWsdlLocation() {
        return wsdlLocation;
    }

    public void setWsdlLocation(String wsdlLocation) {
        this.wsdlLocation = wsdlLocation;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * Returns the client secret in plain text, or null when none is stored.
     */
    public String getDecryptedPassword() {
        if (password == null || password.isEmpty()) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(password);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("The stored client secret can't be decrypted", e);
        }
    }

    /**
     * Encrypts the plain client secret and stores it; null clears the stored secret.
     */
    public void encryptPasswordAndSet(String plain) {
        if (plain == null) {
            password = null;
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            password = Base64.getEncoder().encodeToString(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("The client secret can't be encrypted", e);
        }
    }

    /**
     * Gives the other settings this one's client secret, still encrypted.
     */
    public void copyPasswordTo(SaasSettings other) {
        other.password = password;
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        if (key == null) {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] encoded = factory.generateSecret(new PBEKeySpec(KEY_PASSPHRASE, KEY_SALT, 65536, 128)).getEncoded();
            key = new SecretKeySpec(encoded, "AES");
        }
        return key;
    }
}
