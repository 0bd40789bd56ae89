package sendmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StubProcess;

public class SmsUtilTest {
	private static Process esb;
	private static int esbPort;
	private final SmsUtil util = new SmsUtil();

	@BeforeClass
	public static void startEsb() throws Exception {
		esbPort = StubProcess.freePort();
		esb = StubProcess.start("EsbStub.java", esbPort, String.valueOf(esbPort));
	}

	@AfterClass
	public static void stopEsb() {
		esb.destroy();
	}

	@Test
	public void createXmlMsgPrefixesTheCountedLengthAndClosesWithTheMarker() throws Exception {
		String msg = util.createXmlMsg("13800000001", "您好 hello");
		// The first 6 characters are the zero-padded length of everything after them.
		String rest = msg.substring(6);
		assertEquals(util.addZeros(util.getXmlSize(rest), 6), msg.substring(0, 6));
		// each CJK character counts as its 3 UTF-8 bytes
		assertEquals(rest.getBytes(StandardCharsets.UTF_8).length, util.getXmlSize(rest));
		assertTrue(rest.endsWith("ffffffffffffffff"));
		// The 16-character marker is cut off before parsing, since it isn't part of the XML.
		Element body = DocumentHelper.parseText(rest.substring(0, rest.length() - 16))
				.getRootElement().element("body");
		assertEquals("13800000001", body.elementText("mobile"));
		// The SMS text goes into properties wrapped as {'SMS':'...'}.
		assertEquals("{'SMS':'您好 hello'}", body.elementText("properties"));
	}

	@Test
	public void readXmlStringReadsTheLastSysheadAndGivesEmptyForNonXml() {
		String xml = "<esb><syshead><ret_code>111111</ret_code></syshead>"
				+ "<syshead><ret_code>000000</ret_code></syshead></esb>";
		// With two syshead elements the later one's value wins.
		assertEquals("000000", util.readXmlString(xml, "ret_code"));
		// Input that isn't XML gives an empty string, not an exception.
		assertEquals("", util.readXmlString("not xml", "ret_code"));
	}

	private static void createSyspara(Statement stmt) throws Exception {
		try (InputStream sql = SmsUtil.class.getResourceAsStream("/syspara.sql")) {
			// The \A delimiter makes next() return the whole stream as a single token.
			String script = new Scanner(sql, "UTF-8").useDelimiter("\\A").next();
			// Line comments are removed before splitting on ';', and empty pieces such as the one
			// after the last ';' are skipped.
			for (String statement : script.replaceAll("--[^\n]*", "").split(";")) {
				if (statement.trim().length() > 0) {
					stmt.execute(statement);
				}
			}
		}
	}

	@Test
	public void getSerialGivesConsecutiveSerialsAndIncrementsTheRow() throws Exception {
		// With H2's default settings an in-memory database lives only while a connection to it is
		// open, so this one is gone after the try block.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:serial");
				Statement stmt = conn.createStatement()) {
			createSyspara(stmt);
			assertEquals("00000001", util.getSerial(conn));
			// Each call hands out the stored value and increments the row, so two calls give
			// 00000001 and 00000002 and leave 3 stored.
			assertEquals("00000002", util.getSerial(conn));
			ResultSet rs = stmt.executeQuery("SELECT PARAVAL FROM SYSPARA WHERE PARAID = 'SERIAL'");
			rs.next();
			assertEquals(3, rs.getInt(1));
		}
	}

	@Test
	public void getSerialGivesCallersOnTheirOwnConnectionsDistinctSerials() throws Exception {
		String url = "jdbc:h2:mem:shared";
		// Every connection in this JVM that opens the same named mem URL sees one database, so the
		// threads find the table conn created; conn stays open until they finish, which keeps the
		// database alive.
		try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {
			createSyspara(stmt);
			Set<String> serials = ConcurrentHashMap.newKeySet();
			Thread[] callers = new Thread[4];
			for (int t = 0; t < callers.length; t++) {
				callers[t] = new Thread(() -> {
					try (Connection own = DriverManager.getConnection(url)) {
						for (int i = 0; i < 25; i++) {
							serials.add(util.getSerial(own));
						}
					} catch (SQLException e) {
						// Wrapped because a Runnable can't throw SQLException; that thread then
						// stops early and the count falls short.
						throw new RuntimeException(e);
					}
				});
				callers[t].start();
			}
			for (Thread caller : callers) {
				caller.join();
			}
			// 4 threads times 25 calls is 100, so a single repeated serial leaves the set below
			// 100.
			assertEquals(100, serials.size());
		}
	}

	@Test
	public void getSerialWithoutTheTableGivesTheFixedSerial() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:empty")) {
			// This database has no SYSPARA table, yet getSerial returns 00000001 instead of
			// throwing.
			assertEquals("00000001", util.getSerial(conn));
		}
	}

	@Test
	public void sendMessageGivesTheEsbAnswer() {
		String answer = util.sendMessage("localhost", esbPort, 5, util.createXmlMsg("13800000001", "您好, code 1234"));
		assertEquals("000000", util.readXmlString(answer, "ret_code"));
		assertEquals("51200000001", util.readXmlString(answer, "send_req_seq"));
		answer = util.sendMessage("localhost", esbPort, 5, util.createXmlMsg("", "您好"));
		assertEquals("100001", util.readXmlString(answer, "ret_code"));
	}

	@Test
	public void sendMessageGivesEmptyWhenNothingListens() throws Exception {
		// Nothing listens on a freshly freed port, so the connection fails and sendMessage returns
		// an empty string.
		assertEquals("", util.sendMessage("localhost", StubProcess.freePort(), 5, util.createXmlMsg("13800000001", "hi")));
	}
}
