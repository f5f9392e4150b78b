/*
 * Runs all sockets on one HandlerThread that both handles messages and polls a shared NIO
 * Selector. start() creates the selector, thread and handler. enqueueConnect posts MSG_CONNECT,
 * whose handling opens a non-blocking channel registered with its connection attached and starts a
 * MSG_OPEN message that re-posts itself, so each round runs pollEvents. pollEvents hands connect,
 * read and write readiness to each SocketConnection, then lets every registered connection adjust
 * its interest set or finish a pending close. When release() drops the reference count to zero,
 * stop() posts MSG_QUIT, which releases every connection and ends the thread.
 */
package com.telnevia.talkcore.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Socket线程，公用线程
 */
public class NioSocketThread implements Handler.Callback {

    /**
     * 未连接
     */
    public static final int STATE_IDLE = 0;
    /**
     * 连接中
     */
    public static final int STATE_CONNECTING = 1;
    /**
     * 已连接
     */
    public static final int STATE_CONNECTED = 2;
    /**
     * 即将关闭
     */
    public static final int STATE_CLOSING = 3;

    public static final int MSG_OPEN = 1001;
    public static final int MSG_CONNECT = 1002;
    public static final int MSG_QUIT = 1003;

    /**
     * Initial capacity of each connection's send buffer, and the minimum step by which append
     * grows it: 4096 bytes.
     */
    public static final int BUFFER_SIZE = 1024 * 4;

    private HandlerThread thread;
    /**
     * Set to null by stop() before MSG_QUIT is posted, so the MSG_OPEN loop stops re-posting
     * itself and later stop() calls return early.
     */
    private Handler handler;
    /**
     * Shared by all connections; each SocketChannel registers here with its SocketConnection as
     * attachment, which pollEvents and MSG_QUIT cast back.
     */
    private Selector selector;
    /**
     * Starts at 1 for the owner that called start(); each acquire() adds a holder, and release()
     * stops the thread when the count reaches 0.
     */
    private int refCount = 1;

