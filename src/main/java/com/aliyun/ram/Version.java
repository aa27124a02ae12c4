/*
 * Reads the SDK version once, at class load, from a properties resource on the class path and
 * combines it with fixed language tags into release strings. A missing or unreadable resource is
 * only logged and leaves the version empty.
 */
package com.aliyun.ram;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//主要用于获取SDK的版本信息
public class Version {
  private static Logger logger = LoggerFactory.getLogger(Version.class);

    private static final String propertiesFileName = "com_aliyun_ram_authsdk.properties";

	private static final String sdkDevelLang = "RamJavaSdk";
	private static final String sdkDevelLangLite = "RamJavaSdkLite";
	private static final String version;

	static {
		Properties properties = new Properties();
		// try-with-resources closes the stream; a null stream is checked separately because
		// getResourceAsStream returns null when the resource is absent.
		try (InputStream stream = Version.class.getClassLoader().getResourceAsStream(propertiesFileName)) {
			if (stream == null) {
				logger.error("fail to load ramauthsdk.properties");
			} else {
				properties.load(stream);
			}
		} catch (IOException e) {
			logger.error("fail to load ramauthsdk.properties", e);
		}
		// Falls back to an empty string, in which case getSdkRelease returns "RamJavaSdk/".
		version = properties.getProperty("version", "");
	}

	public static String getVersion() {
	  return version;
	}

	public static String getDevelLang() {
	  return sdkDevelLang;
	}

	public static String getDevelLangLite() {
	  return sdkDevelLangLite;
	}


	public static String getSdkRelease() {
	  return sdkDevelLang + "/" + version;
	}

	public static String getSdkReleaseLite() {
	  return sdkDevelLangLite + "/" + version;
	}
}
