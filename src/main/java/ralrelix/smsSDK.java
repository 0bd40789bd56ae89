/*
 * Client for a binary, little-endian TCP text-message protocol: callers log in, send batches of
 * messages, query delivery status and balance, and drain received messages from a ring buffer.
 * Each public Sms_* request serializes a str_* structure and sends it through SmsSocket with a
 * 30-byte frame header. It then polls a shared status field every 20 ms until the reader thread's
 * Process_* handler overwrites the -1000 pending marker, or the timeout passes. The reader thread
 * assembles a header and then a body, dispatches by function code, sends refresh frames and
 * reconnects on errors or silence. Sms_Connect must succeed first; the other requests return -1
 * while the session is not running or disconnected.
 */
package ralrelix;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Properties;
import java.util.Random;

/**
 * Holds all session state shared between caller threads and the reader thread; the request methods
 * synchronize on this object, so only one of them waits for a reply at a time.
 */
public class smsSDK {

    final int SERVERTYPE = 1;

    /**
     * Fixed 30-byte frame header; ToBytes and FromBytes each cover exactly RECV_SOCKET_HEAD_LEN
     * bytes, and every int is little-endian via IntToBytes and BytesToInt.
     */
    private class str_Socket_Head {

        static final int RECV_SOCKET_HEAD_LEN = 30;
        public int lFuncType;
        public byte bCompress;
        public int lID;
        public byte lUserType;
        public int lUserID;
        public int lFrameLen;
        public int lCompressLen;
        public int pFrame;
        /**
         * Writes the outgoing header: function code, a zero compress flag, four fixed bytes in the
         * ID slot, user type 2, then user ID, frame length and compressed length, and eight zero
         * bytes, for 4+1+4+1+4+4+4+8 = 30.
         */
        public int ToBytes(byte []bT,int iStart)
        {
            int iLen=0;

            IntToBytes(lFuncType,bT,iStart+iLen);
            iLen+=4;
            bT[iStart+iLen]=0;
            iLen++;

            bT[iStart+iLen]=-1;
            iLen++;
            bT[iStart+iLen]=-81;
            iLen++;
            bT[iStart+iLen]=-7;
            iLen++;
            bT[iStart+iLen]=10;
            iLen++;

            bT[iStart+iLen]=2;
            iLen++;

            IntToBytes(lUserID,bT,iStart+iLen);
            iLen+=4;
            IntToBytes(lFrameLen,bT,iStart+iLen);
            iLen+=4;
            IntToBytes(lCompressLen,bT,iStart+iLen);
            iLen+=4;

            bT[iStart+iLen]=0;
            iLen++;
            bT[iStart+iLen]=0;
            iLen++;
            bT[iStart+iLen]=0;
            iLen++;
            bT[iStart+iLen]=0;
            iLen++;
            bT[iStart+iLen]=0;
            iLen++;
            bT[iStart+iLen]=0;
            iLen++;
            bT[iStart+iLen]=0;
            iLen++;
            bT[iStart+iLen]=0;
            iLen++;

            return iLen;
        }
        /**
         * Reads the incoming header in the same order; the last two 4-byte slots are stepped over
         * without decoding, so the returned offset is 30.
         */
        public int FromBytes(byte []bT,int iStart)
        {
            int iLen=0;

            lFuncType=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            bCompress=bT[iStart+iLen];
            iLen+=1;
            lID=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            lUserType=bT[iStart+iLen];
            iLen+=1;
            lUserID=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            lFrameLen=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            lCompressLen=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            iLen+=4;
            iLen+=4;

            return iLen;
        }
        public str_Socket_Head()
        {
            lFuncType=0;
            bCompress=0;
            lID=0;
            lUserType=0;
            lUserID=0;
            lFrameLen=0;
            lCompressLen=0;
            pFrame=0;
        };
    }

    /**
     * Owns one TCP connection and the thread that reads it; run() assembles frames into m_recvBuf,
     * while SendFrame is called both from caller threads and from run() itself.
     */
    private class SmsSocket extends Thread {

        /**
         * Largest body the reader accepts; a header announcing RECV_BUF bytes or more forces a
         * reconnect instead of a read.
         */
        final int RECV_BUF = 1600 * 1024;       //接收缓冲区大小
        byte []m_recvBuf=new byte[RECV_BUF];
        /**
         * Together with m_bRecvHead these track the frame being assembled: m_iRecvLen counts bytes
         * already held, m_iMastRecvLen is the body length announced by the header.
         */
        int m_iRecvLen=0;                       //当前接收到的数据
        int m_iMastRecvLen=0;                   //当前需要接收的数据
        boolean m_bRecvHead=true;               //是当前在接收帧头
        str_Socket_Head m_SocketHead=new str_Socket_Head();

        long m_lSendTime=0;                     //数据发送时间(为0表示没有发送数据)
        long m_lRecvTime=0;                     //数据接收时间
        /**
         * Both limits are measured from m_lSendTime: no complete frame within 45 s of a send
         * forces a reconnect, and 50 s since the last send triggers a 0x64 refresh frame.
         */
        long m_lRecvTimeOut=45000;              //超时时间
        long m_lRefreshTimeOut=50000;           //刷新时间

        String m_strHost = DEFAULT_HOST;
        int m_iPort = DEFAULT_PORT;

        Socket m_Socket=null;
        DataOutputStream m_os = null;
        DataInputStream m_is = null;

        boolean m_bConnect=false;               //链接
        boolean m_bRecvFrame=false;

        /**
         * Copied from the login reply and stamped into every outgoing header by SendFrame, so
         * frames sent after a reconnect still carry it.
         */
        int m_iUserID=0;                        //当前登录用户ID

        int m_iFrameid;

        /**
         * Stores host and port even when already connected, so a later reconnect from run() uses
         * them. Returns 0 on success or when already connected, -1 for an unknown host, -2 for any
         * other connect failure, -3 if closing the old streams throws.
         */
        public int Connect(String strHost, int iPort) {
            m_strHost = strHost;
            m_iPort = iPort;

            if (m_bConnect) {
                return 0;
            }

            // Any partly assembled frame from the old connection is dropped so the next read
            // starts at a header.
            m_iRecvLen=0;
            m_iMastRecvLen=0;
            m_bRecvHead=true;

            try {

                // Old streams and socket are closed first because run() calls Connect again after
                // a failure while these fields may still hold the dead connection.
                if (m_os != null) {
                    m_os.close();
                    m_os = null;
                }
                if (m_is != null) {
                    m_is.close();
                    m_is = null;
                }
                if (m_Socket != null) {
                    m_Socket.close();
                    m_Socket = null;
                }

                try {
                    m_Socket = new Socket(m_strHost, m_iPort);
                    m_os = new DataOutputStream(m_Socket.getOutputStream());
                    m_is = new DataInputStream(m_Socket.getInputStream());
                    m_bConnect = true;
                    return 0;
                } catch (UnknownHostException uhe) {
                    return -1;
                } catch (IOException ioe) {
                }
                return -2;
            } catch (IOException e) {
                return -3;
            }
        }

