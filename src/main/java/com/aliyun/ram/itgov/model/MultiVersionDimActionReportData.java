/*
 * Holds a multi-version authorization report for one action, host and SDK instance over a time
 * window, with nested counters, and writes it as JSON whose keys are the PascalCase names in the
 * annotations.
 */
package com.aliyun.ram.itgov.model;

import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;

@Data
public class MultiVersionDimActionReportData {

  @JsonProperty("AuthAction")
  private String authAction;

  @JsonProperty("BeginTime")
  private Long beginTime;

  @JsonProperty("Duration")
  private Long duration;

  @JsonProperty("HostName")
  private String hostName;

  @JsonProperty("SdkInstanceId")
  private String sdkInstanceId;

  /**
   * Created eagerly so callers can update counters on a new report without a null check.
   */
  @JsonProperty("Statistics")
  private MultiVersionDimActionStatistics statistics = new MultiVersionDimActionStatistics();

  @Data
  public static class MultiVersionDimActionStatistics {

    /**
     * Each counter starts at zero rather than null, so a new report can be incremented directly.
     */
    @JsonProperty("TotalAuthCnt")
    private Long totalAuthCnt = 0L;

    @JsonProperty("TotalMultiAuthCnt")
    private Long totalMultiAuthCnt = 0L;

    @JsonProperty("NoTargetVersionCnt")
    private Long noTargetVersionCnt = 0L;

    @JsonProperty("BreakChangeCnt")
    private Long breakChangeCnt = 0L;

    @JsonProperty("DoubleCheckCnt")
    private Long doubleCheckCnt = 0L;


  }


  /**
   * Builds a new mapper from the factory on every call; the output includes the nested statistics.
   */
  public String toJsonStr() throws JsonProcessingException {
    ObjectMapper objectMapper = JacksonObjectMapperFactory.create();
    return objectMapper.writeValueAsString(this);
  }

}
