/*
 * Holds the result of a balance query, a return code and the counts left for user, company and
 * ADC, all zero until a query fills them.
 */
package ralrelix;

public class str_KYSmsRet {
    public int iRet;                // 返回值(0为成功)
    public int iKYSms_User;         // 用户可用条数
    public int iKYSms_Ralrelix;     // 公司可用条数
    public int iKYSms_Adc;          // ADC可用条数

    public str_KYSmsRet()
    {
        iRet = 0;
        iKYSms_User = 0;
        iKYSms_Ralrelix = 0;
        iKYSms_Adc = 0;
    }
}
