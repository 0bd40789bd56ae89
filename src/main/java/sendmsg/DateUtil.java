package sendmsg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Today's local date and time as the ESB header writes them.
 */
public class DateUtil {

	/**
	 * 取得系统当前日期
	 * @return yyyyMMdd
	 */
	public static String getSystemDateString() {
		// Date and time each read the clock anew, so a pair taken at midnight can disagree.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/**
	 * 取得系统当前时间
	 * @return HHmmss
	 */
	public static String getSystemTimeString() {
		return new SimpleDateFormat("HHmmss").format(new Date());
	}
}
