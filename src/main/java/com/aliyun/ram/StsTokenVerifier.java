/*
 * Verifies and decodes security tokens, which are Base64 text wrapping a protobuf TokenMessage
 * whose version selects one of two layouts. Both paths first check that the embedded temporary
 * access key id matches the caller's. They then verify an MD5-with-RSA signature with a public key
 * looked up by key id, check expiry unless that check is disabled, and map the token detail into a
 * DecodedStsToken. Public keys come from a PubKeyProvider through a Guava LoadingCache shared by
 * all calls. Once an entry is older than the refresh interval, it is reloaded on a single daemon
 * thread while the old key keeps being served.
 */
package com.aliyun.ram;

import com.aliyun.ram.ramslave.RamSlaveClient;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StsTokenVerifier {
  final Logger logger = LoggerFactory.getLogger(StsTokenVerifier.class);
  /**
   * Its bytes seed the RC4 decryptor used for version 2 token details.
   */
  private String RC4_ENCODED_SEED = "EeFMwUycUlzS9G5eJhL1BuUZGjbRUh";
  /**
   * A cached key becomes eligible for background reload this many minutes after it was written.
   */
  private int PUBLIC_KEY_REFRESH_TIME = 15; // minutes
  private int PUBLIC_KEY_CACHE_CAP = 100;
  private RamConnector ramConnector = null;
  /**
   * When true, tokens past their expiry time are still accepted.
   */
  private final boolean inhibitTokenExpirationCheck;

  /**
   * Keyed by the decimal string of a key version, e.g. "3", holding the public key text that the
   * provider returned for it.
   */
  LoadingCache<String, String> publicKeyCache = null;
  ThreadFactory threadFactory = null;
  ExecutorService executorService = null;

  /**
   * @param ramConnector The ramConnector used to fetch public keys.
   */
  public StsTokenVerifier(final RamConnector ramConnector) {
    this(ramConnector, false);
  }

  /**
   * @param ramConnector  The ramConnector used to fetch public keys.
   * @param inhibitTokenExpirationCheck true, to skip the expiration check of
   *                                    Sts token.
   */
  public StsTokenVerifier(final RamConnector ramConnector, final boolean inhibitTokenExpirationCheck) {
    // Adapts the connector to PubKeyProvider so that every constructor ends in the same cache
    // setup.
    this(new PubKeyProvider() {
      @Override
      public String getPubKey(int keyVersion) throws RamException {
        return ramConnector.getPubKey(keyVersion);
      }
    }, inhibitTokenExpirationCheck);
  }
  
  public StsTokenVerifier(final RamSlaveClient ramSlaveClient, final boolean inhibitTokenExpirationCheck) {
    this(new PubKeyProvider() {
      @Override
      public String getPubKey(int keyVersion) throws RamException {
        return ramSlaveClient.getPubKey(keyVersion);
      }
    }, inhibitTokenExpirationCheck);
  }
  
  public StsTokenVerifier(final PubKeyProvider pubKeyProvider, final boolean inhibitTokenExpirationCheck) {
    this.inhibitTokenExpirationCheck = inhibitTokenExpirationCheck;
    // Daemon threads let the JVM exit without the pool being shut down.
    threadFactory = new ThreadFactoryBuilder().setNameFormat("RamCacheRefresher-pool-%d").setDaemon(true).build();
    executorService = Executors.newFixedThreadPool(1, threadFactory);

    publicKeyCache = CacheBuilder.newBuilder()
      .refreshAfterWrite(PUBLIC_KEY_REFRESH_TIME, TimeUnit.MINUTES)
      .initialCapacity(10)
      .maximumSize(PUBLIC_KEY_CACHE_CAP)
      .build(
          new CacheLoader<String, String>() {
            @Override
            public String load(String key) throws RamException {               
              // Turns the string key back into the int version; verifySignature only ever passes
              // String.valueOf of an int, so parsing succeeds.
              return pubKeyProvider.getPubKey(Integer.parseInt(key));
            }

            @Override
            public ListenableFuture<String> reload(final String key, String oldValue) {
              ListenableFutureTask<String> task = ListenableFutureTask.create(new Callable<String>() {   
                @Override
                public String call() throws Exception {
                  return load(key);
                }
              });
              executorService.execute(task);
              return task;
            }

          });

    logger.debug("StsTokenVerifier initialized.\n");
  }

  public DecodedStsToken decodeStsToken(String accessKeyId, String securityToken) 
      throws MalformedStsTokenException, RamException {
    try {
      // Base64 decoding and protobuf parsing come first; any parse failure is reported as
      // MalformedStsTokenException.
      byte[] b64Decoded = Base64.decodeBase64(securityToken.getBytes());
      StsTokenProto.TokenMessage tokenMessage = StsTokenProto.TokenMessage.parseFrom(b64Decoded);
      int tokenVersion = tokenMessage.getVersion();
      if (tokenVersion == 1) {
        return decodeV1(accessKeyId, tokenMessage);
      } else if (tokenVersion == 2) {
        return decodeV2(accessKeyId, tokenMessage);
      } else {
        throw new MalformedStsTokenException("Invalid token version");
      }
    } catch (InvalidProtocolBufferException e) {
      throw new MalformedStsTokenException("Invalid token format");
    }
  }

  private DecodedStsToken decodeV1(String accessKeyId, StsTokenProto.TokenMessage tokenMessage)
      throws MalformedStsTokenException, RamException {

    try {
      logger.debug("decode sts token v1");
      // In version 1 the detail is a nested protobuf stored in the clear, and the signature
      // travels inside it.
      StsTokenProto.TokenDetail tokenDetail = StsTokenProto.TokenDetail.parseFrom(tokenMessage.getTokenDetailString());
      int verifyKeyId = tokenDetail.getVerifyKeyId();
      byte[] signature = tokenDetail.getSignature().toByteArray();
      // check ak
      String akId = tokenDetail.getTempAccessKeyId();
      if (!StringUtils.equals(akId, accessKeyId)) {
        throw new AccessKeyIdNotMatchException("access key id does not matach the token");
      }

      String grantor = tokenDetail.getGrantor();
      String grantee = tokenDetail.getGrantee();
      long expires = tokenDetail.getExpires();

      String algorithmId = tokenDetail.getAlgorithmId();
      ByteString policy = tokenDetail.getPolicyBinary();
      // The signed message is key id, access key id, grantor, grantee, expiry and algorithm as
      // text, followed by the raw policy bytes. For example, key 3, access key "A", grantor "10",
      // grantee "g", expiry 100 and "RsaMD5" give "3A10g100RsaMD5".
      String strToSign = String.valueOf(verifyKeyId) + accessKeyId
          + grantor + grantee + String.valueOf(expires) + algorithmId;
      byte[] msgToSign = ArrayUtils.addAll(strToSign.getBytes(), policy.toByteArray());

      // verify signature
      verifySignature(signature, msgToSign, verifyKeyId, algorithmId);

      // check expires
      if (!inhibitTokenExpirationCheck && System.currentTimeMillis() >=expires) {
        // Expiry is compared with System.currentTimeMillis, so it is in milliseconds since the
        // epoch; here an expiry equal to the current millisecond is rejected.
        throw new ExpiredStsTokenException("Token expired, expired time :" + Long.toString(expires));
      }
      logger.debug("current:{} expires:{}", String.valueOf(System.currentTimeMillis()), String.valueOf(expires));
      return decodeTokenDetail(tokenDetail);
    } catch (InvalidProtocolBufferException e) {
      throw new MalformedStsTokenException("Invalid token format");
    }
  }

  /**
   * Account, grantor and role ids are stored as strings in the token and parsed to long here; a
   * non-numeric value throws an unchecked NumberFormatException.
   */
  private DecodedStsToken decodeTokenDetail(StsTokenProto.TokenDetail tokenDetail) throws InvalidProtocolBufferException {

    DecodedStsToken decodedStsToken = new DecodedStsToken();
    decodedStsToken.setAccountBid(Long.parseLong(tokenDetail.getAccountBid()));
    decodedStsToken.setAccountUid(Long.parseLong(tokenDetail.getAccountUid()));
    decodedStsToken.setGrantorId(Long.parseLong(tokenDetail.getGrantor()));
    decodedStsToken.setGrantee(tokenDetail.getGrantee());
    decodedStsToken.setVertifyKeyId(tokenDetail.getVerifyKeyId());
    decodedStsToken.setExpireDate(tokenDetail.getExpires());
    decodedStsToken.setMfaAuthenticated(tokenDetail.getMultiFactorAuthenticated());
    decodedStsToken.setPlayerUid(tokenDetail.getPlayerUid());
    decodedStsToken.setRoleName(tokenDetail.getRoleName());
    // The policy is decoded from its binary form and kept on the result as JSON text.
    PolicyBinaryProto.PolicyBinary policyBinary = PolicyBinaryProto.PolicyBinary
      .parseFrom(tokenDetail.getPolicyBinary());
    PolicyDocument pd = PolicyDocument.fromBinary(policyBinary);
    decodedStsToken.setPolicy(pd.toJson());

    // The token type decides the principal naming. Role tokens use roleId:grantee and
    // roleName/grantee, so role 7 named admin with grantee s gives "7:s" and "admin/s".
    // Impersonated users reuse the role fields but store the id as a user id. Federated users use
    // accountUid:grantee and the bare grantee.
    if (StringUtils.equals(tokenDetail.getTokenType(), "AssumedRoleUser")) {
      decodedStsToken.setTokenType(DecodedStsToken.TokenType.AssumedRoleUser);
      decodedStsToken.setRoleId(Long.parseLong(tokenDetail.getRoleId()));
      decodedStsToken.setTokenPrincipalId(tokenDetail.getRoleId() + ":" + tokenDetail.getGrantee());
      decodedStsToken.setTokenPrincipalName(tokenDetail.getRoleName() + "/" + tokenDetail.getGrantee());

    } else if (StringUtils.equals(tokenDetail.getTokenType(), "ImpersonatedUser")){
      decodedStsToken.setTokenType(DecodedStsToken.TokenType.ImpersonatedUser);
      decodedStsToken.setUserId(Long.parseLong(tokenDetail.getRoleId()));
      decodedStsToken.setTokenPrincipalId(tokenDetail.getRoleId() + ":" + tokenDetail.getGrantee());
      decodedStsToken.setTokenPrincipalName(tokenDetail.getRoleName() + "/" + tokenDetail.getGrantee());
    } else if (StringUtils.equals(tokenDetail.getTokenType(), "FederatedUser")){
        decodedStsToken.setTokenType(DecodedStsToken.TokenType.FederatedUser);
        decodedStsToken.setTokenPrincipalId(tokenDetail.getAccountUid() + ":" + tokenDetail.getGrantee());
        decodedStsToken.setTokenPrincipalName(tokenDetail.getGrantee());
    } else {
      // Any other type leaves the token type null and sets both principal fields to "Unknown".
      decodedStsToken.setTokenPrincipalId("Unknown");
      decodedStsToken.setTokenPrincipalName("Unknown");
      decodedStsToken.setTokenType(null);
    }

    return decodedStsToken;
  }

  private void verifySignature(byte[] signatureBytes, byte[] messageBytes, int verifyKeyId, String algorithmId)
      throws MalformedStsTokenException, RamException {
    // Only "RsaMD5" is accepted, and it is checked with the JDK's MD5withRSA algorithm.
    if (!StringUtils.equals(algorithmId, "RsaMD5")) {
      throw new MalformedStsTokenException("Invalid signature algorithmId");
    }

    try {
      Signature signature = Signature.getInstance("MD5withRSA");

      KeyFactory kf = KeyFactory.getInstance("RSA");
      // A cache miss calls the provider; a provider failure arrives as ExecutionException and
      // becomes RamException.
      String publicKeyStr = publicKeyCache.get(String.valueOf(verifyKeyId));
      // Stripping the header, footer and newlines leaves the Base64 of an X.509
      // SubjectPublicKeyInfo, which X509EncodedKeySpec expects.
      String rawPublicKeyStr = publicKeyStr.replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "")
        .replace("\n", "");
      EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(rawPublicKeyStr.getBytes()));
      PublicKey publicKey =  kf.generatePublic(publicKeySpec);
      signature.initVerify(publicKey);
      signature.update(messageBytes);
      boolean verifyStatus = signature.verify(signatureBytes);
      // A signature that does not match is reported as a malformed token, not as a service
      // failure.
      if (!verifyStatus) {
        throw new MalformedStsTokenException("Invalid signature message");
      }
    } catch (NoSuchAlgorithmException e) {
      throw new MalformedStsTokenException("Invalid signature algorithmId");
    } catch (InvalidKeySpecException e) {
      throw new RamException("Invalid public key in sts", e);
    } catch (InvalidKeyException e) {
      throw new RamException("Invalid public key in sts", e);
    } catch (SignatureException e) {
      throw new MalformedStsTokenException("signature exception occoured");
    } catch (ExecutionException e) {
      throw new RamException("Failed to load public key from sts", e);
    }
  }

  /**
   * In version 2 the detail bytes are RC4-encrypted and the signature sits on the outer message;
   * it covers the decrypted detail bytes exactly as they are parsed.
   */
  private DecodedStsToken decodeV2(String accessKeyId, StsTokenProto.TokenMessage tokenMessage)
      throws RamException, MalformedStsTokenException {
    byte[] decodedTokenDetailBytes = null;
    logger.debug("decode sts token v2");
    try {
      // Any failure in this step is wrapped as RamException rather than as a malformed token.
      RC4 rc4 = new RC4(RC4_ENCODED_SEED.getBytes());
      decodedTokenDetailBytes = rc4.decrypt(tokenMessage.getTokenDetailString().toByteArray());
    } catch (Exception e) {
      throw new RamException("RC4 decoded failed", e);
    }

    // a v2 token must carry its signature in the message
    if (!tokenMessage.hasSignature()) {
      throw new MalformedStsTokenException("Invalid signature message");
    }

    byte[] signatureBytes = tokenMessage.getSignature().toByteArray();
    try {
      StsTokenProto.TokenDetail tokenDetail = StsTokenProto.TokenDetail.parseFrom(decodedTokenDetailBytes);
      String algorithmId = tokenDetail.getAlgorithmId();
      int verifyKeyId = tokenDetail.getVerifyKeyId();
      String akid = tokenDetail.getTempAccessKeyId();
      if (!StringUtils.equals(akid, accessKeyId)) {
        throw new AccessKeyIdNotMatchException("access key id does not matach the token");
      }

      // verify signature
      verifySignature(signatureBytes, decodedTokenDetailBytes, verifyKeyId, algorithmId);

      // check expires
      if (!inhibitTokenExpirationCheck && System.currentTimeMillis() > tokenDetail.getExpires()) {
        // Here the comparison is strict, so an expiry equal to the current millisecond still
        // passes.
        throw new ExpiredStsTokenException("Token expired, expired time :" + Long.toString(tokenDetail.getExpires()));
      }

      return decodeTokenDetail(tokenDetail);

    } catch (InvalidProtocolBufferException e) {
      throw new MalformedStsTokenException("Invalid token message");
    }
  }

  /**
   * This interface for providing the public key.
   */
  interface PubKeyProvider {
    /**
     * Receives the key version taken from the token and returns that key's text; PEM header and
     * footer lines are allowed.
     */
    String getPubKey(int keyVersion) throws RamException;
  }
}
