/*
 * Part of the stub servers (not the library): a stand-in token service that prints a security
 * token in the format StsTokenVerifier reads, signed with the stub's private key.
 *
 *   TokenIssuer <key file> <version 1|2> <access key id> <account uid> <AssumedRoleUser|FederatedUser>
 *               <grantor id: role id or user id> <role name> <session name> <policy JSON> <lifetime seconds>
 */
package stubs;

import com.aliyun.ram.RC4;
import com.aliyun.ram.StsTokenProto.TokenDetail;
import com.aliyun.ram.StsTokenProto.TokenMessage;
import com.aliyun.ram.evaluator.PolicyUtil;
import com.google.protobuf.ByteString;
import org.apache.commons.codec.binary.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;

public class TokenIssuer {
    /**
     * The RC4 key that version 2 tokens are encrypted with (part of the token format).
     */
    private static final byte[] TOKEN_DETAIL_KEY = "EeFMwUycUlzS9G5eJhL1BuUZGjbRUh".getBytes(StandardCharsets.US_ASCII);
    private static final int VERIFY_KEY_ID = 1;

    private final PrivateKey privateKey;

    public TokenIssuer(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 10) {
            System.err.println("usage: TokenIssuer <key file> <1|2> <access key id> <account uid> <token type> "
                    + "<grantor id> <role name> <session name> <policy JSON> <lifetime seconds>");
            System.exit(2);
        }
        TokenIssuer issuer = new TokenIssuer(new StsKeys(new File(args[0])).getPrivateKey());
        System.out.println(issuer.issue(Integer.parseInt(args[1]), args[2], args[3], args[4], args[5], args[6], args[7],
                args[8], System.currentTimeMillis() + Long.parseLong(args[9]) * 1000));
    }

    public String issue(int version, String accessKeyId, String accountUid, String tokenType, String grantorId,
                        String roleName, String sessionName, String policyJson, long expiresMillis) throws Exception {
        TokenDetail.Builder detail = TokenDetail.newBuilder()
                .setVerifyKeyId(VERIFY_KEY_ID)
                .setTempAccessKeyId(accessKeyId)
                .setGrantor(grantorId)
                .setGrantee(sessionName)
                .setExpires(expiresMillis)
                .setAlgorithmId("RsaMD5")
                .setPolicyBinary(ByteString.copyFrom(PolicyUtil.convertPolicyJsonToBinary(policyJson, false)))
                .setAccountBid(accountUid)
                .setAccountUid(accountUid)
                .setMultiFactorAuthenticated(false)
                .setPlayerUid(0)
                .setRoleName(roleName)
                .setTokenType(tokenType)
                .setRoleId("AssumedRoleUser".equals(tokenType) ? grantorId : "");
        TokenMessage.Builder message = TokenMessage.newBuilder().setVersion(version);
        if (version == 1) {
            String signed = "" + VERIFY_KEY_ID + accessKeyId + grantorId + sessionName + expiresMillis + "RsaMD5";
            ByteString toSign = ByteString.copyFrom(signed.getBytes()).concat(detail.getPolicyBinary());
            detail.setSignature(ByteString.copyFrom(sign(toSign.toByteArray())));
            message.setTokenDetailString(detail.build().toByteString());
        } else {
            byte[] plain = detail.build().toByteArray();
            message.setTokenDetailString(ByteString.copyFrom(new RC4(TOKEN_DETAIL_KEY).decrypt(plain)));
            message.setSignature(ByteString.copyFrom(sign(plain)));
        }
        return Base64.encodeBase64String(message.build().toByteArray());
    }

    private byte[] sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }
}
