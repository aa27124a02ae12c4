/*
 * Decides whether a request address string matches a list of IP or CIDR expressions. The match
 * flag sets the mode: in one mode any matching entry makes the result true, and in the other any
 * matching entry makes it false. Each expression is first tried with the IPv4-only path, which
 * uses SubnetUtils or InetAddress equality and throws on input it cannot parse. Only then does it
 * fall back to IpEvaluateNew, which compares BigInteger range bounds from CIDRUtil and returns
 * false on any failure. isIncludeBorder controls whether the edge addresses of a range count as
 * inside it in both paths.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.PolicyBinaryProto;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.List;

import org.apache.commons.net.util.SubnetUtils;

//only for ip
public class IpConditionEvaluator implements BaseEvaluator {

  /**
   * When true, evaluate succeeds if the address matches at least one expression. When false, it
   * succeeds only if the address matches none of them.
   */
  private boolean match;
  /**
   * When true, the network and broadcast addresses of a CIDR block, or the first and last bounds
   * in IpEvaluateNew, count as matches.
   */
  private boolean isIncludeBorder;

  IpConditionEvaluator(boolean match, boolean isIncludeBorder) {
    this.match = match;
    this.isIncludeBorder = isIncludeBorder;
  }

  public boolean evaluate(PolicyBinaryProto.PolicyBinary.Statement.Condition.ValueList expr, String text) {
    return evaluate(expr.getValueList(), text);
  }

  public boolean evaluate(List<String> expr, String text) {
    if (match) {
      for(String expression: expr) {
        boolean flag = false;
        flag = IpEvaluate(expression, text);

        if (!(match ^ flag)) return true;
      }
      return false;
    } else if (!match) {
      for(String expression: expr) {
        boolean flag = false;
        flag = IpEvaluate(expression, text);

        if (match ^ flag) return false;
      }
      return true;
    }
    return false;
  }


  public boolean IpEvaluate(String expression, String text) {

    // An exception from the IPv4-only path, such as an expression or text SubnetUtils cannot
    // parse, is swallowed so the BigInteger path gets a chance. A plain false from the first path
    // is returned as is and does not fall through.
    try {
      // 旧实现：只按IPv4格式解析，解析失败时抛出异常
      return IpEvaluateIPv4Only(expression, text);
    } catch (Exception e) {
    }
    // 如果上述过程失败，则按照新的解析逻辑处理，解析失败时返回false
    return IpEvaluateNew(expression, text, isIncludeBorder);
  }

  /**
   * 表达式包含"/"时用SubnetUtils判断是否在CIDR网段内（isIncludeBorder为true时包含网络地址和广播地址），
   * 否则判断两个地址是否相等。
   */
  public boolean IpEvaluateIPv4Only(String expression, String text) throws Exception {
    boolean flag = false;
    if (expression.contains("/")) {
      SubnetUtils snu = new SubnetUtils(expression);
      if (isIncludeBorder) {
        flag = snu.getInfo().isInRange(text)
            || snu.getInfo().getBroadcastAddress().equals(text)
            || snu.getInfo().getNetworkAddress().equals(text);
      } else {
        flag = snu.getInfo().isInRange(text);
      }
    } else {
      // Without a slash, the two strings are compared as InetAddress values rather than as text,
      // so different spellings of the same address can compare equal.
      flag = InetAddress.getByName(text).equals(InetAddress.getByName(expression));
    }
    return flag;
  }

  /**
   * Any failure yields false, including an unparseable string or a parsed array shorter than the
   * indexes read below.
   */
  public static boolean IpEvaluateNew(String expression, String text, boolean isIncludeBorder) {
    boolean flag;
    try {
      BigInteger[] expressionParsed = CIDRUtil.parseCIDRAsBigIntegers(expression);
      BigInteger[] textParsed = CIDRUtil.parseCIDRAsBigIntegers(text);

      BigInteger cidrFirst = expressionParsed[1];
      BigInteger cidrLast = expressionParsed[2];
      BigInteger address = textParsed[0];

      if (isIncludeBorder) {
        flag = cidrFirst.compareTo(address) <= 0 && address.compareTo(cidrLast) <= 0;
      } else {
        // Without the border flag only strictly interior addresses match, except that when the
        // first and last bounds are equal the single address itself matches. With bounds 10 and
        // 13, address 10 matches only with the flag, while 11 always matches.
        flag = (cidrFirst.compareTo(address) < 0 && address.compareTo(cidrLast) < 0)
               || (cidrFirst.compareTo(address) == 0 && address.compareTo(cidrLast) == 0);
      }
    } catch (Exception e) {
      flag = false;
    }
    return flag;
  }
}