        /**
         * Clears m_bConnect before closing so run() treats the link as down; returns -1 only if a
         * close throws, in which case the later fields keep their old values.
         */
        public int DisConnect() {
            m_iRecvLen = 0;
            m_iMastRecvLen = 0;
            m_bRecvHead = true;

            m_bConnect = false;

            try {
                if (m_os != null) {
                    m_os.close();
                    m_os = null;
                }
                if (m_is != null) {
                    m_is.close();
                    m_is = null;
                }
                if (m_Socket != null) {
                    m_Socket.close();
                    m_Socket = null;
                }
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        /**
         * Synchronized on this socket, so a header and its body from one thread never interleave
         * with another frame. Returns -2 when not connected, -1 on a write error (which also marks
         * the link down so run() reconnects), 0 otherwise.
         */
        public synchronized int SendFrame(int lFunc, byte []bS, int lLen) {
            if (!m_bConnect) {
                return -2;
            }

            // The header is always 30 bytes, so 256 is enough.
            byte[] bTemp = new byte[256];
            str_Socket_Head head = new str_Socket_Head();
            head.lFuncType = lFunc;
            head.bCompress = 0;
            head.lUserID = m_iUserID;
            head.lUserType = 2;
            head.lFrameLen = lLen;
            head.lCompressLen = 0;
            head.pFrame = 0;
            int iHeadLen = head.ToBytes(bTemp, 0);

            // Arms the reply timeout in run(): m_bRecvFrame stays false until the next complete
            // frame arrives.
            m_lSendTime = System.currentTimeMillis();
            m_bRecvFrame = false;

            try {
                m_os.write(bTemp, 0, iHeadLen);
                m_os.write(bS, 0, lLen);
                return 0;
            } catch (IOException e) {
                m_bConnect = false;
                return -1;
            }
        }

        /**
         * Publishes the login reply; m_gStatus receives the state byte, which can never equal the
         * -1000 pending value, so any login reply ends the wait in Sms_Connect.
         */
        public int Process_Login(byte []bT, int iStart, int iLen) {
            // Login info
            m_gLogin.FromBytes(bT, iStart);
            m_gStatus = m_gLogin.ucState;
            m_gUserID = m_gLogin.lUserID;
            // SendFrame puts this ID into the header of every later frame.
            m_iUserID = m_gLogin.lUserID;

            return 1;
        }

        /**
         * Replaces the back list that str_Send.ToBytes consults; m_gStatus is left alone, so this
         * reply does not end any wait.
         */
        public int Process_Back(byte []bT, int iStart, int iLen) {
            m_gBack.FromBytes(bT, iStart);

            return 1;
        }

        /**
         * Besides loading filter words, setting m_gStatus to 0 is what ends the second wait in
         * Sms_Connect.
         */
        public int Process_Filt(byte []bT, int iStart, int iLen) {
            m_gFilt.FromBytes(bT, iStart);
            m_gStatus = 0;

            return 1;
        }

        /**
         * Appends the records to the shared ring buffer; iType 1 comes from frame 0x35 and iType 2
         * from frame 0x63, selecting the two record layouts.
         */
        public int Process_Recv(byte []bT, int iStart, int iLen, int iType) {

            m_gMsgRecv.FromBytes(bT, iStart, iType);

            return 1;
        }

        /**
         * Decodes the send reply against the batch parked in m_gSendMsg, so each packed message
         * receives its iSmsID; lRetCount then ends the wait in Sms_Send_Base.
         */
        public int Process_Send(byte []bT, int iStart, int iLen) {
            str_Send strSend = new str_Send();
            strSend.SendMsg = m_gSendMsg;
            strSend.iSendMsgCount = m_gSendMsgCount;
            strSend.FromBytes(bT, iStart);

            m_gStatus_Send = strSend.lRetCount;

            return 1;
        }

        /**
         * lStatus keeps its constructor value -1 when the reply holds no record, so Sms_Status
         * then returns -1.
         */
        public int Process_Status(byte []bT, int iStart, int iLen) {
            str_Status strStatus = new str_Status();
            strStatus.FromBytes(bT, iStart);

            m_gStatus = strStatus.lStatus;

            return 1;
        }

        /**
         * Fills the three balance counters read by Sms_KYSms_Adc and ends Sms_KYSms's wait with
         * the usable count.
         */
        public int Process_KYSms(byte []bT, int iStart, int iLen) {
            str_KYSms strKYSms = new str_KYSms();
            strKYSms.FromBytes(bT, iStart);

            m_gStatus = strKYSms.lSmsUsed;

            g_KYSmsUser = strKYSms.lUserSmsUsed;
            g_KYSmsRalrelix = strKYSms.lCorpSmsUsed;
            g_KYSmsAdc = strKYSms.lCorpAdcSmsUsed;

            return 1;

        }

        /**
         * Only a notice with close type 0 for this session's user ID ends the session.
         * Sms_DisConnect is synchronized on the SDK object, so on this reader thread it waits
         * until any synchronized SDK call running on another thread returns.
         */
        public int Process_CloseClient(byte []bT, int iStart, int iLen) {

            str_CloseClient strCloseClient = new str_CloseClient();
            strCloseClient.FromBytes(bT, iStart);

            if (strCloseClient.lUserID == m_gUserID) {

                // Sms_DisConnect clears m_gRun and m_gSocket, so run() leaves its loop at the next
                // check and closes this connection again.
                if (strCloseClient.lCloseType == 0) {
                    // 被重复登录顶下线
                    Sms_DisConnect();
                }
            }

            return 1;

        }

        /**
         * Loops every 20 ms while the SDK runs and this instance is still m_gSocket; a replaced
         * socket's thread therefore ends by itself.
         */
        @Override
        public void run() {

            int iLen,iLen2,ret;
            // Set by a read error, a bad header or a reply timeout, and acted on by the reconnect
            // block later in the same pass.
            boolean bReConnect = false;
            byte[] bT;

            while (m_gRun && m_gSocket == this) {

                // 连接中,读取接收到的数据
                if (m_bConnect) {
                    bReConnect = false;
                    try {

                        // 得到当前所有接收到的数据长度
                        iLen = m_is.available();

                        // 如果错误
                        if (iLen < 0) {
                            bReConnect = true;
                        }

                        // 如果还有数据
                        if (iLen > 0) {
                            // 尝试接收帧头
                            if (m_bRecvHead) {
                                // Never reads past the header boundary, so header and body bytes
                                // are not mixed in one read. Example: with 12 header bytes held
                                // and 20 available, only 18 are read.
                                if (m_iRecvLen + iLen > str_Socket_Head.RECV_SOCKET_HEAD_LEN) {
                                    iLen = str_Socket_Head.RECV_SOCKET_HEAD_LEN - m_iRecvLen;
                                }
                            } else {
                                // 尝试接收帧
                                if (m_iRecvLen + iLen > m_iMastRecvLen) {
                                    // Likewise caps the body read at the length the header
                                    // announced.
                                    iLen = m_iMastRecvLen - m_iRecvLen;
                                }
                            }
                            // read may return fewer bytes than asked; the partial count is kept
                            // and the rest arrives on later passes.
                            iLen2 = m_is.read(m_recvBuf, m_iRecvLen, iLen);
                            m_iRecvLen += iLen2;

                            // 接收完整的帧头,修正接收帧以及所需总长度
                            if (m_bRecvHead) {
                                if (m_iRecvLen == str_Socket_Head.RECV_SOCKET_HEAD_LEN) {
                                    // Body lengths outside 1..RECV_BUF-1 cannot be stored in
                                    // m_recvBuf, so the link is dropped instead of parsed.
                                    m_SocketHead.FromBytes(m_recvBuf, 0);
                                    if (m_SocketHead.lFrameLen <= 0 || m_SocketHead.lFrameLen >= RECV_BUF) {
                                        bReConnect = true; // 帧头信息不正确,立即断开
                                    } else {
                                        // The body is written from offset 0 over the header bytes,
                                        // which were already decoded into m_SocketHead.
                                        m_iRecvLen = 0;
                                        m_bRecvHead = false;
                                        m_iMastRecvLen = m_SocketHead.lFrameLen;
                                    }
                                }
                            }

                            // 接收完整的数据帧
                            if (!m_bRecvHead && m_iRecvLen == m_iMastRecvLen) {

                                // 准备接收下一帧帧头
                                m_bRecvHead = true;
                                // Reset before dispatch; the handlers read the body from m_recvBuf
                                // at offset 0, which is not overwritten until a later pass reads
                                // more bytes.
                                m_iRecvLen = 0;
                                m_iMastRecvLen = 0;
                                m_lRecvTime = System.currentTimeMillis();
                                // Marks a reply as seen, which disarms the 45 s timeout below.
                                m_bRecvFrame = true;

                                // 处理接收到的数据帧
                                switch (m_SocketHead.lFuncType) {
                                    case 0x01:	// 登录
                                        Process_Login(m_recvBuf, 0, m_iMastRecvLen);
                                        break;
                                    case 0x27:  //过滤字
                                        Process_Filt(m_recvBuf, 0, m_iMastRecvLen);
                                        break;
                                    case 0x33:	// 状态查询应答
                                        Process_Status(m_recvBuf, 0, m_iMastRecvLen);
                                        break;
                                    case 0x63:  // 收信应答
                                        Process_Recv(m_recvBuf, 0, m_iMastRecvLen, 2);
                                        break;
                                    case 0x35:  // 收信应答
                                        Process_Recv(m_recvBuf, 0, m_iMastRecvLen, 1);
                                        break;
                                    case 0x83D:	// 发送应答
                                        Process_Send(m_recvBuf, 0, m_iMastRecvLen);
                                        break;
                                    case 0x25:
                                        Process_KYSms(m_recvBuf, 0, m_iMastRecvLen);
                                        break;
                                    case 0xEF:  // 退信

                                        Process_Back(m_recvBuf, 0, m_iMastRecvLen);
                                        break;
                                    case 0xFF:
                                        Process_CloseClient(m_recvBuf, 0, m_iMastRecvLen);
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                    } catch (IOException e) {
                        bReConnect = true;
                    }

                    // The timeout only applies after a send that has not yet been followed by any
                    // complete frame.
                    long lTime2 = System.currentTimeMillis();
                    if (m_lSendTime > 0) {
                        if (!m_bRecvFrame) {
                            if (lTime2 - m_lSendTime > m_lRecvTimeOut) {
                                bReConnect = true; // 超时
                            }
                        }
                    }

                    // The refresh threshold (50 s) is above the timeout (45 s), so a refresh goes
                    // out only when some frame arrived after the last send; SendFrame then resets
                    // m_lSendTime, repeating about every 50 s of idleness.
                    if (!bReConnect && m_lSendTime > 0) {
                        if (lTime2 - m_lSendTime > m_lRefreshTimeOut) {
                            // 要求刷新状态
                            bT = new byte[10];
                            // Zero-length body: only the 30-byte header goes out.
                            SendFrame(0x64, bT, 0);
                        }
                    }

                }
                // 需要连接
                if (bReConnect || !m_bConnect) {
                    // m_bConnect must be false so Connect reopens instead of returning early;
                    // m_bRecvFrame true keeps the old send time from firing the timeout again.
                    m_bConnect = false;
                    m_bRecvFrame = true;
                    ret = Connect(m_strHost, m_iPort);
                    try {
                        // Pauses 1 s after each attempt, so an unreachable server is retried about
                        // once a second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    // A fresh connection announces itself with the same 0x64 refresh frame.
                    if (ret == 0) {
                        bT = new byte[10];
                        SendFrame(0x64, bT, 0);
                    }

                }

                try {
                    Thread.sleep(20); // 每次检测间隔20ms
                } catch (InterruptedException e) {
                }

            }
            // Reached when the SDK stopped or another socket replaced this one.
            DisConnect();   // 会话已被替换或断开, 关闭本线程可能重连的链接

        }
    };

    /**
     * Sms_Connect always uses DEFAULT_PORT; only the host varies between attempts.
     */
    String DEFAULT_HOST = "sms.gateway.example";
    int DEFAULT_PORT = 2046;        // 服务器端口

    /************************************************************************
    *   公开结构 接口结构
    **************************************************************************/

    private class str_Login
    {
        /**
         * ToBytes sends only the first five fields; FromBytes fills ucState, the purview fields,
         * lUserID, szCorpName, szSmsNum, szQJCM, bCMFirst and lMaxSmsLen, and the rest keep their
         * constructor values.
         */
        public byte ucUserType;             // 用户类型
        public String szUserName;           // 登录名
        public String szPasswd;             // 登录口令
        public int lCorpID;                 // 本地公司ID(转换后的)
        public int lCorpVer;                // 软件版本号

        public byte ucState;               // 状态返回
        public int ulPurviewType;           // 权限分组
        public int ulPurview;               // 用户权限
        public int lUserID;                 // 当前登录用户ID
        public String szCorpName;           // 公司名称
        public String szSmsNum;             // 本公司默认号码
        public int    lUserNumLen;          // 用户号码固定长度
        public int lCorpSmsUsed;          // 本月已发条数
        public int lUserSmsUsed;        //用户已发条数

        public int bCM;                     // 签名标志位
        public String szCM;                 // 签名信息
        public String szMsg;                // 系统信息显示
        public byte lOverFilt;             // 已超过过滤字数
        public byte lOverBegin;            // 超字开始标志字
        public byte lOverEnd;              // 超字结束标准字
        public byte lOverPercent;          // 超字报警界限
        public int lFiltStep;               // 超过多少次过滤字给予提示1-9
        public int bSDK;                    // 允许JAVA登录
        public String szQJCM;               // 全局前置签名
        public int bCMFirst;                // 签名前置标志
        public int lMaxSmsLen;            // 公司最大短信长度
        public String szCorpCM;             // 公司全局签名
        public String szUserCM;             // 用户全局签名
        public int bOutAll;

        public int lCorpAdcSmsUsed;

        public str_Login()
        {
            ucUserType = 0;
            lCorpVer = 0;
            szUserName = "";
            szPasswd = "";
            lCorpID = 0;
            ucState = 0;
            ulPurviewType = 0;
            ulPurview = 0;
            lUserID = 0;
            szCorpName = "";
            szSmsNum = "";
            lUserNumLen = 0;
            lCorpSmsUsed = 0;
            lUserSmsUsed = 0;

            bCM = 0;
            szCM = "";
            szMsg = "";
            lOverFilt = 0;
            lOverBegin = 0;
            lOverPercent = 0;
            lFiltStep = 0;
            bSDK = 0;
            szQJCM = "";
            bCMFirst = 0;
            lMaxSmsLen = 0;
            szCorpCM = "";
            szUserCM = "";
            bOutAll = 0;
        }
        /**
         * Builds the 201-byte login request: user type, four fixed bytes, user name in a 64-byte
         * field, password in 128 bytes, then corp ID; Sms_Connect's 256-byte buffer holds it.
         */
        public int ToBytes(byte[] bT, int iStart) {
            int iLen = 0;

            bT[iStart + iLen] = ucUserType;
            iLen += 1;

            bT[iStart + iLen] = 22;
            iLen += 1;
            bT[iStart + iLen] = 39;
            iLen += 1;
            bT[iStart + iLen] = (byte) 162;
            iLen += 1;
            bT[iStart + iLen] = 23;
            iLen += 1;

            // Strings go out as 2-byte units with a zero terminator, cut to fit the field; see
            // StringToBytes.
            StringToBytes(szUserName, bT, iStart + iLen, 64);
            iLen += 64;
            StringToBytes(szPasswd, bT, iStart + iLen, 128);
            iLen += 128;
            IntToBytes(lCorpID, bT, iStart + iLen);
            iLen += 4;

            return iLen;
        }
        /**
         * Walks the fixed login reply: ucState at offset 0, user ID at 9, corp name at 13, szQJCM
         * at 449, bCMFirst at 513 and lMaxSmsLen at 517; skipped slots are counted but not
         * decoded, for 589 bytes in all.
         */
        public int FromBytes(byte []bT,int iStart)
        {
            int iLen=0;

            ucState=bT[iStart+iLen];
            iLen+=1;
            ulPurviewType=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            ulPurview=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            lUserID=BytesToInt(bT,iStart+iLen);
            iLen+=4;

            szCorpName=BytesToString(bT,iStart+iLen,100);
            iLen+=100;
            szSmsNum=BytesToString(bT,iStart+iLen,16);
            iLen+=16;

            // 76 bytes skipped here: four ints and a 60-byte block.
            iLen+=4;
            iLen+=4;
            iLen+=4;
            iLen+=4;
            iLen+=60;

            // A 232-byte block and three ints are skipped, so szQJCM starts at offset 449.
            iLen+=232;
            iLen+=4;
            iLen+=4;
            iLen+=4;

            szQJCM=BytesToString(bT,iStart+iLen,64);
            iLen+=64;

            bCMFirst=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            lMaxSmsLen=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            iLen+=32;
            iLen+=32;
            iLen+=4;

            return iLen;
        }
    };


    /**
     * Request and reply of one batch send; the caller's SendMsg entries are updated in place
     * (reserve and iSmsID), so callers see per-message results after Sms_Send returns.
     */
    private class str_Send //SENDSMS_STRUCT_HEAD
    {
        public int lRand;             // 随机序列号
        public int lCorpID;           // 本公司ID
        public int lUserID;           // 当前操作用户ID

        public int bLongSms;            // 长短信标志 1=长短信
        public int bFD;                 // 是否允许短信重发标志 1=允许重发
        /**
         * lMaxMsgLen copies lMaxMsgLen_All because fields initialise in declaration order;
         * Sms_Send_Base overwrites both limits from the login reply.
         */
        public int lMaxMsgLen_All = 70;        // 短短信最多长度
        public int lMaxMsgLen = lMaxMsgLen_All;
        public int lMaxMsgLen_long = 67;       // 长短信最多长度
        public int bCMFirst = 0;        // 签名前置标志
        public String strCM = "";             // 全局签名信息

        public int lMsgLen = 0;               // 记录实际短信总长度
        public int lCount = 0;                // 记录实际发送的数量

        public int lRetCount=0;           // 返回执行成功的数量
        str_SendMsg []SendMsg;     //发送的短信
        public int iSendMsgCount;
        public String strErrMsg = "";

        /**
         * Layout: eight ints and a 64-byte signature (96 bytes), the common text length at 96, the
         * packed count at 100, 32 reserved bytes, then the common text from offset 136, followed
         * by one record per message not on the back list. Length and count slots are back-filled
         * once known.
         */
        public int ToBytes(byte []bT,int iStart)
        {
            int iLen=0;
            int i;
            String strCheckMsg="";


            int lMsgLen_Index;
            int lMsgLen_Len;
            int lCount_Index;

            int iSendCount;
            boolean bFilt;

            boolean bOneMsg=true;

            iSendCount=0;
            bFilt=false;

            bOneMsg=true;
            strCheckMsg="";
            // bOneMsg decides whether text is written once after the header or inside every
            // record.
            for (i=0; i<iSendMsgCount; i++)
            {
                if (i==0) strCheckMsg=SendMsg[i].strMsg;
                else
                {
                    if (strCheckMsg != SendMsg[i].strMsg)
                    {
                        bOneMsg=false;
                        break;
                    }
                }
            }

            IntToBytes(lRand,bT,iStart+iLen);
            iLen+=4;
            IntToBytes(lCorpID,bT,iStart+iLen);
            iLen+=4;
            IntToBytes(lUserID,bT,iStart+iLen);
            iLen+=4;

            IntToBytes(bLongSms,bT,iStart+iLen);
            iLen+=4;

            IntToBytes(bFD,bT,iStart+iLen);
            iLen+=4;

            IntToBytes(lMaxMsgLen,bT,iStart+iLen);
            iLen+=4;

            IntToBytes(lMaxMsgLen_long,bT,iStart+iLen);
            iLen+=4;

            IntToBytes(bCMFirst,bT,iStart+iLen);
            iLen+=4;

            StringToBytes(strCM,bT,iStart+iLen,64);
            iLen+=64;

            // Position is kept so the length can be written after StringToBytes reports how many
            // bytes it used.
            lMsgLen_Index=iLen;
            iLen+=4;

            lCount_Index=iLen;
            // Placeholder, overwritten at the end with the number of records actually packed.
            IntToBytes(lCount,bT,iStart+iLen);
            iLen+=4;


            iLen+=32;



            // The header text is the first message's text, or the empty string when the batch is
            // empty.
            lMsgLen_Len=StringToBytes(strCheckMsg,bT,iStart+iLen,2400);
            iLen+=lMsgLen_Len;
            IntToBytes(lMsgLen_Len,bT,iStart+lMsgLen_Index);

            for (i=0; i<iSendMsgCount; i++)
            {
                // Msg[i].lLogID
                IntToBytes(0,bT,iStart+iLen);
                // The two zero ints are written before the back-list check so they can be
                // withdrawn below.
                iLen+=4;
                //Msg[i].lLocalID
                IntToBytes(0,bT,iStart+iLen);
                iLen+=4;

                // 发送是否被过滤标志
                bFilt=false;
                // A filter-word match only sets status 1 in the record; the message is still
                // packed.
                String strMsg=SendMsg[i].strMsg;

                // 是否包含过滤字
                if (m_gFilt.isMsgInFilt(strMsg))
                {
                    bFilt=true;
                }

                // 是否在退信中
                if (m_gBack.isInBack(SendMsg[i].strMobile))
                {
                    // A back-listed number is not packed: reserve -1 keeps FromBytes from pairing
                    // a reply entry with it, iSmsID -5 is what the caller sees, and the 8 bytes
                    // already written are withdrawn.
                    SendMsg[i].reserve=-1;      //在退信中-5
                    SendMsg[i].iSmsID=-5;
                    iLen-=8;                    //不发送, 收回已写的lLogID与lLocalID
                }
                else
                {
                    // Msg[i].iStatus
                    if (bFilt)
                    {
                        IntToBytes(1,bT,iStart+iLen);
                    }
                    else
                    {
                        IntToBytes(0,bT,iStart+iLen);
                    }
                    iLen+=4;

                    //Msg[i].dTimer.wYear
                    if(SendMsg[i].dTimer!=null && SendMsg[i].dTimer.get(Calendar.YEAR)>2004)
                    {
                        // The scheduled time is a 16-byte block of eight 2-byte words, written
                        // only for a non-null time after 2004, otherwise skipped whole. Calendar
                        // months count from 0, hence the +1; day-of-week and milliseconds slots
                        // are skipped.
                        WordToBytes(SendMsg[i].dTimer.get(Calendar.YEAR),bT,iStart+iLen);
                        iLen+=2;
                        //Msg[i].dTimer.wMonth
                        WordToBytes(SendMsg[i].dTimer.get(Calendar.MONTH)+1,bT,iStart+iLen);
                        iLen+=2;
                        //Msg[i].dTimer.wDayOfWeek
                        iLen+=2;
                        //Msg[i].dTimer.wDay
                        WordToBytes(SendMsg[i].dTimer.get(Calendar.DAY_OF_MONTH),bT,iStart+iLen);
                        iLen+=2;
                        //Msg[i].dTimer.wHour
                        WordToBytes(SendMsg[i].dTimer.get(Calendar.HOUR_OF_DAY),bT,iStart+iLen);
                        iLen+=2;
                        //Msg[i].dTimer.wMinute
                        WordToBytes(SendMsg[i].dTimer.get(Calendar.MINUTE),bT,iStart+iLen);
                        iLen+=2;
                        //Msg[i].dTimer.wSecond
                        WordToBytes(SendMsg[i].dTimer.get(Calendar.SECOND),bT,iStart+iLen);
                        iLen+=2;
                        //Msg[i].dTimer.wMilliseconds
                        iLen+=2;
                    }
                    else iLen+=16;

                    //Msg[i].strExNum
                    StringToBytes(SendMsg[i].strExNum,bT,iStart+iLen,64);
                    iLen+=64;
                    //Msg[i].strSender
                    StringToBytes("JAVA",bT,iStart+iLen,64);
                    iLen+=64;
                    //Msg[i].strMobile
                    StringToBytes(SendMsg[i].strMobile,bT,iStart+iLen,64);
                    iLen+=64;

                    //Msg[i].Msg
                    lMsgLen_Index=iLen;
                    iLen+=4;
                    lMsgLen_Len=0;
                    if (!bOneMsg)
                    {
                        lMsgLen_Len=StringToBytes(strMsg,bT,iStart+iLen,2400);
                        iLen+=lMsgLen_Len;
                    }


                    IntToBytes(lMsgLen_Len,bT,iStart+lMsgLen_Index);
                    // reserve is the record's index among packed messages; FromBytes pairs reply
                    // entry i with the message whose reserve is i.
                    SendMsg[i].reserve=iSendCount;  //记录对应发送组中的ID
                    iSendCount++;
                }
            }

            // Example: 3 messages with the second back-listed give a count of 2 and reserves 0,
            // -1, 1.
            IntToBytes(iSendCount,bT,iStart+lCount_Index);    //最终的发送数目


            return iLen;
        }

        /**
         * Reply layout: a 112-byte head (three ints, lRetCount, 64-byte error text, 32 reserved
         * bytes), then lRetCount entries of 84 bytes with the send ID at offset 12. Messages
         * matched by no entry keep their current iSmsID.
         */
        public int FromBytes(byte []bT,int iStart)
        {
            int iLen=0;
            int i,j;
            int lSendID;

            // Read only to step past; the values are discarded.
            BytesToInt(bT,iStart+iLen);	// CorpID
            iLen+=4;
            BytesToInt(bT,iStart+iLen);	// CorpUserID
            iLen+=4;
            BytesToInt(bT,iStart+iLen);	// iCount
            iLen+=4;
            lRetCount=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            strErrMsg=BytesToString(bT,iStart+iLen,64);
            iLen+=64; // strErrMsg
            iLen+=32;


            for (i=0; i<lRetCount; i++)
            {
                BytesToInt(bT,iStart+iLen);
                iLen+=4;
                iLen+=4;
                iLen+=4;

                lSendID=BytesToInt(bT,iStart+iLen);
                iLen+=4;
                // Linear search over the batch for each reply entry.
                for(j=0; j<iSendMsgCount; j++)
                {
                    if (SendMsg[j].reserve==i)
                    {
                        SendMsg[j].iSmsID=lSendID;
                        break;
                    }
                }
                iLen+=4;

                BytesToString(bT,iStart+iLen,64);
                iLen+=64; // strSpare
            }

            return iLen;
        }


        public str_Send()
        {
            lRand=0;
            lCorpID=0;
            lUserID=0;
            bLongSms=0;
            bFD=0;
            lMaxMsgLen=lMaxMsgLen_All;
            lMaxMsgLen_long=67;
            bCMFirst=0;
            strCM="";
            lMsgLen=0;
            lCount=0;

            lRetCount=0;
            strErrMsg="";
        };
    }

    /**
     * Ring buffer of 1024 received messages, filled by the reader thread and drained by Sms_Get;
     * iMsgBegin is the next slot to hand out and iMsgEnd the next to fill, so equal indices mean
     * empty.
     */
    private class str_Recv
    {
        public  int lCorpID;            // 本地公司ID
        public  int lUserID;            // 当前登录用户ID

        public 	int lRetCount;          // 返回执行成功的数量
        str_RecvMsg []RecvMsg;

        static final int iMsgAll = 1024; // 存储数量

        int iMsgBegin;
        int iMsgEnd;

        /**
         * Eight-byte request body of corp ID and user ID; Sms_Connect also reuses these bytes as
         * the filter-word request body.
         */
        public int ToBytes(byte []bT,int iStart)
        {
            int iLen=0;

            IntToBytes(lCorpID,bT,iStart+iLen);
            iLen+=4;
            IntToBytes(lUserID,bT,iStart+iLen);
            iLen+=4;

            return iLen;
        }


        /**
         * Synchronized with GetNextMsg on this object. Type 1 records are 444 bytes: ID, two
         * 32-byte numbers, 360-byte text and 16-byte time. Type 2 records are 628 bytes: 48-byte
         * numbers, 416-byte text, 48 skipped bytes, a 40-byte added number, 8 skipped bytes and
         * the time.
         */
        public synchronized int FromBytes(byte []bT,int iStart,int iType)
        {
            int iLen=0;
            lRetCount=BytesToInt(bT,iStart+iLen);
            iLen+=4;

            int iYear=0,iMon=0,iDay=0,iHour=0,iMin=0,iSec=0;

            int i;
            for(i=0; i<lRetCount; i++)	//逐条保存
            {
                RecvMsg[iMsgEnd].iLogID=BytesToInt(bT,iStart+iLen);
                iLen+=4;

                if (iType==1)
                {
                    RecvMsg[iMsgEnd].strSendNum=BytesToString(bT,iStart+iLen,32);
                    iLen+=32;
                    RecvMsg[iMsgEnd].strRecvNum=BytesToString(bT,iStart+iLen,32);
                    iLen+=32;
                    RecvMsg[iMsgEnd].strMsg=BytesToString(bT,iStart+iLen,360);
                    iLen+=360;


                }
                else
                {
                    RecvMsg[iMsgEnd].strSendNum=BytesToString(bT,iStart+iLen,48);
                    iLen+=48;
                    RecvMsg[iMsgEnd].strRecvNum=BytesToString(bT,iStart+iLen,48);
                    iLen+=48;
                    RecvMsg[iMsgEnd].strMsg=BytesToString(bT,iStart+iLen,416);
                    iLen+=416;

                    iLen+=24;
                    iLen+=24;
                    RecvMsg[iMsgEnd].strAddNum=BytesToString(bT,iStart+iLen,40);
                    iLen+=40;
                    iLen+=8;
                }



                // Time words mirror the send side: year, month, skipped day-of-week, day, hour,
                // minute, second, skipped milliseconds.
                iYear=BytesToWord(bT,iStart+iLen);
                iLen+=2;
                iMon=BytesToWord(bT,iStart+iLen);
                iLen+=2;
                iLen+=2;
                iDay=BytesToWord(bT,iStart+iLen);
                iLen+=2;
                iHour=BytesToWord(bT,iStart+iLen);
                iLen+=2;
                iMin=BytesToWord(bT,iStart+iLen);
                iLen+=2;
                iSec=BytesToWord(bT,iStart+iLen);
                iLen+=2;
                iLen+=2;

                // A new Calendar per record; set() leaves its milliseconds at the moment of
                // creation.
                RecvMsg[iMsgEnd].dRecvTime = Calendar.getInstance();
                // Month on the wire counts from 1, Calendar's from 0.
                RecvMsg[iMsgEnd].dRecvTime.set(iYear, iMon - 1, iDay, iHour, iMin, iSec);

                iMsgEnd++;
                // Slot 1023 is followed by slot 0.
                if (iMsgEnd >= iMsgAll) iMsgEnd = 0;
            }
            return iLen;
        }

        /**
         * Copies the oldest message into msg and returns how many remain after it, or -1 with msg
         * untouched when empty. Example: begin 1022 and end 3 copy slot 1022 and return
         * 1024-1023+3 = 4 (slots 1023, 0, 1, 2).
         */
        public synchronized int GetNextMsg(str_RecvMsg msg)
        {
            int iCount=-1;

            if(iMsgBegin==iMsgEnd) return iCount;

            // No wrap between begin and end, so the remaining count is a plain difference.
            if(iMsgBegin<iMsgEnd)
            {
                msg.iLogID =RecvMsg[iMsgBegin].iLogID;
                msg.dRecvTime =RecvMsg[iMsgBegin].dRecvTime;
                msg.strMsg  =RecvMsg[iMsgBegin].strMsg;
                msg.strRecvNum =RecvMsg[iMsgBegin].strRecvNum;
                msg.strSendNum =RecvMsg[iMsgBegin].strSendNum;

                try
                {
                    msg.strAddNum =RecvMsg[iMsgBegin].strAddNum;
                }
                catch(Exception e)
                {

                }

                iMsgBegin++;
                iCount=iMsgEnd-iMsgBegin;
            }
            else{

                msg.iLogID =RecvMsg[iMsgBegin].iLogID;
                msg.dRecvTime =RecvMsg[iMsgBegin].dRecvTime;
                msg.strMsg  =RecvMsg[iMsgBegin].strMsg;
                msg.strRecvNum =RecvMsg[iMsgBegin].strRecvNum;
                msg.strSendNum =RecvMsg[iMsgBegin].strSendNum;
                msg.strAddNum =RecvMsg[iMsgBegin].strAddNum;

                iMsgBegin++;
                // Reading the last slot wraps begin to 0, leaving exactly iMsgEnd messages unread.
                if (iMsgBegin>=iMsgAll)
                {
                    iMsgBegin=0;
                    iCount=iMsgEnd;
                }
                else
                {
                    iCount=iMsgAll-iMsgBegin;
                    iCount+=iMsgEnd;
                }
            }

            return iCount;
        }

        public str_Recv()
        {
            lCorpID=0;
            lUserID=0;
            lRetCount=0;
            iMsgBegin=0;
            iMsgEnd=0;
            // Slots are allocated once and reused; GetNextMsg copies fields out rather than
            // handing out the slot object.
            RecvMsg=new  str_RecvMsg[iMsgAll];

            for (int i=0; i<iMsgAll; i++)
            {
                RecvMsg[i]=new str_RecvMsg();
            }
        };
    }

    /**
     * Delivery-status query for one send ID, and its reply.
     */
    private class str_Status
    {
        public int lCorpID;             // 本地公司ID
        public int lQueryCount;     // 本次查询数量
        public int lSendID;         // 存储的发送ID
        public int lItemID;         // 存储的发送次数
        public int lStatus;         // 返回状态

        public int lRetCount;       // 返回查询成功
        public str_Status()
        {
            lCorpID=0;
            // lStatus starts at -1 and is overwritten only when the reply holds a record.
            lQueryCount=1;
            lSendID=0;
            lItemID=0;
            lStatus=-1;
            lRetCount=0;
        };

        /**
         * Writes 20 bytes of fields and steps over 32 more, 52 in all; the unwritten tail is zero
         * in Sms_Status's fresh buffer.
         */
        public int ToBytes(byte []bT,int iStart)
        {
            int iLen=0;

            IntToBytes(lCorpID,bT,iStart+iLen);
            iLen+=4;
            IntToBytes(lQueryCount,bT,iStart+iLen);
            iLen+=4;
            IntToBytes(lSendID,bT,iStart+iLen);
            iLen+=4;
            IntToBytes(lItemID,bT,iStart+iLen);
            iLen+=4;
            IntToBytes(lStatus,bT,iStart+iLen);
            iLen+=4;

            iLen+=16;
            iLen+=16;

            return iLen;
        }

        /**
         * Reads only the first record; a reply count of 0 leaves lSendID, lItemID and lStatus
         * unchanged.
         */
        public int FromBytes(byte []bT,int iStart)
        {
            int iLen=0;


            lRetCount=BytesToInt(bT,iStart+iLen);
            iLen+=4;

            if (lRetCount>0)
            {
                lSendID=BytesToInt(bT,iStart+iLen);
                iLen+=4;
                lItemID=BytesToInt(bT,iStart+iLen);
                iLen+=4;
                lStatus=BytesToInt(bT,iStart+iLen);
                iLen+=4;
            }

            return iLen;
        }


    }

    /**
     * Balance query sent as corp ID and user ID, and the usable-count reply.
     */
    private class str_KYSms
    {
        public int lCorpID;             // 本地公司ID
        public int lUserID;             // 当前登录用户ID

        public int lRetCount;           // 返回执行成功的数量

        public int lSmsUsed;           // 可用短信
        public int lCorpSmsUsed;          // 公司购买条数
        public int lUserSmsUsed;            // 用户条数

        public int lCorpAdcSmsUsed;

        public str_KYSms()
        {
            lCorpID=0;
            lUserID=0;
            lRetCount=0;
            lSmsUsed=0;
            lCorpSmsUsed=0;
            lUserSmsUsed=0;
        };


        public int ToBytes(byte []bT,int iStart)
        {
            int iLen=0;

            IntToBytes(lCorpID,bT,iStart+iLen);
            iLen+=4;
            IntToBytes(lUserID,bT,iStart+iLen);
            iLen+=4;

            return iLen;
        }


        /**
         * The corp count sits at offset 140 and the user count at 248 of a 332-byte reply; all
         * other slots are skipped.
         */
        public int FromBytes(byte []bT,int iStart)
        {
            int iLen=0;


            iLen+=4;

            iLen+=100;
            iLen+=32;
            iLen+=4;

            //CorpSmsUsed
            lCorpSmsUsed=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            iLen+=4;
            iLen+=32;
            iLen+=32;

            iLen+=32;

            iLen+=4;

            //lUserSmsUsed
            lUserSmsUsed=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            iLen+=4;

            iLen+=60;
            iLen+=4;
            iLen+=4;
            iLen+=4;
            iLen+=4;

            // Usable count is the user count, or the corp count when the user count is -100,
            // capped at the corp count. Example: user 500, corp 300 gives 300; user -100, corp 300
            // gives 300; user 80, corp 300 gives 80.
            lSmsUsed=lUserSmsUsed;
            // -100 表示以公司条数为准
            if (lUserSmsUsed==-100) lSmsUsed=lCorpSmsUsed;
            if(lSmsUsed > lCorpSmsUsed){
                lSmsUsed = lCorpSmsUsed;
            }

            return iLen;
        }
    }

    /**
     * Filter words from the 0x27 reply; str_Send.ToBytes flags any message containing one.
     */
    private class str_Filt
    {
        public int lRetCount=0;          // 返回执行成功的数量
        String []strFilt;
        int iFiltCount;


        public int ToBytes(byte []bT,int iStart)
        {
            int iLen=0;


            return iLen;
        }

        /**
         * A count followed by 64-byte entries. A count of 0 or less skips the loop and sets
         * iFiltCount to that count, so isMsgInFilt then matches nothing.
         */
        public int FromBytes(byte []bT,int iStart)
        {
            int iLen=0;


            lRetCount=BytesToInt(bT,iStart+iLen);
            iLen+=4;

            if (lRetCount>0)
            {
                strFilt=new String[lRetCount];
            }

            int iTemp=0;
            for(iTemp=0; iTemp<lRetCount; iTemp++)	//逐条保存
            {
                strFilt[iTemp]=BytesToString(bT,iStart+iLen,64);
                iLen+=64;
            }

            iFiltCount=lRetCount;

            return iLen;
        }

        //判断文字在不在过滤范围内
        public boolean isMsgInFilt(String strMsg)
        {
            int i;
            // Substring match: true on the first filter word found anywhere in strMsg.
            for (i=0; i<iFiltCount; i++)
            {
                if (strMsg.indexOf(strFilt[i])>=0)
                    return true;
            }
            return false;

        }

        public str_Filt()
        {
            lRetCount=0;

        };


    }

    /**
     * Back list of mobile numbers from the 0xef reply; str_Send.ToBytes leaves those numbers out
     * of a batch.
     */
    private class str_Back
    {
        public int lCorpID=0;
        public int lUserID=0;

        public int lRetCount=0;          // 返回执行成功的数量
        String []strMobile;
        int iMobileCount=0;

        public int ToBytes(byte []bT,int iStart)
        {
            int iLen=0;

            IntToBytes(lCorpID,bT,iStart+iLen);
            iLen+=4;
            IntToBytes(lUserID,bT,iStart+iLen);
            iLen+=4;

            return iLen;
        }

        /**
         * Same layout as the filter list: a count, then 64-byte entries; a count of 0 or less
         * empties the lookup through iMobileCount.
         */
        public int FromBytes(byte []bT,int iStart)
        {
            int iLen=0;


            lRetCount=BytesToInt(bT,iStart+iLen);
            iLen+=4;

            if (lRetCount>0)
            {
                strMobile=new String[lRetCount];
            }

            int iTemp=0;
            for(iTemp=0; iTemp<lRetCount; iTemp++)	//逐条保存
            {
                strMobile[iTemp]=BytesToString(bT,iStart+iLen,64);
                iLen+=64;
            }

            iMobileCount=lRetCount;

            return iLen;
        }

        //判断号码在不在退信表中
        public boolean isInBack(String Mobile)
        {
            int i=0;

            // Exact string equality, so the same number written differently does not match.
            for (i=0; i<iMobileCount; i++)
            {
                if (Mobile.compareTo(strMobile[i])==0)
                    return true;
            }
            return false;

        }

        public str_Back()
        {
            lRetCount=0;

        };


    }


    /**
     * Session-close notice; FromBytes reads user type, user ID and close type, stepping 129 bytes
     * in all.
     */
    private class str_CloseClient   //MSG_TYPE_DEF
    {
        public byte bUserType=0;     // 用户类型
        public int lUserID=0;         // 当前登录用户ID
        public int lCloseType=0;        // 0为重复登录, 客户端将自动断开

        /**
         * Steps 136 bytes: user type padded to 4, user ID, then 128 bytes left as they are.
         */
        public int ToBytes(byte []bT,int iStart)
        {
            int iLen=0;

            bT[iLen]=bUserType;
            iLen+=4;
            IntToBytes(lUserID,bT,iStart+iLen);
            iLen+=4;
            iLen+=128;

            return iLen;
        }
        public int FromBytes(byte []bT,int iStart)
        {
            int iLen=0;

            // Indexes from 0 rather than iStart, which lines up because Process_CloseClient passes
            // 0.
            bUserType=bT[iLen];
            iLen+=1;
            lUserID=BytesToInt(bT,iStart+iLen);
            iLen+=4;
            lCloseType=BytesToInt(bT,iStart+iLen);
            iLen+=4;

            iLen+=120;

            return iLen;
        }

        public str_CloseClient()
        {
            bUserType=0;
            lUserID=0;
            lCloseType=0;
        };
    }


    /************************************************************************
    *   数据变量
    **************************************************************************/

    boolean m_gRun = false;

    /**
     * Filled in place by Process_Login; Sms_Send_Base, Sms_GetCM and Sms_GetMaxLen read its
     * signature, position flag and length limit.
     */
    str_Login m_gLogin;
    int m_gCorpID;	//本地公司ID
    int m_gUserID;	//当前登录者ID(即子帐号登录时的子帐号id,主帐户登录时是主帐户id)

    /**
     * Shared reply slot: a request sets -1000 and waits until a handler overwrites it; the
     * synchronized request methods keep waits from overlapping.
     */
    int m_gStatus =-1; 	//标记最后一次登录状态与成功  -1为默认状态
    int m_gStatus_Send=-1;	//标记发送状态

    /**
     * Milliseconds; Sms_Connect sets it from its seconds argument and it bounds every reply wait.
     */
    long m_gTimeOut= 30 * 1000;

    /**
     * The current connection; run() in any other SmsSocket instance stops once this field no
     * longer refers to it.
     */
    SmsSocket m_gSocket;

    /**
     * Batch of the send in progress, read by Process_Send on the reader thread to store send IDs.
     */
    str_SendMsg m_gSendMsg[];		//该次发送的短信
    int m_gSendMsgCount;	//该次发送的总数
    int m_gCMLocation = 0;				//插入签名信息的位置(当其=0时以后台为准,=1时不用论后台是何情况,都以前置为准,=2时不用论后台是何情况,都以后置为准)

    int g_KYSmsUser = 0;
    int g_KYSmsRalrelix = 0;
    int g_KYSmsAdc = 0;

    /**
     * Selects the 2-byte unit order in StringToBytes and BytesToString.
     */
    boolean m_bWindows = true;

    str_Recv m_gMsgRecv;
    str_Back m_gBack;
    str_Filt m_gFilt;

    public smsSDK()
    {
        m_gLogin = new str_Login();
        m_gMsgRecv=new str_Recv();
        m_gBack=new str_Back();
        m_gFilt=new str_Filt();
        m_gSocket=null;

        Properties prop = System.getProperties();
        String jdkversion=prop.getProperty("java.version");
        // m_bWindows becomes false only when java.version contains 1.5, 1.4 or 1.3; every other
        // version keeps the swapped order.
        if (jdkversion.contains("1.5") || jdkversion.contains("1.4") || jdkversion.contains("1.3") )
        {
            m_bWindows = false;
        }

    }

    /**
     * Drops any earlier session, connects, logs in, then requests received messages, filter words
     * and the back list. Returns 0 on success, -1 if no host connects, -2 on login timeout, -4 or
     * -5 for login states 6 and 7, and -3 for any other non-zero state.
     */
    public synchronized int Sms_Connect(String strHost, int iCorpID, String strLoginName, String strPasswd, int iTimeOut) {

        byte[] bTemp;
        str_Login login;
        int iRet, iLen;
        long lTime, lTime2;

        String Host = strHost;

        if (m_gSocket != null) {
            m_gSocket.DisConnect();
            m_gSocket = null;
        }

        m_gSocket = new SmsSocket();
        m_gTimeOut = iTimeOut * 1000;
        // The caller's host is tried first; it is replaced only by a fallback below.
        iRet = m_gSocket.Connect(Host, DEFAULT_PORT);

        if (iRet >= 0) {
            m_gRun = true;
            m_gSocket.start();
        } else {

            IPConfig config = IPConfig.getInstance();
            // Fallback only for an unknown host (-1) or a failed connect (-2); a -3 goes straight
            // to the failure return.
            if (iRet == -2 || iRet == -1) {
                String[] smsIPs = config.getSmsIP();
                // With a configured list, hosts are tried in order, 20 ms apart, until one
                // connects.
                if (smsIPs.length > 0 && smsIPs[0] != null) {
                    for (String smsIP : config.getSmsIP()) {
                        Host = smsIP;

                        iRet = m_gSocket.Connect(Host, DEFAULT_PORT);
                        if (iRet >= 0) {
                            break;
                        }

                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                } else {
                    // Without a list the host is chosen by corp ID range, e.g. 250000 uses
                    // getSmsIP2; an ID outside 100000..399999 retries the caller's host.
                    if (100000 <= iCorpID && iCorpID <= 199999) {
                        Host = config.getSmsIP1();
                    }

                    if (200000 <= iCorpID && iCorpID <= 299999) {
                        Host = config.getSmsIP2();
                    }

                    if (300000 <= iCorpID && iCorpID <= 399999) {
                        Host = config.getSmsIP3();
                    }

                    iRet = m_gSocket.Connect(Host, DEFAULT_PORT);
                }
            }

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {

            }

            if (iRet < 0) {
                return -1;
            }

            // The thread starts only after a connection exists, so run() does not begin by
            // reconnecting.
            m_gRun = true;
            m_gSocket.start();
        }

        m_gCorpID = iCorpID;

        login = new str_Login();
        login.ucUserType = 2;
        login.lCorpID = iCorpID;
        login.szUserName = strLoginName;
        login.szPasswd = "JAVA:" + strPasswd;

        // Pending marker; Process_Login replaces it with the reply's state byte.
        m_gStatus = -1000;

        bTemp = new byte[256];
        iLen = login.ToBytes(bTemp, 0);
        // If this write fails, nothing sets m_gStatus, so the loop below ends with -2 after
        // m_gTimeOut.
        m_gSocket.SendFrame(0x01, bTemp, iLen);

        lTime = System.currentTimeMillis();
        while (m_gStatus == -1000) {
            lTime2 = System.currentTimeMillis();
            if (lTime2 - lTime < m_gTimeOut) {

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {

                }

            } else {
                m_gStatus = -2;
                break;
            }
        }

        // Example: state 6 returns -4, state 7 returns -5, state 3 returns -3; 0 and the timeout
        // value -2 pass through unchanged.
        if (m_gStatus != 0 && m_gStatus != -2) {
            if (m_gStatus == 6) {
                m_gStatus = -4;
            } else {
                if (m_gStatus == 7) {
                    m_gStatus = -5;
                }
                else {
                    m_gStatus = -3;
                }
            }
        }

        if (m_gStatus == 0) {
            // 取得收信
            str_Recv strRecv = new str_Recv();
            strRecv.lCorpID = m_gCorpID;
            strRecv.lUserID = m_gUserID;
            //判断返回
            m_gStatus = -1000;
            iLen = strRecv.ToBytes(bTemp, 0);
            m_gSocket.SendFrame(0x63, bTemp, iLen);
            // The 8 bytes just written for the message request also serve as the filter-word
            // request body.
            m_gSocket.SendFrame(0x27, bTemp, iLen);
            //取得退信
            str_Back strBack = new str_Back();
            strBack.lCorpID = m_gCorpID;
            strBack.lUserID = m_gUserID;
            iLen = strBack.ToBytes(bTemp, 0);
            m_gSocket.SendFrame(0xef, bTemp, iLen);

            lTime = System.currentTimeMillis();

            while (m_gStatus == -1000) {

                lTime2 = System.currentTimeMillis();
                if (lTime2 - lTime < m_gTimeOut) {

                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {

                    }

                } else {
                    m_gStatus = -2;
                    break;
                }
            }
            m_gStatus = 0; //无论是否出现问题都让它继续登录
        } else {
            // A failed login stops the reader thread and closes the link.
            m_gRun = false;
            m_gSocket.DisConnect();
        }

        return m_gStatus;
    }

    //发送短信
    public int Sms_Send(str_SendMsg[] sendMsg, int iSendCount) {
        return Sms_Send_Base(sendMsg, iSendCount, false);
    }

    public int Sms_Send_LongSms(str_SendMsg[] sendMsg, int iSendCount) {
        return Sms_Send_Base(sendMsg, iSendCount, true);
    }

    /**
     * Packs the batch, sends frame 0x83D and waits for Process_Send. Returns -1 when not running
     * or disconnected, -2 on timeout, -10 if anything throws, otherwise the reply's success count;
     * when that count is 0 and the first message has a negative iSmsID (such as -5 for a
     * back-listed number), that ID is returned instead.
     */
    public synchronized int Sms_Send_Base(str_SendMsg[] sendMsg, int iSendCount, boolean bLongSms) {

        byte[] bTemp;
        str_Send strSend;
        String strRand;
        String strTemp;
        int iLen;
        long lTime, lTime2;

        try {
            if (!m_gRun) {
                return -1;
            }

            if (!m_gSocket.m_bConnect) {
                return -1;
            }

            strRand = "00";
            Random random1 = new Random(System.currentTimeMillis());
            // lRand is the last two digits of 12345 plus a value in 0..999, so 0..99. Example:
            // 12345+678 = 13023 gives 23.
            strTemp = String.valueOf(12345 + ((Math.abs(random1.nextInt())) % 1000));
            strRand = strTemp.substring(strTemp.length() - 2);

            m_gStatus_Send = -1000;

            // 发送短信
            strSend = new str_Send();
            strSend.lRand = Integer.parseInt(strRand, 10);
            strSend.lCorpID = m_gCorpID;
            strSend.lUserID = m_gUserID;
            if (bLongSms) {
                strSend.bLongSms = 1;
            } else {
                strSend.bLongSms = 0;
            }

            strSend.bFD = 0;

            strSend.lMaxMsgLen = m_gLogin.lMaxSmsLen;
            // The long-message limit adds the signature length and subtracts 3. Example: limit 70
            // with a 4-character signature gives 71.
            strSend.lMaxMsgLen_long = m_gLogin.lMaxSmsLen+m_gLogin.szQJCM.length()-3;
            if (m_gLogin.bCMFirst > 0){
                strSend.bCMFirst=1;
            }else{
                strSend.bCMFirst=0;
            }

            // m_gCMLocation 1 or 2 overrides the login's signature position; 0 keeps it.
            if (m_gCMLocation == 1) {
                strSend.bCMFirst = 1;
            }

            if (m_gCMLocation == 2) {
                strSend.bCMFirst = 0;
            }

            //强制发送签名
            strSend.strCM = m_gLogin.szQJCM;
            strSend.lMsgLen = 0;
            strSend.lCount = iSendCount;
            strSend.SendMsg = sendMsg;
            strSend.iSendMsgCount = iSendCount;

            // Must be set before SendFrame, because the reply can be handled on the reader thread
            // any time after the write.
            m_gSendMsg = sendMsg;  //暂存发送组以便发送时填上发送ID
            m_gSendMsgCount = iSendCount;

            // 4096 bytes are reserved per message; iSendCount 0 gives an empty array, so ToBytes
            // throws and the catch below returns -10.
            bTemp = new byte[4096 * iSendCount];

            iLen = strSend.ToBytes(bTemp, 0);
            m_gSocket.SendFrame(0x83D, bTemp, iLen);

            lTime = System.currentTimeMillis();
            while (m_gStatus_Send == -1000) {
                lTime2 = System.currentTimeMillis();
                if (lTime2 - lTime < m_gTimeOut) {

                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }

                } else {
                    m_gStatus_Send = -2;
                    break;
                }

            }


            // Cleared after the wait, so a late reply matches no message.
            m_gSendMsgCount = 0;

            if (m_gStatus_Send == 0) {
                if (sendMsg[0].iSmsID < 0) {
                    return sendMsg[0].iSmsID;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

            m_gStatus_Send = -10;
        }

        return m_gStatus_Send;
    }

    //收信函数
    public synchronized int Sms_Get(str_RecvMsg recvMsg) {
        // Returns the count left after the copied message, or -1 when nothing is queued.
        return m_gMsgRecv.GetNextMsg(recvMsg);
    }

    //状态查询函数
    public synchronized int Sms_Status(int iMsgID) {

        byte []bTemp;
        str_Status strStatus;
        int iLen;
        long lTime, lTime2;

        if (!m_gRun) {
            return -1;
        }

        if (!m_gSocket.m_bConnect) {
            return -1;
        }


        // The result is Process_Status's status, -1 when the reply held no record, or -2 on
        // timeout.
        m_gStatus = -1000;

        strStatus = new str_Status();
        strStatus.lCorpID = m_gCorpID;
        strStatus.lQueryCount = 1;
        strStatus.lSendID = iMsgID;
        strStatus.lStatus = -1;

        bTemp = new byte[256];
        iLen = strStatus.ToBytes(bTemp, 0);
        m_gSocket.SendFrame(0x33, bTemp, iLen);

        lTime = System.currentTimeMillis();
        while (m_gStatus == -1000) {

            lTime2 = System.currentTimeMillis();
            if (lTime2 - lTime < m_gTimeOut) {

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }

            } else {
                m_gStatus = -2;
                break;
            }
        }

        return m_gStatus;
    }

    /**
     * Returns 0 when the balance query yields a positive count, otherwise its result unchanged;
     * the three counters are copied into KYSmsRet in every case.
     */
    public synchronized int Sms_KYSms_Adc(str_KYSmsRet KYSmsRet) {

        int lRet;

        lRet = Sms_KYSms();
        if (lRet > 0) {
            lRet = 0;
        }

        KYSmsRet.iRet = lRet;
        KYSmsRet.iKYSms_User = g_KYSmsUser;
        KYSmsRet.iKYSms_Ralrelix = g_KYSmsRalrelix;
        KYSmsRet.iKYSms_Adc = g_KYSmsAdc;

        return lRet;
    }

    // 返回可用条数
    public synchronized int Sms_KYSms() {

        byte []bTemp;
        str_KYSms strKYSms;
        int iLen;
        long lTime, lTime2;

        if (!m_gRun) {
            return -1;
        }

        if (!m_gSocket.m_bConnect) {
            return -1;
        }

        // Process_KYSms ends this wait with the usable count, so the method returns that count, or
        // -2 on timeout.
        m_gStatus = -1000;

        strKYSms = new str_KYSms();
        strKYSms.lCorpID = m_gCorpID;
        strKYSms.lUserID = m_gUserID;

        bTemp = new byte[256];
        iLen = strKYSms.ToBytes(bTemp, 0);

        m_gSocket.SendFrame(0x25, bTemp, iLen);

        lTime = System.currentTimeMillis();
        while (m_gStatus == -1000) {
            lTime2 = System.currentTimeMillis();
            if (lTime2 - lTime < m_gTimeOut) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }

            } else {
                m_gStatus = -2;
                break;
            }
        }

        return m_gStatus;
    }

    //是否已经登录
    public synchronized boolean Sms_IsLogined() {

        // Checks only that a session was started, not m_bConnect, so it stays true while run() is
        // reconnecting.
        if (m_gRun && m_gSocket != null) {
            return true;
        }

        return false;
    }

    public synchronized void Sms_DisConnect() {

        // Clearing m_gRun and m_gSocket makes the reader thread leave its loop, after which it
        // calls DisConnect on itself again.
        m_gRun = false;
        if (m_gSocket != null) {
            m_gSocket.DisConnect();
            m_gSocket = null;
        }

    }

    //返回本公司签名
    public synchronized String Sms_GetCM() {
        return m_gLogin.szQJCM;
    }

    //返回本公司单条短信最大字数
    public synchronized int Sms_GetMaxLen() {
        return m_gLogin.lMaxSmsLen;
    }

    //设置发送短信的签名位置
    public void Sms_SetCMLocation(int Location) {
        // Not synchronized; the value is read at the next Sms_Send_Base.
        m_gCMLocation = Location;
    }

    //字节换算整形
    private int BytesToInt(byte []bT,int iStart) {

        // Little-endian: byte 0 is lowest. Each byte is made unsigned before weighting; the top
        // byte's product overflows int and wraps to the correct signed result, e.g. FF FF FF FF
        // gives -1.
        int lRet = 0;
        int value;
        value=bT[iStart + 0];
        if (value<0) value+=256;
        lRet=value;

        value=bT[iStart + 1];
        if (value<0) value+=256;
        lRet+= value*256;

        value=bT[iStart + 2];
        if (value<0) value+=256;
        lRet+= value*256*256;

        value=bT[iStart + 3];
        if (value<0) value+=256;
        lRet+= value*256*256*256;
        return lRet;
    }

    //字节换算字
    private int BytesToWord(byte []bT,int iStart) {

        // Unsigned 16-bit little-endian, 0..65535; e.g. bytes 232, 7 give 2024.
        int lRet = 0;
        int value;
        value=bT[iStart + 0];
        if (value<0) value+=256;
        lRet=value;

        value=bT[iStart + 1];
        if (value<0) value+=256;
        lRet+= value*256;
        return lRet;
    }

    //整形换算字节
    private int IntToBytes(int iValue, byte []bT,int iStart) {

        // Low byte first, matching BytesToInt; the return value is just the input.
        bT[iStart + 0] = (byte)iValue;
        bT[iStart + 1] = (byte)(iValue >> 8);
        bT[iStart + 2] = (byte)(iValue >> 16);
        bT[iStart + 3] = (byte)(iValue >> 24);
        return iValue;
    }

    //字换算字节
    private int WordToBytes(int iValue, byte []bT,int iStart) {

        // Low byte first; 2024 becomes 232, 7.
        bT[iStart + 0] = (byte)(iValue % 256);
        bT[iStart + 1] = (byte)(iValue / 256 % 256);
        return iValue;
    }

    //UNICODE换算为字节数组
    private int StringToBytes(String strValue, byte []bT,int iStart,int iMaxLen) {

        int i;
        byte []bT2 = new byte[0];
        try {
            // Java's UNICODE charset puts a 2-byte byte-order mark before the big-endian units, so
            // the loop starts at index 2; if encoding throws, bT2 stays empty.
            bT2 = strValue.getBytes("UNICODE");
        } catch (UnsupportedEncodingException e) {
        }

        i = 2;
        // Output offset is i-2, and the bound keeps at most (iMaxLen-4)/2 units, e.g. 30 units for
        // a 64-byte field.
        for (i = 2; i < bT2.length && i < iMaxLen-2; i += 2) {

            // With m_bWindows the two bytes of each unit are swapped, putting the low byte first.
            if (m_bWindows) {
                bT[iStart + (i-2)] = bT2[i + 1];
                bT[iStart + (i-2) + 1] = bT2[i];
            } else {
                bT[iStart + (i-2)] = bT2[i];
                bT[iStart + (i-2) + 1] = bT2[i + 1];
            }
        }

        // The terminator goes at offset i, not i-2. Example: "AB" leaves i at 6, so units fill
        // offsets 0..3, offsets 4 and 5 are not written, zeros go at 6 and 7 and 8 is returned; a
        // string cut to a 64-byte field gets zeros at 62 and 63 and returns 64.
        bT[iStart + i] = 0;
        i += 1;
        bT[iStart + i] = 0;
        i += 1;
        return i;
    }

    //字节数组换算为UNICODE
    private String BytesToString(byte []bT,int iStart,int iLen) {

        int i;
        int iLen2 = 0;

        // Two extra bytes hold the byte-order mark in front of the copied units.
        byte []bT2 = new byte[iLen + 2];

        if (m_bWindows) {
            // Both branches decode the wire as low byte first: with m_bWindows each pair is
            // swapped behind a big-endian mark, otherwise copied as-is behind a little-endian
            // mark.
            bT2[0] = -2;
            bT2[1] = -1;
        } else {
            bT2[0] = -1;
            bT2[1] = -2;
        }

        iLen2 += 2;
        for (i = 0; i < iLen; i += 2) {

            if (m_bWindows) {
                bT2[iLen2] = bT[iStart + i + 1];
                bT2[iLen2 + 1] = bT[iStart + i];
            } else {
                bT2[iLen2] = bT[iStart + i];
                bT2[iLen2 + 1] = bT[iStart + i + 1];
            }

            // The 00 00 terminator is copied but iLen2 is not advanced past it, so it is excluded;
            // without a terminator all iLen bytes are decoded.
            if (bT[iStart + i] == 0 && bT[iStart + i + 1] == 0) {
                break;
            }

            iLen2 += 2;
        }

        String result = "";
        try {

            // The decoder reads the mark first; iLen2 counts the mark plus the copied units.
            result = new String(bT2,0, iLen2, "UNICODE");

        } catch (UnsupportedEncodingException e) {

        }

        return result;
    }

    /**
     * Appends one line per call, reopening the file in append mode each time; IO errors are
     * printed and not thrown.
     */
    private void writerLog(String log)
    {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter("c:\\log.txt",true));
            bw.write(log);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
