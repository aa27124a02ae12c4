package com.aliyun.ram.util;

import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtil {
  private static Logger logger = LoggerFactory.getLogger(NetUtil.class);
  private static final String HTTPS_PROTOCOL = "https://";

  /**
   * fast fail, if failed,will not retry
   *
   * @param endpoint
   * @param timeout (ms)
   * @return
   */
  public static boolean reachable(String endpoint, int timeout) {
    String urlAddress = HTTPS_PROTOCOL + endpoint;
    try {
      URL url = new URL(urlAddress);
      URLConnection co = url.openConnection();
      co.setConnectTimeout(timeout);
      // Success means only that connect() returned: no response is read, so an HTTP error status
      // still counts as reachable.
      co.connect();
      return true;
    } catch (Exception e) {
      logger.info("endpoint:{} connection test error: {},{}", urlAddress, e.getClass().getName(), e.getMessage());
      return false;
    }
  }

  /**
   * @param endpoint
   * @param timeout    retry timeout
   * @param retryTimes
   * @return
   */
  public static boolean reachableWithRetry(String endpoint, int timeout, int retryTimes) {
    String urlAddress = HTTPS_PROTOCOL + endpoint;
    // If retryTimes is zero or negative, the loop never runs and the method returns false without
    // trying to connect.
    for (int i = 0; i < retryTimes; i++) {
      try {
        URL url = new URL(urlAddress);
        URLConnection co = url.openConnection();
        co.setConnectTimeout(timeout);
        co.connect();
        return true;
      } catch (Exception e) {
        logger.info("endpoint:{} connection test error: {},{}", urlAddress, e.getClass().getName(), e.getMessage());
        //场景：域名解析问题时候不重试
        if (e instanceof UnknownHostException) {
          return false;
        }
      }
    }
    return false;
  }
}
