/*
 * Stand-in for the ESB that sendmsg.SmsUtil sends its SMS requests to, not the real ESB: a small
 * JDK-only server for trying and testing the client here. For each connection it reads the 6-digit
 * length and that many bytes of UTF-8, drops the closing "ffffffffffffffff", parses the XML, prints
 * the mobile and the SMS text, answers with one XML document and closes the connection:
 * <esb><syshead> with ret_code (000000, or 100001 when the body lacks a mobile or an SMS text, or
 * the request can't be read), ret_msg and the request's send_req_seq.
 *
 *   java stubs/EsbStub.java [port, default 9001]
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class EsbStub {
    static final Pattern SMS = Pattern.compile("\\{'SMS':'(.*)'\\}", Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9001;
        ServerSocket server = new ServerSocket(port);
        System.out.println("ESB stand-in on port " + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        String code = "100001", message, seq = "";
        try (Socket s = socket) {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] prefix = new byte[6];
                in.readFully(prefix);
                byte[] request = new byte[Integer.parseInt(new String(prefix, StandardCharsets.US_ASCII))];
                in.readFully(request);
                String xml = new String(request, StandardCharsets.UTF_8);
                if (xml.endsWith("ffffffffffffffff")) {
                    xml = xml.substring(0, xml.length() - 16);
                }
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
                XPath path = XPathFactory.newInstance().newXPath();
                seq = path.evaluate("/esb/syshead/send_req_seq", doc);
                String mobile = path.evaluate("/esb/body/mobile", doc).trim();
                Matcher sms = SMS.matcher(path.evaluate("/esb/body/properties", doc));
                String text = sms.matches() ? sms.group(1) : "";
                if (mobile.isEmpty() || text.isEmpty()) {
                    message = "no mobile or no SMS text";
                } else {
                    code = "000000";
                    message = "success";
                }
                System.out.println(code + " SMS to " + mobile + ": " + text);
            } catch (EOFException e) {
                return;     // closed before a whole request: nothing to answer
            } catch (Exception e) {
                message = "request not readable: " + e.getMessage();
                System.out.println(code + " " + message);
            }
            String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><esb><syshead><ret_code>" + code
                    + "</ret_code><ret_msg>" + escape(message) + "</ret_msg><send_req_seq>" + escape(seq)
                    + "</send_req_seq></syshead></esb>";
            OutputStream out = s.getOutputStream();
            out.write(answer.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            System.out.println("connection lost: " + e);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
