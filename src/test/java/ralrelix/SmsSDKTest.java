package ralrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StubProcess;

// Runs smsSDK against stubs/SmsGatewayStub.java, started with stubs/gateway.properties on a free port.
public class SmsSDKTest {
    static Process stub;
    static int port;
    /**
     * Not static: JUnit builds a new instance for each test, so this list holds only the current
     * test's sessions.
     */
    final List<smsSDK> sdks = new ArrayList<>();

    @BeforeClass
    public static void startStub() throws Exception {
        port = StubProcess.freePort();
        stub = StubProcess.start("SmsGatewayStub.java", port, "stubs/gateway.properties", String.valueOf(port));
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @After
    public void disconnect() {
        for (smsSDK sdk : sdks) {
            sdk.Sms_DisConnect();
        }
    }

    smsSDK login(String host, int iPort, int iCorpID, String strLoginName, String strPasswd, int iExpected) {
        smsSDK sdk = new smsSDK();
        sdk.DEFAULT_PORT = iPort;
        // Recorded before connecting, so a failed login is also disconnected afterwards.
        sdks.add(sdk);
        // A wrong return code fails the test right here, e.g. -3 for a wrong password or -1 when
        // nothing is reachable.
        assertEquals(iExpected, sdk.Sms_Connect(host, iCorpID, strLoginName, strPasswd, 5));
        return sdk;
    }

    smsSDK clerk() {
        // Account 200002 must log in with code 0.
        return login("localhost", port, 200002, "clerk", "clerk123", 0);
    }

    static str_SendMsg msg(String strMobile, String strMsg) {
        str_SendMsg m = new str_SendMsg();
        m.strMobile = strMobile;
        m.strMsg = strMsg;
        return m;
    }

    @Test
    public void loginGivesTheAccountsDetailsAndAWrongPasswordIsRefused() {
        smsSDK sdk = clerk();
        assertEquals("【样例】", sdk.Sms_GetCM());
        assertEquals(65, sdk.Sms_GetMaxLen());
        login("localhost", port, 200002, "clerk", "wrong", -3);
    }

    @Test
    public void anUnknownHostFallsBackToIpconfigAndNothingReachableGivesMinus1() throws IOException {
        // The .invalid domain is reserved and never resolves, so this login can only succeed
        // through an address other than the given host.
        assertTrue(login("no-such-host.invalid", port, 200002, "clerk", "clerk123", 0).Sms_IsLogined());
        // Nothing listens on a freshly freed port, so the login must give -1.
        login("localhost", StubProcess.freePort(), 200002, "clerk", "clerk123", -1);
    }

    @Test
    public void sendFillsEachIdAndStatusTellsDeliveredOrUnknown() {
        smsSDK sdk = clerk();
        str_SendMsg[] batch = { msg("13800000001", "Meeting at ten"), msg("13800000002", "Meeting moved") };
        // Sms_Send returns how many it accepted, here both.
        assertEquals(2, sdk.Sms_Send(batch, 2));
        assertTrue(batch[0].iSmsID > 0);
        assertNotEquals(batch[0].iSmsID, batch[1].iSmsID);
        assertEquals(1, sdk.Sms_Status(batch[0].iSmsID));
        assertEquals(1, sdk.Sms_Status(batch[1].iSmsID));
        // An id the gateway never issued gives -1.
        assertEquals(-1, sdk.Sms_Status(987654));
    }

    @Test
    public void aBouncedNumberIsNotSentAndLeavesTheRestOfTheBatchIntact() {
        smsSDK sdk = clerk();
        sdk.Sms_KYSms();    // lets the bounced list land
        str_SendMsg bounced = msg("13900000009", "Your parcel");
        // A batch holding only the bounced number returns -5 instead of a count.
        assertEquals(-5, sdk.Sms_Send(new str_SendMsg[] { bounced }, 1));
        str_SendMsg good = msg("13800000003", "Your parcel");
        // In a mixed batch the count is 1: the bounced entry gets -5 as its id while the other
        // goes through.
        assertEquals(1, sdk.Sms_Send(new str_SendMsg[] { bounced, good }, 2));
        assertEquals(-5, bounced.iSmsID);
        assertEquals(1, sdk.Sms_Status(good.iSmsID));
    }

    @Test
    public void aFilterWordFailsTheSendAndATimerAheadLeavesItPending() {
        smsSDK sdk = clerk();
        str_SendMsg filtered = msg("13800000004", "a forbidden offer");
        str_SendMsg timed = msg("13800000005", "Happy birthday");
        timed.dTimer = Calendar.getInstance();
        // One day ahead, so the gateway holds this SMS and its status is 0, pending.
        timed.dTimer.add(Calendar.DAY_OF_MONTH, 1);
        // Both count as accepted; the filter word shows only in the status, -1.
        assertEquals(2, sdk.Sms_Send_LongSms(new str_SendMsg[] { filtered, timed }, 2));
        assertEquals(-1, sdk.Sms_Status(filtered.iSmsID));
        assertEquals(0, sdk.Sms_Status(timed.iSmsID));
    }

    @Test
    public void theBalanceDropsByTheNumberSent() {
        smsSDK sdk = clerk();
        str_KYSmsRet before = new str_KYSmsRet(), after = new str_KYSmsRet();
        assertEquals(0, sdk.Sms_KYSms_Adc(before));
        sdk.Sms_Send(new str_SendMsg[] { msg("13800000006", "Hi"), msg("13800000007", "Hi") }, 2);
        assertEquals(0, sdk.Sms_KYSms_Adc(after));
        // Two single SMS lower both the user and the company count by exactly 2.
        assertEquals(before.iKYSms_User - 2, after.iKYSms_User);
        assertEquals(before.iKYSms_Ralrelix - 2, after.iKYSms_Ralrelix);
        // Sms_KYSms alone returns the user's count.
        assertEquals(after.iKYSms_User, sdk.Sms_KYSms());
    }

    @Test
    public void getGivesTheWaitingInboxThenWhatTheGatewayPushes() throws Exception {
        smsSDK sdk = login("localhost", port, 100001, "admin", "secret", 0);
        str_RecvMsg recv = new str_RecvMsg();
        // With two messages waiting for admin, the calls return 1, then 0, then -1 once nothing is
        // left.
        assertEquals(1, sdk.Sms_Get(recv));
        assertEquals("13900000001", recv.strSendNum);
        assertEquals("10690001", recv.strRecvNum);
        assertEquals("Hello from a customer", recv.strMsg);
        assertEquals(0, sdk.Sms_Get(recv));
        assertEquals("请回电", recv.strMsg);
        assertEquals(-1, sdk.Sms_Get(recv));

        stub.getOutputStream().write("admin 13900000003 Are you open today\n".getBytes(StandardCharsets.UTF_8));
        stub.getOutputStream().flush();
        for (long end = System.currentTimeMillis() + 5000; sdk.Sms_Get(recv) < 0; Thread.sleep(50)) {
            assertTrue("the pushed message never arrived", System.currentTimeMillis() < end);
        }
        assertEquals("13900000003", recv.strSendNum);
        assertEquals("Are you open today", recv.strMsg);
    }

    @Test
    public void aSecondLoginOfTheSameUserClosesTheFirst() throws InterruptedException {
        smsSDK first = clerk();
        // The second login of the same user makes the gateway close the first session, which the
        // first object only notices later, hence the polling.
        smsSDK second = clerk();
        for (long end = System.currentTimeMillis() + 5000; first.Sms_IsLogined(); Thread.sleep(50)) {
            assertTrue("the first session stayed logged in", System.currentTimeMillis() < end);
        }
        assertTrue(second.Sms_IsLogined());
    }

    @Test
    public void connectingAgainStopsTheEarlierSessionsThread() throws InterruptedException {
        smsSDK sdk = clerk();
        // Connecting again on the same object must leave just one socket thread running.
        assertEquals(0, sdk.Sms_Connect("localhost", 200002, "clerk", "clerk123", 5));
        for (long end = System.currentTimeMillis() + 5000; socketThreads() > 1; Thread.sleep(50)) {
            assertTrue("the earlier session's thread still runs", System.currentTimeMillis() < end);
        }
        assertTrue(sdk.Sms_IsLogined());
    }

    /**
     * Counts live threads of smsSDK's inner class SmsSocket by class name across the whole JVM,
     * not only this test's sdk.
     */
    static long socketThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals("ralrelix.smsSDK$SmsSocket")).count();
    }

    @Test
    public void afterDisconnectNothingIsSent() {
        smsSDK sdk = clerk();
        sdk.Sms_DisConnect();
        assertFalse(sdk.Sms_IsLogined());
        // Once disconnected, Sms_Send returns -1 instead of sending.
        assertEquals(-1, sdk.Sms_Send(new str_SendMsg[] { msg("13800000008", "Hi") }, 1));
    }
}
