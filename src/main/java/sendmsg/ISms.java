package sendmsg;

/**
 * Contract for an SMS sender: send a message, then poll its status by serial number.
 */
public interface ISms {
	
	/**
	 * 发送短信
	 * @return
	 */
	public String sendMsg(String mobile,String content);
	
	/**
	 * 查询发送状态
	 * @param msgNo:流水号
	 * @return 0:发送中；1:成功；-1:发送失败
	 */
	public int sendStat(String msgNo);
	
}
