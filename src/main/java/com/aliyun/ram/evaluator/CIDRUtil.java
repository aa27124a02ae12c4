/*
 * Parses an IPv4 or IPv6 address with an optional /prefix into three BigIntegers: the address
 * itself, its network address and its broadcast address. Without a slash the prefix is the full
 * address width, so all three are equal. Malformed input of any kind raises
 * IllegalArgumentException.
 */
package com.aliyun.ram.evaluator;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

import sun.net.util.IPAddressUtil;

public class CIDRUtil {

    // returns {ip address, network address, broadcast address}
    public static BigInteger[] parseCIDRAsBigIntegers(String cidr) {
        String addressPart;
        String maskPrefixLengthPart;

        int slashIndex = cidr.indexOf('/');
        if (slashIndex == -1) {
            addressPart = cidr;
            maskPrefixLengthPart = "";
        } else {
            addressPart = cidr.substring(0, slashIndex);
            maskPrefixLengthPart = cidr.substring(slashIndex + 1);
            if (maskPrefixLengthPart.isEmpty()) {
                throw new IllegalArgumentException("missing number after slash");
            }
        }

        int maskPrefixLength = -1;
        // parse mask prefix
        if (!maskPrefixLengthPart.isEmpty()) {
            try {
                maskPrefixLength = Integer.parseInt(maskPrefixLengthPart);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("invalid mask prefix length number format", e);
            }

            // A prefix of 0 is rejected along with negatives; values above the address width are
            // caught only after the address is parsed.
            if (maskPrefixLength <= 0) {
                throw new IllegalArgumentException("invalid mask prefix value");
            }
        }

        // parse address into bytes
        boolean isIPv4 = IPAddressUtil.textToNumericFormatV4(addressPart) != null;
        boolean isIPv6 = IPAddressUtil.textToNumericFormatV6(addressPart) != null;
        if (!isIPv4 && !isIPv6) {
            throw new IllegalArgumentException("invalid address (neither IPv4 nor IPv6): " + addressPart);
        }

        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(addressPart);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("parse IP address with failure", e);
        }

        // The width is 32 bits for a 4-byte address and 128 for a 16-byte one, taken from the
        // parsed byte length.
        int addressTotalBits = inetAddress.getAddress().length * 8;
        if (maskPrefixLength == -1) {
            maskPrefixLength = addressTotalBits;
        }
        if (maskPrefixLength > addressTotalBits) {
            throw new IllegalArgumentException("invalid mask prefix length value");
        }

        // build the network mask: the prefix bits set, the host bits cleared
        BigInteger one = new BigInteger(1, new byte[]{1});
        BigInteger minusOne = one.shiftRight(1).not();
        BigInteger mask = one.shiftLeft(addressTotalBits).add(minusOne).not().shiftRight(maskPrefixLength);

        // calculate the network address
        BigInteger ipVal = new BigInteger(1, inetAddress.getAddress());
        BigInteger networkAddress = ipVal.and(mask);

        // calculate the broadcast address by setting all host bits
        BigInteger boardcastAddress = networkAddress.add(mask.not());

        return new BigInteger[]{ipVal, networkAddress, boardcastAddress};
    }

    public static void main(String[] args) {
        new IpConditionEvaluator(true, false);
        BigInteger[] r = parseCIDRAsBigIntegers("ffff:");
        if (r != null) {
            System.out.printf("%x\n", r[0]);
            System.out.printf("%x\n", r[1]);
        } else {
            System.out.println("r is null");
        }
    }

}
