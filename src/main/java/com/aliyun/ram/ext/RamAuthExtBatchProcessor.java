/*
 * Runs an ordered list of RamAuthExtProcessor hooks before permission checks and before STS token
 * decoding, and stops at the first processor that fails. Each call* method passes its arguments to
 * every processor in the order the constructor's list gave them. A RamException from a processor
 * is logged to both the SLF4J logger and the SLS logger and rethrown unchanged; any other
 * Throwable is logged the same way and wrapped in a new RamException. The SLS logger is taken from
 * the factory once, at construction, and shutdown() calls the factory's shutdown, so it belongs
 * after the last call.
 */
package com.aliyun.ram.ext;

import com.alibaba.fastjson.JSON;
import com.aliyun.itgov.sdk.common.log.SlsLoggerFactory;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.RamException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RamAuthExtBatchProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RamAuthExtBatchProcessor.class);

    private final SlsLogger slsLogger;

    /**
     * The order of this list is the order processors run in, and a failing processor stops all the
     * ones after it. The getter returns this live list, so changes made through it affect later
     * calls.
     */
    private final List<RamAuthExtProcessor> authExtProcessors = new ArrayList<>();

    /**
     * Not final: the setter can replace the factory, but slsLogger stays bound to the
     * constructor's factory, while shutdown() acts on whichever factory is current.
     */
    private SlsLoggerFactory slsLoggerFactory;


    /**
     * @param extList          扩展类
     * @param slsLoggerFactory slsLoggerFactory
     */
    public RamAuthExtBatchProcessor(final List<RamAuthExtProcessor> extList, SlsLoggerFactory slsLoggerFactory) {
        // Copies the caller's list, so later changes to extList do not reach this processor chain.
        // A null extList throws NullPointerException here.
        this.authExtProcessors.addAll(extList);
        this.slsLoggerFactory = slsLoggerFactory;
        // The constructor dereferences the factory, so a null factory fails here even though
        // shutdown() checks for null.
        this.slsLogger = slsLoggerFactory.getLogger(RamAuthExtBatchProcessor.class);
    }

    /**
     * @param authRequests 鉴权请求
     * @param parentUid    主账号UID
     * @param subUserId    子用户ID
     * @param requestId    请求ID
     * @throws RamException RamException
     */
    public void callPreCheckPermissionForSubUserProcessor(final List<RamAuthRequest> authRequests, final String parentUid,
            final String subUserId, final String requestId) throws RamException {
        // All processors get the same authRequests list, so changes one processor makes are seen
        // by the next, such as the resource-group processor adding conditions.
        for (final RamAuthExtProcessor processor : this.authExtProcessors) {
            try {
                processor.preCheckPermissionForSubUser(authRequests, parentUid, subUserId, requestId);
            } catch (RamException e) {
                // The requests are serialized only on the failure path, so a successful call pays
                // no JSON cost.
                String requestsJson = JSON.toJSONString(authRequests);
                String logStr = MessageFormat.format(
                        "callPreCheckPermissionForSubUserProcessor error,params:{0},{1},{2},errMsg:{3}",
                        requestsJson, parentUid, subUserId, e.getMessage());
                LOGGER.error(logStr, e);
                slsLogger.error(logStr, e);
                // Rethrown as is so the caller sees the processor's own error; the remaining
                // processors are skipped.
                throw e;
            } catch (Throwable t) {
                String requestsJson = JSON.toJSONString(authRequests);
                String logStr = MessageFormat.format(
                        "callPreCheckPermissionForSubUserProcessor error,params:{0},{1},{2},errMsg:{3}",
                        requestsJson, parentUid, subUserId, t.getMessage());
                LOGGER.error(logStr, t);
                slsLogger.error(logStr, t);
                // Throwable also catches Errors and runtime exceptions; the caller only ever sees
                // RamException from this method.
                throw new RamException(t.getMessage(), t);
            }
        }
    }


    /**
     * @param authRequests  鉴权请求
     * @param accessKeyId   AccessKey ID
     * @param securityToken securityToken
     * @param requestId     请求ID
     * @throws RamException ram exception
     */
    public void callPreCheckPermissionForTokenProcessor(final List<RamAuthRequest> authRequests, final String accessKeyId,
            final String securityToken, final String requestId) throws RamException {
        for (final RamAuthExtProcessor processor : this.authExtProcessors) {
            try {
                processor.preCheckPermissionForToken(authRequests, accessKeyId, securityToken, requestId);
            } catch (RamException e) {
                String authReqsJson = JSON.toJSONString(authRequests);
                // Only the requests and accessKeyId go into the message; securityToken and
                // requestId are not logged.
                String logStr = MessageFormat.format(
                        "callPreCheckPermissionForTokenProcessor error,params:{0},{1},errMsg:{2}",
                        authReqsJson, accessKeyId, e.getMessage());
                LOGGER.error(logStr, e);
                slsLogger.error(logStr, e);
                throw e;
            } catch (Throwable t) {
                String authReqsJson = JSON.toJSONString(authRequests);
                String logStr = MessageFormat.format(
                        "callPreCheckPermissionForTokenProcessor error,params:{0},{1},errMsg:{2}",
                        authReqsJson, accessKeyId, t.getMessage());
                LOGGER.error(logStr, t);
                slsLogger.error(logStr, t);
                throw new RamException(t.getMessage(), t);
            }
        }
    }

    /**
     * @param stsAccessKeyId sts AccessKey ID
     * @param securityToken  securityToken
     * @param requestId      请求ID
     * @throws RamException ram exception
     */
    public void callPreDecodedStsTokenForTokenProcessor(final String stsAccessKeyId, final String securityToken,
            final String requestId) throws RamException {
        for (final RamAuthExtProcessor processor : this.authExtProcessors) {
            try {
                processor.preDecodedStsToken(stsAccessKeyId, securityToken, requestId);
            } catch (RamException e) {
                // Only stsAccessKeyId is logged here; the token itself is left out of the message.
                String logStr = MessageFormat.format(
                        "callPreDecodedStsTokenForTokenProcessor error,params:{0},errMsg:{1}",
                        stsAccessKeyId, e.getMessage());
                LOGGER.error(logStr, e);
                slsLogger.error(logStr, e);
                throw e;
            } catch (Throwable t) {
                String logStr = MessageFormat.format(
                        "callPreDecodedStsTokenForTokenProcessor error,params:{0},errMsg:{1}",
                        stsAccessKeyId, t.getMessage());
                LOGGER.error(logStr, t);
                slsLogger.error(logStr, t);
                throw new RamException(t.getMessage(), t);
            }
        }
    }

    public void shutdown() {
        // The setter can leave the factory null, in which case shutdown does nothing.
        if (slsLoggerFactory != null) {
            slsLoggerFactory.shutdown();
        }
    }

    public SlsLogger getSlsLogger() {
        return slsLogger;
    }

    public List<RamAuthExtProcessor> getAuthExtProcessors() {
        return authExtProcessors;
    }

    public SlsLoggerFactory getSlsLoggerFactory() {
        return slsLoggerFactory;
    }

    public void setSlsLoggerFactory(SlsLoggerFactory slsLoggerFactory) {
        this.slsLoggerFactory = slsLoggerFactory;
    }

}
