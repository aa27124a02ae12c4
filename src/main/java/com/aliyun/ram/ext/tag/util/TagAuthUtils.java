/*
 * Provides helpers for tag-based authorization over ARNs. checkTagAuthArn decides whether a
 * resolved ARN names one concrete resource whose owner is numeric or the token placeholder.
 * TokenAccountUidArnResolveService wraps another ArnResolveService: it substitutes the
 * ${token-account-uid} placeholder with the account uid decoded from an STS token, delegates
 * resolution, and then re-keys the results by the caller's original strings. arnParsePlaceholders
 * performs that case-insensitive substitution.
 */
package com.aliyun.ram.ext.tag.util;

import com.aliyun.ram.DecodedStsToken;
import com.aliyun.ram.MalformedStsTokenException;
import com.aliyun.ram.RamException;
import com.aliyun.ram.StsTokenVerifier;
import com.aliyun.ram.arn.exception.ArnResolveException;
import com.aliyun.ram.arn.model.ArnResult;
import com.aliyun.ram.ext.tag.service.ArnResolveService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagAuthUtils {

	private static final Logger logger = LoggerFactory.getLogger(TagAuthUtils.class);

	public static final String TAG_CLIENT_AVAILABILITY_ID = "TagClient";

	public static final String TOKEN_ACCOUNT_UID_LABEL = "${token-account-uid}";

	/**
	 * Returns false on null or on any empty field. For example, owner 123456 passes, and owner
	 * ${TOKEN-ACCOUNT-UID} passes because the label is compared ignoring case. Owner -1, owner *,
	 * key * or type * fail.
	 */
	public static boolean checkTagAuthArn(ArnResult arnResult) {
		if (arnResult == null) {
			return false;
		}
		return !StringUtils.isEmpty(arnResult.getResourceKey())
				&& !StringUtils.isEmpty(arnResult.getResourceType())
				&& !StringUtils.isEmpty(arnResult.getResourceOwnerId())
				&& !StringUtils.isEmpty(arnResult.getServiceName())
				// 泛型资源不支持鉴权
				&& !"*".equals(arnResult.getResourceKey())
				// resourceType不能为某产品的所有类型
				&& !"*".equals(arnResult.getResourceType())
				// 此处需要考虑ownerId 为${token-account-uid} 的情况
				&& (NumberUtils.isDigits(arnResult.getResourceOwnerId())
				|| StringUtils.equalsIgnoreCase(TOKEN_ACCOUNT_UID_LABEL, arnResult.getResourceOwnerId()));
	}

	public static class TokenAccountUidArnResolveService implements ArnResolveService {

		private final ArnResolveService arnResolveService;

		private final String accessKeyId;
		private final String securityToken;
		private final StsTokenVerifier stsTokenVerifier;
		/**
		 * The uid is cached after the first successful decode, or it can be preset through
		 * setAccountUid. While it is non-blank, this instance never decodes the token again.
		 */
		private String accountUid = null;

		public TokenAccountUidArnResolveService(ArnResolveService arnResolveService, String accessKeyId,
				String securityToken, StsTokenVerifier stsTokenVerifier) {
			this.arnResolveService = arnResolveService;
			this.accessKeyId = accessKeyId;
			this.securityToken = securityToken;
			this.stsTokenVerifier = stsTokenVerifier;
		}

		/**
		 * The delegated list keeps the input order. Strings without the placeholder pass through
		 * unchanged and get no entry in the reverse map.
		 */
		public Map<String, ArnResult> resolveArn(List<String> arnStrLst) throws ArnResolveException {
			List<String> arnStrCleanPlaceHolderLst = new ArrayList<String>(arnStrLst.size());
			Map<String /* arnStrCleared */, String /* arnStr-origin */> arnStrCleanPlaceHolderMap = new HashMap<String, String>(
					arnStrLst.size());

			for (String arnStr : arnStrLst) {
				if (!StringUtils.containsIgnoreCase(arnStr, TOKEN_ACCOUNT_UID_LABEL)) {
					arnStrCleanPlaceHolderLst.add(arnStr);
					continue;
				}

				// accessKeyId 和 securityToken 两者有一为空，则不获取
				if (StringUtils.isBlank(accountUid) && StringUtils.isNotEmpty(accessKeyId)
						&& StringUtils.isNotEmpty(securityToken)) {
					DecodedStsToken decodedStsToken = null;
					try {
						// The token is decoded only when a placeholder ARN is met and no uid is
						// cached yet, so a list without placeholders never touches the verifier.
						decodedStsToken = decodedStsToken(accessKeyId, securityToken);
					} catch (RamException e) {
						// A decode failure aborts the whole batch before anything is delegated,
						// and the cached uid stays blank, so a later call tries again.
						throw new ArnResolveException(e.getMessage(), e);
					}
					accountUid = String.valueOf(decodedStsToken.getAccountUid());
				}

				// If the uid is still blank because the key or token is empty, the string comes
				// back unchanged and the delegate receives the raw placeholder.
				String arnStrCleanPlaceHolder = TagAuthUtils.arnParsePlaceholders(arnStr, accountUid);
				arnStrCleanPlaceHolderLst.add(arnStrCleanPlaceHolder);
				// Two inputs that differ only in the letter case of the placeholder clean to the
				// same string. The map then keeps the later original, so the result is keyed by
				// that one.
				arnStrCleanPlaceHolderMap.put(arnStrCleanPlaceHolder, arnStr);
			}

			Map<String, ArnResult> arnResultMap = arnResolveService.resolveArn(arnStrCleanPlaceHolderLst);

			/**
			 * <pre>
			 * ArnResolveService 返回的 map，key 会再次转化成 ARN 输入 <br/>
			 * 但是当 ARN 被调整过格式，会导致 key 与 arnStr 不一致 <br/>
			 * 存在 arnStrCleanPlaceHolderMap 中的 key 和 value 是 arnStr 的转化值和原始值 <br/>
			 * 因此将 arnResultMap 返回中的 key 还原成 arnStr 原始值
			 * </pre>
			 */
			Map<String, ArnResult> originArnResultMap = new HashMap<String, ArnResult>(arnResultMap.size());
			for (Map.Entry<String, ArnResult> arnResultEntry : arnResultMap.entrySet()) {
				String key = arnResultEntry.getKey();
				ArnResult value = arnResultEntry.getValue();
				if (arnStrCleanPlaceHolderMap.containsKey(key)) {
					originArnResultMap.put(arnStrCleanPlaceHolderMap.get(key), value);
				} else {
					// A key returned by the delegate that did not come from substitution is kept
					// as it is.
					originArnResultMap.put(key, value);
				}
			}

			return originArnResultMap;
		}

		/**
		 * A malformed token is rethrown as a RamException carrying its message and the malformed
		 * exception's cause. Any other RamException is logged and rethrown unchanged.
		 */
		private DecodedStsToken decodedStsToken(String accessKeyId, String securityToken) throws RamException {
			try {
				return stsTokenVerifier.decodeStsToken(accessKeyId, securityToken);

			} catch (MalformedStsTokenException e) {
				logger.error("RamLite tag auth decodedStsToken,MalformedStsTokenException error:{}", e.getMessage(), e);
				throw new RamException(e.getMessage(), e.getCause());

			} catch (RamException e) {
				logger.error("RamLite tag auth decodedStsToken error:{}", e.getMessage(), e);
				throw e;
			}
		}

		public void setAccountUid(String accountUid) {
			this.accountUid = accountUid;
		}

		public ArnResolveService getArnResolveService() {
			return arnResolveService;
		}

		public String getAccessKeyId() {
			return accessKeyId;
		}

		public String getSecurityToken() {
			return securityToken;
		}

		public StsTokenVerifier getStsTokenVerifier() {
			return stsTokenVerifier;
		}

		public String getAccountUid() {
			return accountUid;
		}

	}

	/**
	 * Returns arnStr unchanged when accountUid is blank or the label is absent. For example,
	 * x:${Token-Account-Uid}:y with uid 123 becomes x:123:y.
	 */
	public static String arnParsePlaceholders(String arnStr, String accountUid) {
		if (StringUtils.isBlank(accountUid)) {
			return arnStr;
		}

		// Pattern.quote makes the $, { and } of the label literal. quoteReplacement stops a $ or \
		// in the uid from being read as a group reference.
		if (StringUtils.containsIgnoreCase(arnStr, TOKEN_ACCOUNT_UID_LABEL)) {
			// The placeholder is replaced in any letter case, as it is detected.
			return arnStr.replaceAll("(?i)" + Pattern.quote(TOKEN_ACCOUNT_UID_LABEL), Matcher.quoteReplacement(accountUid));
		}

		return arnStr;
	}

}
