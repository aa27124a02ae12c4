/*
 * Command-line example that builds a permission checker from a policy sync server address, limited
 * to the "ecs" service. It prints the effect of two sub-user checks and one token check, and shuts
 * the checker down even when a check throws. Arguments are read by position: the server address,
 * then an access key id and a security token.
 */
package example;

import com.aliyun.ram.RamAuthChecker;
import com.aliyun.ram.RamAuthRequest;
import com.aliyun.ram.RamBuilder;

import java.util.Collections;

/**
 * Builds a checker against a running policy sync server and checks two sub-user requests and one
 * token request.
 *
 *   Example <ram url> <access key id> <security token>
 */
public class Example {
    public static void main(String[] args) throws Exception {
        RamAuthChecker checker = RamBuilder.newBuilder(args[0], Collections.singletonList("ecs")).build();
        try {
            System.out.println("alice ecs:DescribeInstances: "
                    + checker.checkPermissionForSubUser(request("ecs:DescribeInstances"), "123456", "2001").getEffect());
            System.out.println("alice ecs:DeleteInstance: "
                    + checker.checkPermissionForSubUser(request("ecs:DeleteInstance"), "123456", "2001").getEffect());
            System.out.println("token ecs:DescribeInstances: "
                    + checker.checkPermissionForToken(request("ecs:DescribeInstances"), args[1], args[2]).getEffect());
        } finally {
            checker.shutdown();
        }
    }

    /**
     * Every check uses the same instance resource, source IP, secure transport and no MFA, so only
     * the action differs between the calls.
     */
    private static RamAuthRequest request(String action) {
        RamAuthRequest request = new RamAuthRequest();
        request.setAction(action);
        request.setResource("acs:ecs:cn-hangzhou:123456:instance/i-1");
        request.setSourceIp("10.0.0.1");
        request.setSecureTransport(true);
        request.setMFAPresent(false);
        return request;
    }
}
