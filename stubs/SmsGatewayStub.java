/*
 * Stand-in for the SMS gateway that ralrelix.smsSDK talks to over TCP, not the real gateway: a
 * small working replacement for trying and testing the client here. It speaks the binary frames as
 * smsSDK writes and reads them (little-endian ints, UTF-16LE strings in fixed fields, a 30-byte
 * head) and answers from the accounts, filter words, bounced numbers and inbound messages of its
 * settings file. JDK only.
 *
 *   java stubs/SmsGatewayStub.java [settings, default stubs/gateway.properties] [port, default 2046]
 *
 * A line typed on its standard input, "<login name> <from number> <text>", is an inbound message
 * for that account: pushed at once to its open connections, else kept for its next login.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class SmsGatewayStub {
    static final int HEAD = 30;
    static final int DELIVERED = 1, PENDING = 0, FAILED = -1;   // the codes of sendmsg.ISms

    static class Account {
        int corpId, userId, cmFirst, maxLen, corpCount, userCount;
        String login, password, corpName, ownNumber, signature;
        final List<Inbound> waiting = new ArrayList<>();
        final List<Conn> conns = new ArrayList<>();
    }

    static class Inbound {
        int logId;
        String from, to, text;
        LocalDateTime time = LocalDateTime.now();
    }

    static final List<Account> accounts = new ArrayList<>();
    static final List<String> filterWords = new ArrayList<>();
    static final List<String> bounced = new ArrayList<>();
    static final Map<Integer, Integer> statuses = new HashMap<>();
    static final Timer timer = new Timer(true);
    static int nextSmsId = 1, nextLogId = 1;

    public static void main(String[] args) throws Exception {
        String settings = args.length > 0 ? args[0] : "stubs/gateway.properties";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 2046;
        load(settings);
        ServerSocket server = new ServerSocket(port);
        System.out.println("SMS gateway stand-in on port " + port + ", accounts from " + settings);
        Thread console = new Thread(SmsGatewayStub::readConsole);
        console.setDaemon(true);
        console.start();
        while (true) {
            new Thread(new Conn(server.accept())).start();
        }
    }

    static void load(String path) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        for (int n = 1; p.getProperty("account." + n) != null; n++) {
            String[] f = p.getProperty("account." + n).split("\\|", -1);
            Account a = new Account();
            a.corpId = Integer.parseInt(f[0]);
            a.login = f[1];
            a.password = f[2];
            a.userId = Integer.parseInt(f[3]);
            a.corpName = f[4];
            a.ownNumber = f[5];
            a.signature = f[6];
            a.cmFirst = Integer.parseInt(f[7]);
            a.maxLen = Integer.parseInt(f[8]);
            a.corpCount = Integer.parseInt(f[9]);
            a.userCount = Integer.parseInt(f[10]);
            accounts.add(a);
            for (int m = 1; p.getProperty("inbox." + a.login + "." + m) != null; m++) {
                String[] msg = p.getProperty("inbox." + a.login + "." + m).split("\\|", 2);
                a.waiting.add(inbound(a, msg[0], msg[1]));
            }
        }
        list(p.getProperty("filter", ""), filterWords);
        list(p.getProperty("bounced", ""), bounced);
    }

    static void list(String commaSeparated, List<String> into) {
        for (String s : commaSeparated.split(",")) {
            if (!s.trim().isEmpty()) {
                into.add(s.trim());
            }
        }
    }

    static Inbound inbound(Account a, String from, String text) {
        Inbound m = new Inbound();
        m.logId = nextLogId++;
        m.from = from;
        m.to = a.ownNumber;
        m.text = text;
        return m;
    }

    static Account byUser(int userId) {
        for (Account a : accounts) {
            if (a.userId == userId) {
                return a;
            }
        }
        return null;
    }

    static List<Inbound> take(Account a) {
        List<Inbound> list = new ArrayList<>();
        if (a != null) {
            list.addAll(a.waiting);
            a.waiting.clear();
        }
        return list;
    }

    static void readConsole() {
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+", 3);
                synchronized (SmsGatewayStub.class) {
                    Account a = null;
                    for (Account x : accounts) {
                        if (f.length == 3 && x.login.equals(f[0])) {
                            a = x;
                        }
                    }
                    if (a == null) {
                        System.out.println("type: <login name> <from number> <text>, for an account of the settings");
                        continue;
                    }
                    Inbound m = inbound(a, f[1], f[2]);
                    if (a.conns.isEmpty()) {
                        a.waiting.add(m);
                    }
                    for (Conn c : a.conns) {
                        c.send(0x35, inboundFrame(List.of(m), false));
                    }
                    System.out.println("inbound " + m.logId + " for " + a.login
                            + (a.conns.isEmpty() ? " kept for its next login" : " pushed"));
                }
            }
        } catch (IOException e) {
        }
    }

    static class Conn implements Runnable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        Account account;    // the account logged in on this connection, or refreshed after a reconnect

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        public void run() {
            byte[] head = new byte[HEAD];
            try {
                while (true) {
                    in.readFully(head);
                    ByteBuffer h = le(head);
                    byte[] body = new byte[h.getInt(14)];
                    in.readFully(body);
                    synchronized (SmsGatewayStub.class) {
                        handle(h.getInt(0), h.getInt(10), le(body));
                    }
                }
            } catch (IOException | RuntimeException e) {
            } finally {
                synchronized (SmsGatewayStub.class) {
                    bind(null);
                }
                close();
            }
        }

        void bind(Account a) {
            if (account != null) {
                account.conns.remove(this);
            }
            account = a;
            if (a != null) {
                a.conns.add(this);
            }
        }

        void handle(int func, int headUserId, ByteBuffer b) {
            switch (func) {
                case 0x01:
                    login(b);
                    break;
                case 0x63:
                    send(0x63, inboundFrame(take(byUser(b.getInt(4))), true));
                    break;
                case 0x27:
                    send(0x27, words(filterWords));
                    break;
                case 0xef:
                    send(0xef, words(bounced));
                    break;
                case 0x83D:
                    sendSms(b);
                    break;
                case 0x33:
                    status(b.getInt(8));
                    break;
                case 0x25:
                    balance(byUser(b.getInt(4)));
                    break;
                case 0x64:
                    // a refresh, also the first frame after a reconnect: no login, the head names the user
                    Account a = byUser(headUserId);
                    if (a != null && account != a) {
                        bind(a);
                    }
                    send(0x35, inboundFrame(take(a), false));
                    break;
                default:
                    System.out.println("frame 0x" + Integer.toHexString(func) + " not known, left unanswered");
            }
        }

        void login(ByteBuffer b) {
            String name = str(b, 5, 64), password = str(b, 69, 128);
            int corpId = b.getInt(197);
            ByteBuffer r = buf(589);
            Account a = null;
            for (Account x : accounts) {
                if (x.corpId == corpId && x.login.equals(name) && password.equals("JAVA:" + x.password)) {
                    a = x;
                }
            }
            if (a == null) {
                r.put(0, (byte) 1);
                System.out.println("login of " + name + " at " + corpId + " refused");
                send(0x01, r);
                return;
            }
            for (Conn earlier : new ArrayList<>(a.conns)) {
                if (earlier != this) {
                    ByteBuffer close = buf(129);    // close type 0: the same user logged in elsewhere
                    close.put(0, (byte) 2);
                    close.putInt(1, a.userId);
                    earlier.send(0xFF, close);
                    earlier.bind(null);
                }
            }
            bind(a);
            r.putInt(9, a.userId);
            putStr(r, 13, 100, a.corpName);
            putStr(r, 113, 16, a.ownNumber);
            putStr(r, 449, 64, a.signature);
            r.putInt(513, a.cmFirst);
            r.putInt(517, a.maxLen);
            System.out.println("login of " + name + " at " + corpId);
            send(0x01, r);
        }

        void sendSms(ByteBuffer b) {
            int count = b.getInt(100), userId = b.getInt(8), longSms = b.getInt(12), cmFirst = b.getInt(28);
            String signature = str(b, 32, 64);
            int sharedLen = b.getInt(96);
            String shared = str(b, 136, sharedLen);
            Account a = byUser(userId);
            if (a == null) {
                count = 0;
            }
            ByteBuffer r = buf(112 + 84 * count);
            r.putInt(0, b.getInt(4));
            r.putInt(4, userId);
            r.putInt(8, count);
            r.putInt(12, count);
            putStr(r, 16, 64, a == null ? "no such user" : "");
            int o = 136 + sharedLen;
            for (int i = 0; i < count; i++) {
                boolean filtered = b.getInt(o + 8) == 1;
                LocalDateTime due = b.getShort(o + 12) == 0 ? null : LocalDateTime.of(b.getShort(o + 12),
                        b.getShort(o + 14), b.getShort(o + 18), b.getShort(o + 20), b.getShort(o + 22), b.getShort(o + 24));
                String mobile = str(b, o + 156, 64);
                int textLen = b.getInt(o + 220);
                String text = textLen == 0 ? shared : str(b, o + 224, textLen);
                o += 224 + textLen;

                int id = nextSmsId++;
                String sms = id + " to " + mobile + (longSms == 1 ? " as one long SMS" : "") + ": "
                        + (cmFirst == 1 ? signature + text : text + signature);
                r.putInt(112 + 84 * i + 12, id);
                if (filtered || mobile.isEmpty() || bounced.contains(mobile)) {
                    statuses.put(id, FAILED);
                    System.out.println("failed " + sms);
                    continue;
                }
                a.corpCount--;
                if (a.userCount != -100) {
                    a.userCount--;
                }
                if (due != null && due.isAfter(LocalDateTime.now())) {
                    statuses.put(id, PENDING);
                    System.out.println("pending until " + due + " " + sms);
                    timer.schedule(new TimerTask() {
                        public void run() {
                            synchronized (SmsGatewayStub.class) {
                                statuses.put(id, DELIVERED);
                                System.out.println("delivered " + sms);
                            }
                        }
                    }, Date.from(due.atZone(ZoneId.systemDefault()).toInstant()));
                } else {
                    statuses.put(id, DELIVERED);
                    System.out.println("delivered " + sms);
                }
            }
            send(0x83D, r);
        }

        void status(int id) {
            ByteBuffer r = buf(16);
            if (statuses.containsKey(id)) {
                r.putInt(0, 1);
                r.putInt(4, id);
                r.putInt(12, statuses.get(id));
            }
            send(0x33, r);
        }

        void balance(Account a) {
            ByteBuffer r = buf(332);
            if (a != null) {
                r.putInt(140, a.corpCount);
                r.putInt(248, a.userCount);
            }
            send(0x25, r);
        }

        void send(int func, ByteBuffer body) {
            ByteBuffer h = buf(HEAD);
            h.putInt(0, func);
            h.putInt(10, account == null ? 0 : account.userId);
            h.putInt(14, body.capacity());
            try {
                out.write(h.array());
                out.write(body.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    // 0x63 (fetched at login): 628 bytes a message; 0x35 (pushed, refreshed): 444 bytes a message
    static ByteBuffer inboundFrame(List<Inbound> list, boolean fetched) {
        int size = fetched ? 628 : 444, num = fetched ? 48 : 32, text = fetched ? 416 : 360;
        ByteBuffer r = buf(4 + size * list.size());
        r.putInt(0, list.size());
        for (int i = 0; i < list.size(); i++) {
            Inbound m = list.get(i);
            int o = 4 + size * i;
            r.putInt(o, m.logId);
            putStr(r, o + 4, num, m.from);
            putStr(r, o + 4 + num, num, m.to);
            putStr(r, o + 4 + 2 * num, text, m.text);
            int t = o + size - 16;      // year, month, day of week, day, hour, minute, second, ms
            int[] words = {m.time.getYear(), m.time.getMonthValue(), m.time.getDayOfWeek().getValue() % 7,
                    m.time.getDayOfMonth(), m.time.getHour(), m.time.getMinute(), m.time.getSecond(), 0};
            for (int w = 0; w < words.length; w++) {
                r.putShort(t + 2 * w, (short) words[w]);
            }
        }
        return r;
    }

    static ByteBuffer words(List<String> list) {
        ByteBuffer r = buf(4 + 64 * list.size());
        r.putInt(0, list.size());
        for (int i = 0; i < list.size(); i++) {
            putStr(r, 4 + 64 * i, 64, list.get(i));
        }
        return r;
    }

    static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    static ByteBuffer buf(int size) {
        return le(new byte[size]);
    }

    // a zero-terminated UTF-16LE string in a field of size bytes
    static String str(ByteBuffer b, int off, int size) {
        int end = off;
        while (end + 1 < Math.min(off + size, b.capacity()) && (b.get(end) != 0 || b.get(end + 1) != 0)) {
            end += 2;
        }
        return new String(b.array(), off, end - off, StandardCharsets.UTF_16LE);
    }

    static void putStr(ByteBuffer b, int off, int size, String s) {
        byte[] t = s.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(t, 0, b.array(), off, Math.min(t.length, size - 2));
    }
}
