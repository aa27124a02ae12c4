/*
 * Runs SyncMessageBadValueScanner over three version ranges of the shared server's data, and
 * checks that StsConnector returns the same public key PEM the server holds.
 */
package com.aliyun.ram;

import com.aliyun.ram.util.SyncMessageBadValueScanner;
import org.junit.Test;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;

/**
 * The scanner for broken sync messages and the token service's key fetch.
 */
public class ToolsTest {

    @Test(timeout = 60000)
    public void scannerFindsTheBrokenMessageInItsRange() throws Exception {
        StubServer server = StubFixture.shared();
        // Over 1..19 exactly one message is bad, Policy:8, and the lowest version seen is 1.
        SyncMessageBadValueScanner.ScanResult all = new SyncMessageBadValueScanner(server.getRamUrl()).scan(1, 19);
        assertEquals(1, all.getBadValues().size());
        assertEquals("Policy:8", all.getBadValues().get(0).getKey());
        assertEquals(1, all.getMinVersion());

        // Six messages fall in 1..7 and none of them is bad, so Policy:8 lies outside that range.
        SyncMessageBadValueScanner.ScanResult before = new SyncMessageBadValueScanner(server.getRamUrl()).scan(1, 7);
        assertEquals(0, before.getBadValues().size());
        assertEquals(6, before.getTotalProcessed());

        // An upper bound far past the newest version still finds Policy:8 first.
        SyncMessageBadValueScanner.ScanResult pastTheNewest = new SyncMessageBadValueScanner(server.getRamUrl()).scan(1, 100000);
        assertEquals("Policy:8", pastTheNewest.getBadValues().get(0).getKey());
    }

    @Test
    public void stsConnectorFetchesThePublicKey() throws Exception {
        StubServer server = StubFixture.shared();
        // The key fetched from the server must equal the server's PEM text character for
        // character.
        assertEquals(server.getStsKeys().getPublicKeyPem(), new StsConnector(server.getRamUrl(), 3000).getPublicKeyFromServer(1));
    }
}
