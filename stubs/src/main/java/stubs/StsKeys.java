/*
 * Part of the stub servers (not the library): the token service's RSA key pair, read from
 * stubs/data/sts-private-key.pem (PKCS#8). GetPubKey serves the public half as PEM; TokenIssuer
 * signs with the private half.
 */
package stubs;

import org.apache.commons.codec.binary.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class StsKeys {
    private final PrivateKey privateKey;
    private final String publicKeyPem;

    public StsKeys(File privateKeyPem) throws Exception {
        String pem = new String(Files.readAllBytes(privateKeyPem.toPath()), StandardCharsets.US_ASCII)
                .replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", "").replaceAll("\\s", "");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(pem)));
        RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;
        byte[] publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(crtKey.getModulus(), crtKey.getPublicExponent())).getEncoded();
        publicKeyPem = "-----BEGIN PUBLIC KEY-----\n" + new String(Base64.encodeBase64Chunked(publicKey), StandardCharsets.US_ASCII)
                .replace("\r\n", "\n") + "-----END PUBLIC KEY-----\n";
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getPublicKeyPem() {
        return publicKeyPem;
    }
}
