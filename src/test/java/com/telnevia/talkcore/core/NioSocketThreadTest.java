/*
 * Drives NioSocketThread against a real loopback ServerSocket. setUp starts the thread and a
 * server on a free port; each test queues a SocketConnection with enqueueConnect and accepts it
 * with a blocking accept. Callbacks run on the socket thread, so the Listener hands them to
 * blocking queues and the test polls those with 5-second timeouts instead of asserting at once.
 * tearDown stops the thread before closing the server.
 */
package com.telnevia.talkcore.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The socket thread is a HandlerThread, hence Robolectric; the peer is a plain server socket on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NioSocketThreadTest {

    private NioSocketThread thread;
    private ServerSocket server;

    /** Records the callbacks, which come on the socket thread; onReceive reads what arrived. */
    private static class Listener implements NioSocketThread.ConnectionListener {
        /**
         * Gets TRUE when a connect succeeds, and FALSE when it fails or when an open connection is
         * lost.
         */
        final BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
        final BlockingQueue<Byte> received = new LinkedBlockingQueue<>();

        @Override
        public void onReceive(NioSocketThread.SocketConnection connection) {
            ByteBuffer b = ByteBuffer.allocate(64);
            // A callback may deliver fewer bytes than the peer wrote. Each byte is queued on its
            // own, so the test does not depend on how reads are chunked. A negative n skips the
            // loop.
            int n = connection.read(b);
            for (int i = 0; i < n; i++) {
                received.add(b.get(i));
            }
        }

        @Override
        public void onConnectResult(NioSocketThread.SocketConnection connection, boolean success) {
            results.add(success);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort reports later.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Makes accept give up after 5 seconds, so a connect that never arrives fails the test
        // instead of hanging it.
        server.setSoTimeout(5000);
        thread = new NioSocketThread();
        thread.start();
    }

    @After
    public void tearDown() throws Exception {
        thread.stop();
        server.close();
    }

    private NioSocketThread.SocketConnection connect(Listener l, int port) {
        NioSocketThread.SocketConnection c = new NioSocketThread.SocketConnection();
        c.configure("127.0.0.1", port, l, 1);
        thread.enqueueConnect(c);
        return c;
    }

    private static Socket accept(ServerSocket server) throws Exception {
        Socket s = server.accept();
        // The same 5-second limit applies to reads from the peer's socket.
        s.setSoTimeout(5000);
        return s;
    }

    @Test
    public void connectionSendsAndReceivesUntilThePeerCloses() throws Exception {
        Listener l = new Listener();
        NioSocketThread.SocketConnection c = connect(l, server.getLocalPort());
        Socket peer = accept(server);
        assertEquals(Boolean.TRUE, l.results.poll(5, TimeUnit.SECONDS));

        // a frame larger than the 4 KB send buffer plus one more block
        byte[] big = new byte[10000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        c.append(big, 0, big.length);
        // Offset 1 and length 2 send only the bytes 2 and 3, and they must follow the 10000 bytes
        // in the order they were appended.
        c.append(new byte[] {1, 2, 3}, 1, 2);
        byte[] got = new byte[big.length + 2];
        // readFully blocks until all 10002 bytes have arrived, however the thread splits its
        // writes.
        new DataInputStream(peer.getInputStream()).readFully(got);
        byte[] expected = new byte[big.length + 2];
        System.arraycopy(big, 0, expected, 0, big.length);
        expected[big.length] = 2;
        expected[big.length + 1] = 3;
        assertArrayEquals(expected, got);

        peer.getOutputStream().write(new byte[] {9, 8});
        assertEquals(Byte.valueOf((byte) 9), l.received.poll(5, TimeUnit.SECONDS));
        assertEquals(Byte.valueOf((byte) 8), l.received.poll(5, TimeUnit.SECONDS));

        // end of stream releases the connection and reports it lost
        peer.close();
        assertEquals(Boolean.FALSE, l.results.poll(5, TimeUnit.SECONDS));
        // After the loss, reading from the connection reports end of stream.
        assertEquals(-1, c.read(ByteBuffer.allocate(4)));
    }

    @Test
    public void refusedConnectReportsFailure() throws Exception {
        int port = server.getLocalPort();
        // Closing the server first makes the connect refused.
        server.close();
        Listener l = new Listener();
        connect(l, port);
        assertEquals(Boolean.FALSE, l.results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void closeAndTheLastReleaseShutTheSockets() throws Exception {
        Listener l1 = new Listener();
        Listener l2 = new Listener();
        NioSocketThread.SocketConnection c1 = connect(l1, server.getLocalPort());
        InputStream in1 = accept(server).getInputStream();
        connect(l2, server.getLocalPort());
        InputStream in2 = accept(server).getInputStream();
        assertEquals(Boolean.TRUE, l1.results.poll(5, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, l2.results.poll(5, TimeUnit.SECONDS));

        // the owner's close tears the socket down without calling the owner back
        c1.close();
        // The peer sees end of stream once c1's socket is closed.
        assertEquals(-1, in1.read());

        // two owners: the thread runs on until the second one lets go
        thread.acquire();
        thread.release();
        // A new connection still works after the extra acquire and one release, which shows the
        // thread is still running.
        NioSocketThread.SocketConnection c3 = connect(new Listener(), server.getLocalPort());
        Socket peer3 = accept(server);
        c3.append(new byte[] {5}, 0, 1);
        assertEquals(5, peer3.getInputStream().read());

        // This release balances the thread's own hold. Both remaining sockets then see end of
        // stream.
        thread.release();
        assertEquals(-1, in2.read());
        assertEquals(-1, peer3.getInputStream().read());
        // l1 received only its TRUE, and l2 was never told its connection was lost.
        assertTrue(l1.results.isEmpty());
        assertFalse(l2.results.contains(Boolean.FALSE));
    }
}
