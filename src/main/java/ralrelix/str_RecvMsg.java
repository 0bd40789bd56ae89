/*
 * Carries one inbound SMS for a receive call to fill in; its strings start empty rather than null,
 * while the receive time starts null.
 */
package ralrelix;

import java.util.Calendar;

public class str_RecvMsg {
    public int iLogID;              // 收信ID
    public String strSendNum;       // 发送号码
    public String strRecvNum;       // 接收号码
    public String strMsg;           // 短信内容
    public String strAddNum;        // 扩展号码
    public Calendar dRecvTime;      // 接收时间

    public str_RecvMsg()
    {
        iLogID = 0;
        strSendNum = "";
        strRecvNum = "";
        strMsg = "";
        strAddNum = "";
        dRecvTime = null;
    }
}
