/*
 * Describes one outgoing SMS: the caller sets number, text and optionally extension and timer, and
 * the send call writes the resulting id back into iSmsID.
 */
package ralrelix;

import java.util.Calendar;

public class str_SendMsg {
    public String strMobile;        // 手机号码
    public String strMsg;           // 短信内容
    public String strExNum;         // 扩展号码
    public Calendar dTimer;         // 定时发送时间(null为立即发送)
    public int iSmsID;              // 发送后返回的短信ID(-5为在退信中)
    public int reserve;             // 对应发送组中的ID

    public str_SendMsg()
    {
        strMobile = "";
        strMsg = "";
        strExNum = "";
        dTimer = null;
        iSmsID = 0;
        reserve = 0;
    }
}
