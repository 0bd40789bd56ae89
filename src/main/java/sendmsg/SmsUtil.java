/*
 * Builds an SMS request message, exchanges strings with a server over a plain socket, reads fields
 * from a reply, and draws sequence numbers from a database table. createXmlMsg assembles an esb
 * document with syshead, apphead and body sections and appends a fixed trailer. It then prefixes
 * the result with its UTF-8 byte length, which getXmlSize counts and addZeros pads to six digits.
 * sendMessage writes any given string to a fresh connection and collects the reply, which
 * readXmlString can query. getSerial works on its own against the SYSPARA table.
 */
package sendmsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;

public class SmsUtil {
	private Log logger = LogFactory.getLog(SmsUtil.class);

	/**
	 * 生成发送短信的XML字符串
	 * 
	 * @param mobile
	 * @param content
	 * @return
	 */
	public String createXmlMsg(String mobile, String content) {
		// Any exception while building the message is printed and turned into an empty return
		// value, so callers get "" rather than an exception.
		try {
			Element esb = DocumentHelper.createElement("esb");
			Document doc = DocumentHelper.createDocument(esb);
			/** 系统通讯区 **/
			Element syshead = esb.addElement("syshead");
			Element svc_id = syshead.addElement("svc_id");
			svc_id.addText("99IBK0002006");
			Element svc_version = syshead.addElement("svc_version");
			svc_version.addText("001");
			Element svc_scene = syshead.addElement("svc_scene");
			svc_scene.addText("00");
			Element req_sys_id = syshead.addElement("req_sys_id");
			req_sys_id.addText("512");
			Element send_req_date = syshead.addElement("send_req_date");
			send_req_date.addText(DateUtil.getSystemDateString());
			Element send_req_seq = syshead.addElement("send_req_seq");
			send_req_seq.addText("51200000001");
			Element org_sys_id = syshead.addElement("org_sys_id");
			Element org_sys_date = syshead.addElement("org_sys_date");
			Element org_sys_seq = syshead.addElement("org_sys_seq");
			/** 应用系统通讯区 **/
			Element apphead = esb.addElement("apphead");
			Element tran_date = apphead.addElement("tran_date");
			tran_date.addText(DateUtil.getSystemDateString());
			Element tran_time = apphead.addElement("tran_time");
			tran_time.addText(DateUtil.getSystemTimeString());
			Element tran_chn = apphead.addElement("tran_chn");
			Element tran_chn_seq = apphead.addElement("tran_chn_seq");
			tran_chn_seq.addText("51200000001");
			Element tx_brch = apphead.addElement("tx_brch");
			Element tx_teller = apphead.addElement("tx_teller");
			Element auth_teller = apphead.addElement("auth_teller");
			Element tx_end_no = apphead.addElement("tx_end_no");
			Element mac_node = apphead.addElement("mac_node");
			Element pin_node = apphead.addElement("pin_node");
			Element rec_begin = apphead.addElement("rec_begin");
			Element rec_max = apphead.addElement("rec_max");
			/** 交易请求 **/
			Element body = esb.addElement("body");
			Element sms_id = body.addElement("sms_id");
			sms_id.addText("F00014");
			Element mobileEle = body.addElement("mobile");
			mobileEle.addText(mobile);
			Element acct_no = body.addElement("acct_no");
			Element card_no = body.addElement("card_no");
			Element properties = body.addElement("properties");
			// The message text travels as the SMS value inside this brace-and-single-quote string,
			// held as the text of the properties element.
			properties.addText("{'SMS':'" + content + "'}");

			OutputFormat format = new OutputFormat(" ", true);
			format.setEncoding("UTF-8");

			String xmlStr = doc.asXML();
			// 附加 "ffffffffffffffff"
			xmlStr += "ffffffffffffffff";
			// 生成报文长度,占6位,左补0
			int xmlSize = getXmlSize(xmlStr);
			// The size is measured after the trailer is appended, so the prefix counts the trailer
			// but not itself. For example, 300 bytes of XML plus the 16 trailer characters gives
			// the prefix 000316.
			String lengthPrefix = addZeros(xmlSize, 6);
			xmlStr = lengthPrefix + xmlStr;
			return xmlStr;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Opens a new connection on each call and writes msg as UTF-8; timeOut is in seconds. If a
	 * read waits longer than that, the timeout exception is caught and "" is returned, dropping
	 * anything read so far.
	 */
	public String sendMessage(String host, int port, int timeOut, String msg) {
		Socket socket = null;
		PrintWriter out = null;
		BufferedReader reader = null;

		char[] buf = new char[256];
		int readCount = 0;
		String revMsg = "";

		try {
			socket = new Socket(host, port);
			socket.setSoTimeout(timeOut * 1000);
			if (socket == null) {
				return revMsg;
			}
			out = new PrintWriter(new OutputStreamWriter(
					socket.getOutputStream(), "utf-8"));
			reader = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), "utf-8"));
			// 将String转化为utf-8编码
			out.print(msg);
			out.flush();
			// read returns -1 only at end of stream, so the loop ends only once the server closes
			// its side of the connection.
			while ((readCount = reader.read(buf)) > 0) {
				for (int i = 0; i < readCount; i++) {
					revMsg += buf[i];
				}
			}
			return revMsg;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the socket also closes the streams taken from it, so out and reader need no
			// separate close.
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Returns the text of the named child under syshead. If there are several syshead elements,
	 * the last one wins. The result is null when syshead lacks that child, and "" when there is no
	 * syshead or the XML fails to parse.
	 */
	public String readXmlString(String xml, String element) {
		Document doc = null;
		String retMsg = "";
		try {
			doc = DocumentHelper.parseText(xml);
			Element root = doc.getRootElement();
			Iterator<Element> sysheadIter = root.elementIterator("syshead");
			while (sysheadIter.hasNext()) {
				Element syshead = sysheadIter.next();
				retMsg = syshead.elementText(element);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return retMsg;
	}

	/***************************************************************************
	 * 计算xml字符串长度 如果含有中文，则按utf-8编码 中文占3个字节 英文字母占1个字节
	 * 
	 * @param xml
	 * @return
	 */
	public int getXmlSize(String xml) {
		// Counts the UTF-8 bytes: 2 for each character from 0x80 to 0x7FF and for each half of a
		// surrogate pair (4 for the pair), 3 for each other character matching isChineseChar, 1 for
		// the rest. For example, "ab中" gives 5.
		int n = 0;
		int len = xml.length();
		for (int i = 0; i < len; i++) {
			char c = xml.charAt(i);
			if ((c >= 0x80 && c < 0x800) || Character.isSurrogate(c)) {
				n = n + 2;
			} else if (isChineseChar(xml.substring(i, i + 1))) { // 如果是中文
				n = n + 3;
			} else {
				n = n + 1;
			}
		}
		return n;
	}

	/**
	 * 如果字符串长度不足length,在字符串左边补0处理
	 * 
	 * @param strLength
	 * @param length
	 * @return
	 */
	public String addZeros(int strLength, int length) {
		// Left-pads the decimal form of strLength with zeros up to length characters; a number
		// already that long or longer comes back unchanged. For example, addZeros(316, 6) gives
		// "000316" and addZeros(1234567, 6) gives "1234567".
		String s = String.valueOf(strLength);
		int len2 = s.length();
		while (true) {
			if (length > len2) {
				s = "0" + s;
				len2++;
			} else {
				break;
			}
		}
		return s;
	}

	/**
	 * 判断是否是中文
	 * 
	 * @param str
	 * @return
	 */
	public boolean isChineseChar(String str) {
		boolean temp = false;
		// The pattern matches a CJK ideograph or any character above 0xFF, so for the
		// one-character strings passed by getXmlSize, find is true for every char above 0xFF.
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]|[^\\x00-\\xff]");
		Matcher m = p.matcher(str);
		if (m.find())
			temp = true;
		return temp;
	}

	/**
	 * 从数据库中取得流水号并更新,若取值出现异常则返回00000001
	 * 
	 * @param conn
	 * @return
	 */
	public String getSerial(Connection conn) {
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement lock = null;
		boolean autoCommit = true;

		String serial = "";
		String searchSql = "SELECT MAX(PARAVAL) PARAVAL FROM SYSPARA WHERE PARAID = 'SERIAL'";
		String updateSql = "UPDATE SYSPARA SET PARAVAL = PARAVAL + 1 WHERE PARAID = 'SERIAL'";

		try {
			// The row stays locked from here to the commit, so a caller on another connection
			// reads it only after this one has incremented it.
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			lock = conn.prepareStatement("SELECT PARAVAL FROM SYSPARA WHERE PARAID = ? FOR UPDATE");
			lock.setString(1, "SERIAL");
			lock.executeQuery().close();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(searchSql);
			// MAX yields one row even when no row matches, with a NULL value. serial then becomes
			// null, the length check throws, and the catch returns 00000001.
			while (rs.next()) {
				serial = rs.getString("PARAVAL");
			}
			// The value is read before the increment, so the caller receives the pre-increment
			// number. For example, a stored 42 is returned as 00000042 and left as 43.
			if (serial.length() > 0) {
				stmt.executeUpdate(updateSql);
			}
		} catch (Exception e) {
			logger.error("获取流水号出现异常!", e);
			return "00000001";
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (lock != null)
					lock.close();
				// Commits when the connection committed each statement; else the caller commits.
				conn.setAutoCommit(autoCommit);
			} catch (Throwable e) {
				logger.error("关闭数据库连接异常", e);
			}
		}
		String numStr = serial;
		// Values already eight or more digits long pass through neither padded nor truncated.
		while (numStr.length() < 8) {
			numStr = "0" + numStr;
		}
		return numStr;
	}
}
