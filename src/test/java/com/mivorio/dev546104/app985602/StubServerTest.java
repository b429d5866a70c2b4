package com.mivorio.dev546104.app985602;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StubServerTest {

    @Test
    public void statusPageCountsTheStreamConnections() throws Exception {
        StubServer server = new StubServer(0, new File("stubs/media"));
        try {
            server.setSongTitle("Song, with a comma");
            Socket first = listen(server);
            Socket second = listen(server);
            assertEquals("<html><body>2,1,2,32,1,16,Song, with a comma</body></html>", status(server));

            first.close();
            String expected = "<html><body>1,1,2,32,1,16,Song, with a comma</body></html>";
            for (int i = 0; i < 50 && !expected.equals(status(server)); i++) {
                Thread.sleep(100);
            }
            assertEquals(expected, status(server));
            second.close();
        } finally {
            server.stop();
        }
    }

    private static Socket listen(StubServer server) throws Exception {
        Socket socket = new Socket("127.0.0.1", server.getPort());
        socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // The headers and the first audio bytes have arrived once this returns.
        InputStream in = socket.getInputStream();
        in.read(new byte[200]);
        return socket;
    }

    private static String status(StubServer server) throws Exception {
        try (Scanner scanner = new Scanner(new URL("http://127.0.0.1:" + server.getPort() + "/7.html").openStream(),
                "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
