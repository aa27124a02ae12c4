/*
 * Fetches a versioned public key from an STS HTTP endpoint. The constructor builds one HttpClient
 * that all requests share. Its pool is limited to a single connection, with one timeout for
 * connecting and reading. getPublicKeyFromServer adds a version query parameter to the GET URL and
 * tries sendRequest up to three times. sendRequest turns a non-200 status or an IO error into
 * RamException, which is what triggers each retry.
 */
package com.aliyun.ram;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StsConnector {

	final Logger logger = LoggerFactory.getLogger(StsConnector.class);

	private static final String GET_PUBLIC_KEY_ACTION = "/api/GetPubKey";

	private HttpClient httpClient;

	private String stsUrl;

	public StsConnector(String stsUrl, int timeOut) {
		this.stsUrl = stsUrl;

		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		// With one pooled connection, concurrent calls on the same instance wait for each other.
		connectionManager.getParams().setMaxTotalConnections(1);
		connectionManager.getParams().setConnectionTimeout(timeOut);
		connectionManager.getParams().setSoTimeout(timeOut);

		this.httpClient = new HttpClient(connectionManager);
		this.httpClient.getParams().setParameter("http.useragent",
				"RamJavaSdk/1.0");

		logger.debug("StsConnector initialized:" + stsUrl);
	}

	public String getPublicKeyFromServer(int keyVersion) throws RamException {

		NameValuePair nameValuePair = new NameValuePair("version",
				String.valueOf(keyVersion));
		NameValuePair[] params = new NameValuePair[] { nameValuePair };
		String url = stsUrl + GET_PUBLIC_KEY_ACTION;

		// up to three attempts; the last failure is rethrown
		int retry = 0;
		String response = null;
		while (retry < 3) {
			try {
				logger.debug(
						"get public key from server, url:{} version:{} retry:{}",
						new Object[] { url, String.valueOf(keyVersion),
								String.valueOf(retry) });
				response = this.sendRequest(url, params);
				break;
			} catch (RamException e) {
				// After failures on tries 0 and 1 the loop retries, so it ends only with a
				// response or a thrown exception.
				if (retry == 2) {
					throw e;
				} else {
					retry++;
				}
			}
		}

		return response;
	}

	private String sendRequest(String url, NameValuePair[] params)
			throws RamException {
		GetMethod getMethod = new GetMethod(url);
		getMethod.setQueryString(params);

		try {
			int httpCode = this.httpClient.executeMethod(getMethod);
			if (httpCode != 200) {
				throw new RamException(
						"Failed to get public key from server. httpcode:"
								+ httpCode + " http response:"
								+ getMethod.getResponseBodyAsString());
			} else {
				return getMethod.getResponseBodyAsString();
			}
		} catch (IOException e) {
			throw new RamException("Failed to get public key due to IO error",
					e);
		} finally {
			// Returns the only pooled connection on every path, or the next request would wait for
			// it.
			getMethod.releaseConnection();
		}
	}
}
