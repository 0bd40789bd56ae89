package stubs;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Starts a stand-in of stubs/ as its own process, as the README does, and waits until it listens.
public class StubProcess {

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // source: the stand-in's file in stubs/; its output goes to target/<name>.log
    public static Process start(String source, int port, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/" + source));
        command.addAll(Arrays.asList(args));
        Process stub = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/" + source.replace(".java", ".log"))).start();
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket s = new Socket("localhost", port)) {
                return stub;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !stub.isAlive()) {
                    stub.destroy();
                    throw e;
                }
            }
        }
    }
}
