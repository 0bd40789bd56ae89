/*
 * The library's example: what a caller's program does, through the real classes, against the two
 * stand-ins of stubs/ (see README.md). Run from the project's root:
 *
 *   java -cp "target/classes:target/dependency/*" example/Example.java <mobile> <text>
 */
import ralrelix.smsSDK;
import ralrelix.str_RecvMsg;
import ralrelix.str_SendMsg;
import sendmsg.SmsUtil;

public class Example {
    public static void main(String[] args) {
        // Both arguments are required; with fewer, args[1] throws ArrayIndexOutOfBoundsException
        // before anything is sent.
        String mobile = args[0], text = args[1];

        // the SMS gateway: an account of stubs/gateway.properties
        smsSDK sdk = new smsSDK();
        // Only 0 means logged in. Any other value skips the gateway part, but the ESB request
        // below still runs.
        int ret = sdk.Sms_Connect("localhost", 100001, "admin", "secret", 10);
        System.out.println("login: " + ret);
        if (ret == 0) {
            System.out.println("signature: " + sdk.Sms_GetCM());
            System.out.println("longest SMS: " + sdk.Sms_GetMaxLen());
            System.out.println("balance: " + sdk.Sms_KYSms());
            str_SendMsg msg = new str_SendMsg();
            msg.strMobile = mobile;
            msg.strMsg = text;
            // Concatenation runs left to right, so Sms_Send fills msg.iSmsID before it is read
            // here.
            System.out.println("sent: " + sdk.Sms_Send(new str_SendMsg[] { msg }, 1) + ", id " + msg.iSmsID
                    + ", status " + sdk.Sms_Status(msg.iSmsID));
            str_RecvMsg recv = new str_RecvMsg();
            // Each call overwrites recv. A negative result means nothing more is waiting and ends
            // the loop.
            while (sdk.Sms_Get(recv) >= 0) {
                System.out.println("inbound from " + recv.strSendNum + ": " + recv.strMsg);
            }
            sdk.Sms_DisConnect();
        }

        // the ESB
        SmsUtil util = new SmsUtil();
        String answer = util.sendMessage("localhost", 9001, 10, util.createXmlMsg(mobile, text));
        System.out.println("ESB ret_code: " + util.readXmlString(answer, "ret_code"));
    }
}
