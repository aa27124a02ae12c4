/*
 * Builds the SLS log sender from the auth SDK config that a RAM slave client fetches from the
 * given URL. The config is validated, each listed SLS endpoint is probed to pick one that
 * connects, and an SLS Client is created with the config's access key pair. sendLogs then writes
 * each batch to the stored project and logstore through PutLogs. initByRamUrl wraps the sender in
 * an SlsLogReporterImpl and returns an SlsLoggerFactory initialised with that reporter and the
 * given version.
 */
package com.aliyun.ram.util;

import com.aliyun.itgov.sdk.common.log.SlsLoggerFactory;
import com.aliyun.itgov.sdk.common.log.impl.SlsLogReporterImpl;
import com.aliyun.itgov.sdk.common.log.service.SlsLogSender;
import com.aliyun.openservices.log.Client;
import com.aliyun.openservices.log.common.LogItem;
import com.aliyun.openservices.log.exception.LogException;
import com.aliyun.openservices.log.request.PutLogsRequest;
import com.aliyun.ram.BasicClientInfo;
import com.aliyun.ram.RamException;
import com.aliyun.ram.authsample.AuthSampleSender;
import com.aliyun.ram.ramslave.GetAuthSdkConfigResponse;
import com.aliyun.ram.ramslave.RamSlaveClientImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RamAuthSlsLogSender implements SlsLogSender {
  //SDK详细日志使用的logstore
  public static final String RAM_SDK_SLS_RELATED_DETAIL_LOG_STORE = "ram_auth_sdk_related_detail_log";

  //logger
  private static final Logger logger = LoggerFactory.getLogger(AuthSampleSender.class);

  private final Client slsClient;
  private final String slsProject;
  private final String slsLogStore;
  private final String emptyTopic = "";
  private BasicClientInfo basicClientInfo = null;

  private static final int MAX_RETRY_TIME = 3;     // 最大重试次数
  /**
   * The quick timeout is for the single-attempt first pass. The retry count and the longer timeout
   * are used only in the second pass.
   */
  private static final int QUICK_TIMEOUT_MS = 200;
  private static final int RETRY_TIMEOUT_MS = 2000;   // 重连超时时间 (ms)

  /**
   * Nothing is validated here; sendLogs uses these values as given.
   */
  public RamAuthSlsLogSender(Client slsClient, String project, String logStore) {
    this.slsClient = slsClient;
    this.slsProject = project;
    this.slsLogStore = logStore;
  }

  public BasicClientInfo getBasicClientInfo() {
    return basicClientInfo;
  }

  public void setBasicClientInfo(BasicClientInfo basicClientInfo) {
    this.basicClientInfo = basicClientInfo;
  }

  /**
   * The RAM client is shut down in the finally block whether the config fetch succeeds or throws,
   * so the returned sender keeps only the SLS client.
   */
  public static SlsLogSender createFromRamUrl(String ramUrl) throws RamException {
    RamSlaveClientImpl client = new RamSlaveClientImpl(ramUrl);
    try {
      GetAuthSdkConfigResponse response = client.getAuthSdkConfig();
      final GetAuthSdkConfigResponse.Config config = response.getConfig();
      //获取支持的endpoint
      String toUsedSlsEndpoint = checkSlsConfig(response, config);
      //创建日志sender，用于发送给sls
      logger.info("SlsLogInit createFromRamUrl slsConfig,akId:{},project:{},logstore:{}", config.getSlsAccessKeyId(), config.getSlsLogProjectName(), config.getSlsLogStoreName());
      // The endpoint comes from checkSlsConfig, which throws RamException first if no endpoint
      // connects.
      Client slsClient = new Client(toUsedSlsEndpoint,
          config.getSlsAccessKeyId(), config.getSlsAccessKeySecret());
      // The logstore is always the fixed detail logstore; the config's logstore name is only
      // checked for being non-empty.
      return new RamAuthSlsLogSender(slsClient, config.getSlsLogProjectName(), RAM_SDK_SLS_RELATED_DETAIL_LOG_STORE);
    } finally {
      client.shutdown();
    }
  }

  @Override
  public void sendLogs(List<LogItem> logs) throws LogException {
    // Each call sends the whole list as one request, and any LogException from PutLogs passes to
    // the caller.
    PutLogsRequest request = new PutLogsRequest(slsProject, slsLogStore, emptyTopic, logs);
    slsClient.PutLogs(request);
  }

  /**
   * 校验sls配置并选出一个可连接的endpoint
   */
  private static String checkSlsConfig(GetAuthSdkConfigResponse response, GetAuthSdkConfigResponse.Config config) throws RamException {
    //对于上报的sls配置进行判断
    if (config.getSlsAccessKeyId().isEmpty() || config.getSlsLogProjectName().isEmpty()
        || config.getSlsAccessKeySecret().isEmpty() || config.getSlsLogStoreName().isEmpty()) {
      throw new RamException("invalid auth sdk config");
    }
    //一次日志请求请求重试controller上报的所有可用节点
    final GetAuthSdkConfigResponse.ConfigExtra configExtra = response.getConfigExtra();
    // configExtra is checked before the endpoint list is read from it.
    if (configExtra == null) {
      throw new RamException("invalid auth sdk configExtra, configExtra is null");
    }
    final List<String> slsEndpointList = response.getConfigExtra().getSlsEndpointList();
    if (slsEndpointList == null || slsEndpointList.isEmpty()) {
      throw new RamException("invalid auth sdk configExtra, slsEndpointList is null");
    }

    // Stays null until some endpoint passes a connection test.
    String toUsedSlsEndpoint = null;
    //1.先快速判断是否可连接
    for (String toTestSlsEndpoint : slsEndpointList) {
      logger.info("doing quick connection test to endpoint:{}", toTestSlsEndpoint);
      // Endpoints are tried in list order and the first success wins. With [A, B], if A fails
      // within 200 ms and B connects, B is chosen and the slow pass is skipped.
      if (NetUtil.reachable(toTestSlsEndpoint, QUICK_TIMEOUT_MS)) {
        toUsedSlsEndpoint = toTestSlsEndpoint;
        break;
      }
    }
    // The retrying pass runs only when every endpoint failed the quick test, and it again prefers
    // earlier entries.
    if (toUsedSlsEndpoint == null) {
      //2.普通可连接性测试
      for (String toTestSlsEndpoint : slsEndpointList) {
        logger.info("doing normal connection test to endpoint:{}", toTestSlsEndpoint);
        if (NetUtil.reachableWithRetry(toTestSlsEndpoint, RETRY_TIMEOUT_MS, MAX_RETRY_TIME)) {
          toUsedSlsEndpoint = toTestSlsEndpoint;
          break;
        }
      }
    }
    // Reached null only when all endpoints failed both passes.
    if (toUsedSlsEndpoint == null) {
      logger.warn("no reachable SlsEndpoint for select,please contact us");
      throw new RamException("no reachable SlsEndpoint for select");
    }
    logger.info("the chosen reachable sls endpoint is {}", toUsedSlsEndpoint);
    return toUsedSlsEndpoint;
  }

  public static SlsLoggerFactory initByRamUrl(String ramUrl, String version) throws RamException {
    //1.创建RamSlsLogSender
    SlsLogSender slsLogSender = RamAuthSlsLogSender.createFromRamUrl(ramUrl);
    //2.创建LogReportManager
    SlsLogReporterImpl slsLogReportManager = new SlsLogReporterImpl(slsLogSender, 1000, 60 * 1000);
    //3.创建LoggerFactory
    SlsLoggerFactory slsLoggerFactory = new SlsLoggerFactory();
    //4.初始化
    slsLoggerFactory.init(slsLogReportManager, version);
    return slsLoggerFactory;
  }
}
