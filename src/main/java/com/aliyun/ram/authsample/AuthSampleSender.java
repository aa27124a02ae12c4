/*
 * Builds a sender that uploads authorization samples to a Log Service logstore, and does the
 * uploads. createFromRamUrl fetches credentials, project, logstore and candidate endpoints from
 * the RAM slave service, picks the first reachable endpoint and constructs the sender. send then
 * splits the samples into slices, and wrapAsBatchLog attaches optional client metadata to each
 * slice. putLogs serializes each slice to JSON and writes it as one log item. Every batch an
 * instance sends shares that instance's shard id and client info.
 */
package com.aliyun.ram.authsample;

import com.aliyun.openservices.log.Client;
import com.aliyun.openservices.log.common.LogItem;
import com.aliyun.openservices.log.exception.LogException;
import com.aliyun.openservices.log.request.PutLogsRequest;
import com.aliyun.ram.BasicClientInfo;
import com.aliyun.ram.RamException;
import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.aliyun.ram.ramslave.GetAuthSdkConfigResponse;
import com.aliyun.ram.ramslave.RamSlaveClientImpl;
import com.aliyun.ram.util.NetUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthSampleSender {
    private static Logger logger= LoggerFactory.getLogger(AuthSampleSender.class);
    /**
     * Upper bound on samples per PutLogs call: a list of 23 samples goes out as 10, 10 and 3.
     */
    private static final int MAX_BATCH_SIZE =10;
    private final Client slsClient;
    private final String slsProject;
    private final String slsLogstore;
    private final String emptyTopic="";
    /**
     * Chosen once in the constructor and attached as the Shard field of every log item this
     * instance writes.
     */
    private final String shardId;
    /**
     * Optional metadata copied into each batch header; while null, batches carry only the samples.
     */
    private BasicClientInfo basicClientInfo=null;
    /**
     * Probe settings: the first pass tries each endpoint once within 200 ms, and the fallback pass
     * passes 2000 ms and 3 to NetUtil as timeout and retry count.
     */
    private static final int MAX_RETRY_TIME=3;
    private static final int QUICK_TIMEOUT_MS =200;
    private static final int RETRY_TIMEOUT_MS=2000;
    /**
     * 根据 ramUrl 获取 auth sdk 配置，选取可达的 sls endpoint 并创建发送器
     * @return AuthSampleSender
     */
    public static AuthSampleSender createFromRamUrl(String ramUrl) throws RamException{
        // The client is shut down in the finally block whether endpoint selection succeeds or
        // throws.
        RamSlaveClientImpl ramClient=new RamSlaveClientImpl(ramUrl);
        try {
            GetAuthSdkConfigResponse resp=ramClient.getAuthSdkConfig();
            GetAuthSdkConfigResponse.Config authSdkConfig=resp.getConfig();
            // All four credential and naming values must be non-empty, otherwise no sender is
            // built.
            if(authSdkConfig.getSlsAccessKeyId().isEmpty()||
               authSdkConfig.getSlsAccessKeySecret().isEmpty()||
               authSdkConfig.getSlsLogProjectName().isEmpty()||
               authSdkConfig.getSlsLogStoreName().isEmpty()){
                throw new RamException("invalid auth sdk config");
            }
            GetAuthSdkConfigResponse.ConfigExtra configExtra=resp.getConfigExtra();
            if(configExtra==null){
                throw new RamException("invalid auth sdk configExtra, configExtra is null");
            }
            List<String> slsEndpointList =resp.getConfigExtra().getSlsEndpointList();
            if(slsEndpointList==null||slsEndpointList.isEmpty()){
                throw new RamException("invalid auth sdk configExtra, slsEndpointList is null");
            }
            //首先进行快速选取
            String toUsedSlsEndpoint=null;
            // Endpoints are tried in list order and the first that answers within 200 ms wins, so
            // earlier entries are preferred.
            for(String toTestSlsEndpoint:slsEndpointList){
                logger.info("doing quick connection test to endpoint:{}",toTestSlsEndpoint);
                if(NetUtil.reachable(toTestSlsEndpoint, QUICK_TIMEOUT_MS)){
                    toUsedSlsEndpoint=toTestSlsEndpoint;
                    break;
                }
            }
            // quick select fail, doing normal check with longer timeout and retries
            if(toUsedSlsEndpoint==null){
                // Runs only when every endpoint failed the quick pass, and walks the same list
                // again with the longer timeout and retries.
                for(String toTestSlsEndpoint:slsEndpointList){
                    logger.info("doing normal connection test to endpoint:{}",toTestSlsEndpoint);
                    if(NetUtil.reachableWithRetry(toTestSlsEndpoint, RETRY_TIMEOUT_MS, MAX_RETRY_TIME)){
                        toUsedSlsEndpoint=toTestSlsEndpoint;
                        break;
                    }
                }
            }
            // Both passes failed, so creation aborts instead of returning a sender with no usable
            // endpoint.
            if(toUsedSlsEndpoint==null){
                logger.warn("no reachable SlsEndpoint for select,please contact us");
                throw new RamException("no reachable SlsEndpoint for select");
            }

            logger.info("the chosen reachable sls endpoint is {}",toUsedSlsEndpoint);
            Client slsClient=new Client(toUsedSlsEndpoint,authSdkConfig.getSlsAccessKeyId(),authSdkConfig.getSlsAccessKeySecret());
            return new AuthSampleSender(slsClient,authSdkConfig.getSlsLogProjectName(),authSdkConfig.getSlsLogStoreName());
        }finally {
            ramClient.shutdown();
        }
    }

    public BasicClientInfo getBasicClientInfo() {
        return basicClientInfo;
    }

    public void setBasicClientInfo(BasicClientInfo basicClientInfo) {
        this.basicClientInfo = basicClientInfo;
    }

    /**
     * Each instance draws its own shard id from 0 to 1023 with a new Random.
     */
    public AuthSampleSender(Client slsClient, String project, String logstore){
        this.slsClient=slsClient;
        this.slsProject=project;
        this.slsLogstore=logstore;
        shardId=Integer.toString(new Random().nextInt(1024));
    }

    /**
     * Sends synchronously, slice by slice. An empty list makes no calls. A LogException from one
     * slice stops the loop, so earlier slices stay written and later ones are never sent.
     */
    public void send(List<AuthSample> authSamples) throws LogException{
        int authSamplesSize=authSamples.size();
        // send sequentially, in batches of at most MAX_BATCH_SIZE samples
        for(int segmentBegin=0;segmentBegin<authSamplesSize;segmentBegin+=MAX_BATCH_SIZE){
            int segmentEnd=Math.min(segmentBegin+MAX_BATCH_SIZE,authSamplesSize);
            // subList is a view of the caller's list; each slice is fully serialized inside
            // putLogs before the loop moves on.
            List<AuthSample> subList=authSamples.subList(segmentBegin,segmentEnd);
            BatchLog batchLog=wrapAsBatchLog(subList);
            putLogs(batchLog);
        }
    }

    /**
     * Puts the whole batch JSON into a single log item under the Action, Shard and Content keys.
     * If JSON encoding fails, the batch is logged and dropped without throwing, so send moves on
     * to the next slice; only PutLogs failures reach the caller.
     */
    private void putLogs(BatchLog batchLog) throws LogException {
        ObjectMapper mapper= JacksonObjectMapperFactory.create();
        String content;
        try {
            content=mapper.writeValueAsString(batchLog);
        }catch (JsonProcessingException e){
            logger.warn("failed to encode BatchLog into json",e);
            return;
        }
        LogItem logItem=new LogItem();
        logItem.PushBack("Action","PutAuthSDKLog");
        logItem.PushBack("Shard",shardId);
        logItem.PushBack("Content",content);
        PutLogsRequest request=new PutLogsRequest(slsProject,slsLogstore,emptyTopic,Arrays.asList(logItem));
        slsClient.PutLogs(request);
    }

    /**
     * Header fields are read from basicClientInfo on each call, so a setBasicClientInfo made
     * between sends applies to later batches.
     */
    BatchLog wrapAsBatchLog(List<AuthSample> authSamples){
        BatchLog batchLog=new BatchLog();
        if(basicClientInfo!=null) {
            batchLog.setAuthSDKDevelLang(basicClientInfo.getSdkDevelLang());
            batchLog.setAuthSDKReleaseVersion(basicClientInfo.getSdkDevelLang());
            batchLog.setAuthSDKHostName(basicClientInfo.getHostName());
            batchLog.setAuthSDKInstanceID(basicClientInfo.getInstanceId());
            batchLog.setAuthSDKReleaseVersion(basicClientInfo.getSdkVersion());
            batchLog.setAuthSDKJvmReleaseVersion(basicClientInfo.getJvmRelease());
            batchLog.setAuthSDKServiceName(basicClientInfo.getServiceName());
            batchLog.setAuthSDKServiceList(basicClientInfo.getServiceList());
        }
        batchLog.setAuthSamples(authSamples);
        return batchLog;
    }

    public String getSlsProject() {
        return slsProject;
    }

    public String getSlsLogstore() {
        return slsLogstore;
    }
}