    /**
     * 启动
     */
    public void start() {
        // Errors are only printed; if opening the selector fails, handler and thread stay null.
        try {
            this.selector = Selector.open();
            this.thread = new HandlerThread("nio-socket-thread");
            this.thread.start();
            this.handler = new Handler(thread.getLooper(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接
     */
    public void enqueueConnect(SocketConnection conn) {
        try {
            // The flag is set under the connection's lock before posting, so a close() that clears
            // it afterwards makes connect() skip the queued request.
            synchronized (conn) {
                conn.connectQueued = true;
            }
            this.handler.obtainMessage(MSG_CONNECT, conn).sendToTarget();
            // Wakes a select(200) in progress, so the handler thread, busy in pollEvents, reaches
            // the MSG_CONNECT message without waiting out the timeout.
            this.selector.wakeup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 引用计数
     */
    public synchronized void acquire() {
        ++this.refCount;
    }

    /**
     * 引用计数
     */
    public synchronized void release() {
        // A count already at zero or below is left alone, so extra release() calls do not call
        // stop() again. Example: start, one acquire, then two releases go 1, 2, 1, 0, and only the
        // last release stops the thread.
        if (this.refCount < 1) {
            return;
        }
        --this.refCount;
        if (this.refCount < 1) {
            stop();
        }
    }

    /**
     * 停止
     */
    public void stop() {
        // The handler is cleared before the quit message is posted, so a second stop() finds null
        // and returns, and the MSG_OPEN branch in handleMessage stops re-posting.
        Handler handler = this.handler;
        this.handler = null;
        if (handler == null) {
            return;
        }
        // exit thread
        handler.sendEmptyMessage(MSG_QUIT);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Poll loop: each MSG_OPEN runs one pollEvents round, blocking up to 200 ms, then
            // posts the next one while a handler is set, so other messages are handled between
            // rounds.
            case MSG_OPEN:
                this.pollEvents();
                Handler handler = this.handler;
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_OPEN);
                }
                break;
            case MSG_CONNECT:
                SocketConnection conn = (SocketConnection) msg.obj;
                conn.connect(this.selector);
                Handler handler0 = this.handler;
                // Only one MSG_OPEN is kept pending, so several connects do not start parallel
                // poll chains.
                if (handler0 != null && !handler0.hasMessages(MSG_OPEN)) {
                    handler0.sendEmptyMessage(MSG_OPEN);
                }
                break;
            case MSG_QUIT:
                Handler target = msg.getTarget();

                // Removing all pending messages, including the next MSG_OPEN, ends the poll loop
                // before the selector is closed below.
                this.handler = null;
                target.removeCallbacksAndMessages(null);
                if (this.selector != null) {
                    for (SelectionKey key : this.selector.keys()) {
                        // Each key is cancelled and its connection released, which closes the
                        // channel; listeners are not called on this path.
                        SocketConnection conn3 = (SocketConnection) key.attachment();
                        key.cancel();
                        conn3.release();
                    }
                    try {
                        this.selector.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.selector = null;
                }
                this.thread.quit();
                this.thread = null;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 处理事件
     */
    private void pollEvents() {
        // count stays 0 when select throws, so that round skips dispatch and only runs the
        // interest update below.
        int count = 0;
        try {
            count = this.selector.select(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (count > 0) {
            Set<SelectionKey> selectedKeys = this.selector.selectedKeys();
            // The selected set is copied and cleared before dispatch, so callbacks that cancel
            // keys or release connections do not disturb the iteration, and no key is handled
            // again in a later round.
            Iterator<SelectionKey> iterator = new ArrayList<SelectionKey>(selectedKeys).iterator();
            selectedKeys.clear();
            while (iterator.hasNext()) {
                SelectionKey key = iterator.next();
                iterator.remove();
                try {
                    SocketConnection conn = (SocketConnection) key.attachment();
                    // Only one event per key is handled per round, checked in this order: connect
                    // completion, then readable (the listener pulls bytes via read()), then
                    // writable (flush of the pending send buffer).
                    if (key.isConnectable()) {
                        conn.finishConnect();
                    } else if (key.isReadable()) {
                        conn.notifyReceive();
                    } else if (key.isWritable()) {
                        conn.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs every round, even with no events. A close() from another thread is completed here
        // by updateInterest after the wakeup it sends, and bytes appended since the last round get
        // OP_WRITE added.
        Set<SelectionKey> selectedKeys = this.selector.keys();
        for (SelectionKey key : new ArrayList<SelectionKey>(selectedKeys)) {
            SocketConnection conn = (SocketConnection) key.attachment();
            conn.updateInterest();
        }
    }

    /**
     * Ignores its argument, so every log(...) call in this class has no effect.
     */
    private static void log(String params) {
    }

    /**
     * Socket连接回调
     */
    public interface ConnectionListener {
        /**
         * 收到数据
         */
        void onReceive(SocketConnection connection);

        /**
         * 连接结果
         */
        void onConnectResult(SocketConnection connection, boolean success);
    }

    /**
     * 连接
     */
    public static class SocketConnection {

        public String host;
        public int port;
        public int id;
        public ConnectionListener listener;
        /**
         * Non-null only between connect() and release(); read() returns -1 while it is null.
         */
        private SocketChannel channel;
        /**
         * Kept in write mode: position counts the bytes appended but not yet sent.
         */
        private ByteBuffer buffer;
        private SelectionKey key;
        /**
         * Moves from IDLE to CONNECTING in connect(), to CONNECTED in finishConnect(), to CLOSING
         * in close(), and back to IDLE in release() from any state.
         */
        private int state = STATE_IDLE;
        /**
         * Set by enqueueConnect and cleared by connect() or close(); connect() only proceeds while
         * it is true.
         */
        private boolean connectQueued;

        public SocketConnection() {
            this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
        }

        @Override
        public String toString() {
            return hashCode() + ":host=" + this.host + ",port=" + this.port + ",id=" + this.id + ",state=" + this.state;
        }

        /**
         * 配置连接参数
         */
        public void configure(final String host, int port, ConnectionListener listener, int reqId) {
            // Clearing the buffer when the connection is reconfigured discards any bytes not yet
            // sent.
            this.host = host;
            this.port = port;
            this.listener = listener;
            this.id = reqId;
            ((Buffer) this.buffer).clear();
        }

        /**
         * 读取数据
         */
        public int read(ByteBuffer buffer) {
            // Returns the byte count from the channel, 0 when nothing is available, or -1 when
            // there is no channel, the peer closed the stream, or reading failed.
            if (this.channel == null) {
                return -1;
            }
            int read = -1;
            try {
                read = this.channel.read(buffer);
                log(hashCode() + ":recv:" + read);
                if (read < 0) {
                    // The listener is read before release(), which sets it to null, so the end of
                    // stream still reaches it as a failed connect result.
                    ConnectionListener listener = this.listener;
                    release();
                    if (listener != null) {
                        listener.onConnectResult(this, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ConnectionListener listener = this.listener;
                release();
                if (listener != null) {
                    listener.onConnectResult(this, false);
                }
            }
            return read;
        }

        /**
         * 发送数据
         */
        public synchronized void append(byte[] bytes, int off, int len) {
            // The buffer stays in write mode, its position being the count of unsent bytes. Each
            // call grows it by one BUFFER_SIZE, or by len when len is larger; e.g. 4000 pending in
            // 4096 plus 200 new gives capacity 8192 holding 4200.
            if (len > this.buffer.remaining()) {
                ByteBuffer b = ByteBuffer.allocate(this.buffer.capacity() + Math.max(len, BUFFER_SIZE));
                ((Buffer) this.buffer).flip();
                b.put(this.buffer);
                this.buffer = b;
            }
            this.buffer.put(bytes, off, len);
        }

        /**
         * 关闭
         */
        public synchronized void close() {
            // Listener, id and the queue flag are cleared even when idle, so a connect already
            // queued is skipped and no callbacks follow.
            this.listener = null;
            this.id = 0;
            this.connectQueued = false;
            if (this.state == STATE_IDLE || this.state == STATE_CLOSING) {
                return;
            }
            log(hashCode() + ":close!");
            // Teardown is left to the selector thread: the wakeup makes the current select return,
            // and that round's updateInterest sees CLOSING and calls release().
            state = STATE_CLOSING;
            SelectionKey key = this.key;
            if (key != null) {
                key.selector().wakeup();
            }
        }

        private synchronized void flush() {
            // With nothing pending, OP_WRITE is dropped so the selector stops reporting the socket
            // as writable every round.
            if (this.buffer.position() == 0) {
                this.key.interestOps(SelectionKey.OP_READ);
                return;
            }
            ((Buffer) this.buffer).flip();
            try {
                // A non-blocking write may send only part of the data, and compact moves the rest
                // to the front. Example: with 4200 pending and 3000 written, position becomes 1200
                // and OP_WRITE stays set for the next round.
                int write = this.channel.write(this.buffer);
                log(hashCode() + ":send:" + write);
                this.buffer.compact();
                if (this.buffer.position() == 0) {
                    this.key.interestOps(SelectionKey.OP_READ);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ConnectionListener listener = this.listener;
                release();
                if (listener != null) {
                    listener.onConnectResult(this, false);
                }
            }
        }

        /**
         * 资源释放
         */
        public void release() {
            // A second call returns at once. Otherwise the connection becomes IDLE, loses its
            // listener and id, cancels its key, closes its channel and drops unsent bytes, and it
            // can then be configured and queued again.
            if (this.state == STATE_IDLE) {
                return;
            }
            log(hashCode() + ":release!");
            this.state = STATE_IDLE;
            this.listener = null;
            this.id = 0;
            if (this.key != null) {
                this.key.cancel();
                this.key = null;
            }
            if (this.channel != null) {
                try {
                    this.channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.channel = null;
            }
            ((Buffer) this.buffer).clear();
        }

        /**
         * Only tells the listener that data is readable; the listener pulls bytes through read().
         * Exceptions it throws are printed and do not stop the poll round.
         */
        private void notifyReceive() {
            log(hashCode() + ":checkRecv!");
            ConnectionListener listener = this.listener;
            if (listener == null) {
                return;
            }
            try {
                listener.onReceive(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private synchronized void updateInterest() {
            if (this.state == STATE_CLOSING) {
                log(hashCode() + ":Drop!");
                release();
            } else if (this.state == STATE_CONNECTED) {
                // Adds OP_WRITE only when the interest is exactly OP_READ, so nothing happens
                // while a write is already wanted or before finishConnect has set OP_READ.
                if (this.key.interestOps() == SelectionKey.OP_READ && this.buffer.position() > 0) {
                    this.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                }
            }
        }

        private void finishConnect() {
            // When the state has moved on, for example to CLOSING, interest switches to OP_READ so
            // connect readiness is not reported again; updateInterest then releases it.
            if (this.state != STATE_CONNECTING) {
                this.key.interestOps(SelectionKey.OP_READ);
                return;
            }
            boolean success = false;
            try {
                if (this.channel.isConnectionPending()) {
                    log(hashCode() + ":connected!");
                    // A false return or an IOException leaves success false, which releases the
                    // connection and reports failure; on success the socket timeout becomes 30
                    // minutes (1,800,000 ms).
                    success = this.channel.finishConnect();
                    this.channel.socket().setSoTimeout(30 * 60 * 1000);
                } else {
                    success = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            ConnectionListener listener = this.listener;
            if (success) {
                synchronized (this) {
                    // Re-checked under the lock because close() on another thread may have set
                    // CLOSING since the check above; that state is then kept for updateInterest.
                    if (this.state == STATE_CONNECTING) {
                        this.state = STATE_CONNECTED;
                    }
                }
                this.key.interestOps(SelectionKey.OP_READ);
            } else {
                log(hashCode() + ":connect failed!");
                release();
            }
            if (listener != null) {
                listener.onConnectResult(this, success);
            }
        }

        /**
         * 连接
         */
        private void connect(Selector selector) {
            synchronized (this) {
                // Only an idle connection with its queue flag set connects, so duplicate
                // MSG_CONNECT messages and requests cancelled by close() are dropped.
                if (this.state != STATE_IDLE || !this.connectQueued) {
                    return;
                }
                this.connectQueued = false;
                this.state = STATE_CONNECTING;
            }
            ConnectionListener listener = this.listener;
            try {
                // The constructor tries to resolve the host; an unresolved address is reported as
                // a failed connect without opening a channel.
                final InetSocketAddress remote = new InetSocketAddress(this.host, this.port);
                if (remote.isUnresolved()) {
                    // DNS解析失败
                    release();
                    if (listener != null) {
                        listener.onConnectResult(this, false);
                    }
                    return;
                }
                this.channel = SocketChannel.open();
                this.channel.configureBlocking(false);
                // Registered for OP_CONNECT, with this connection as attachment, before connect()
                // is called; pollEvents calls finishConnect when the selector reports it. The
                // socket timeout is then set to 3000 ms.
                this.key = this.channel.register(selector, SelectionKey.OP_CONNECT, this);
                this.channel.socket().setSoTimeout(3000);
                log(hashCode() + ":connect:" + remote);
                this.channel.connect(remote);
            } catch (Exception e) {
                e.printStackTrace();
                release();
                if (listener != null) {
                    listener.onConnectResult(this, false);
                }
            }
        }
    }
}
