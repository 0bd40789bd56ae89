/*
 * Reads the fallback server addresses once from the classpath resource /ipconfig.properties and
 * hands them out through one shared instance. The constructor is private, so getInstance is the
 * only way in; it is synchronized so two threads can't both build the instance, and the values
 * never change after that first call.
 */
package ralrelix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

// 备用服务器地址, 读自 ipconfig.properties
public class IPConfig {

    /**
     * Built on the first getInstance call and reused by every later one.
     */
    private static IPConfig m_gInstance = null;

    String []m_strSmsIP;            // 依次尝试的服务器地址
    String m_strSmsIP1;             // 公司ID 1xxxxx 的服务器
    String m_strSmsIP2;             // 公司ID 2xxxxx 的服务器
    String m_strSmsIP3;             // 公司ID 3xxxxx 的服务器

    private IPConfig()
    {
        Properties prop = new Properties();
        // A missing resource or a failed load leaves prop empty, so every address below becomes
        // empty instead of the constructor failing.
        InputStream is = IPConfig.class.getResourceAsStream("/ipconfig.properties");
        if (is != null) {
            try {
                prop.load(is);
                is.close();
            } catch (IOException e) {
            }
        }

        String strSmsIP = prop.getProperty("smsIP", "").trim();
        // An empty smsIP gives a zero-length array rather than one empty entry; spaces around
        // commas are dropped, so "a , b" gives {"a", "b"}.
        m_strSmsIP = strSmsIP.length() > 0 ? strSmsIP.split("\\s*,\\s*") : new String[0];
        m_strSmsIP1 = prop.getProperty("smsIP1", "").trim();
        m_strSmsIP2 = prop.getProperty("smsIP2", "").trim();
        m_strSmsIP3 = prop.getProperty("smsIP3", "").trim();
    }

    public static synchronized IPConfig getInstance()
    {
        if (m_gInstance == null) {
            m_gInstance = new IPConfig();
        }
        return m_gInstance;
    }

    public String[] getSmsIP()
    {
        return m_strSmsIP;
    }

    public String getSmsIP1()
    {
        return m_strSmsIP1;
    }

    public String getSmsIP2()
    {
        return m_strSmsIP2;
    }

    public String getSmsIP3()
    {
        return m_strSmsIP3;
    }
}
