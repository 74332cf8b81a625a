// Part of the Play services wearable stand-in (no public counterpart): one end of a channel
// between the phone side and the watch side. Each direction is an in-memory pipe: what one end
// writes, the other end reads; closing an end's output makes the other end read the end of the
// stream and get onInputClosed. close(errorCode) closes the channel and the other end's services
// get onChannelClosed(CLOSE_REASON_REMOTE_CLOSE, errorCode). Serves both API generations.
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Every GoogleApiClient argument below is ignored, and each PendingResult is built around a result
 * computed before the method returns, whereas Play services sends these calls through the client
 * and completes their results later.
 */
final class WearChannel implements Channel, ChannelClient.Channel {
    static final int OPENED = 0;
    static final int INPUT_CLOSED = 1;
    static final int CLOSED = 2;

    final Context context;
    final String localNodeId;
    private final String nodeId;
    private final String path;
    private final Pipe in;
    private final Pipe out;
    private final boolean[] closed;
    private WearChannel peer;

    private WearChannel(Context context, String localNodeId, String nodeId, String path, Pipe in, Pipe out,
                        boolean[] closed) {
        this.context = context;
        this.localNodeId = localNodeId;
        this.nodeId = nodeId;
        this.path = path;
        this.in = in;
        this.out = out;
        this.closed = closed;
    }

    /** The opener's end and the receiver's end of a new channel. */
    static WearChannel[] open(Context context, String opener, String receiver, String path) {
        Pipe toReceiver = new Pipe();
        Pipe toOpener = new Pipe();
        boolean[] closed = new boolean[1];
        WearChannel openerEnd = new WearChannel(context, opener, receiver, path, toOpener, toReceiver, closed);
        WearChannel receiverEnd = new WearChannel(context, receiver, opener, path, toReceiver, toOpener, closed);
        openerEnd.peer = receiverEnd;
        receiverEnd.peer = openerEnd;
        toReceiver.reader = receiverEnd;
        toOpener.reader = openerEnd;
        return new WearChannel[]{openerEnd, receiverEnd};
    }

    /** The node at the other end. */
    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public String getPath() {
        return path;
    }

    InputStream inputStream() {
        return in.input;
    }

    OutputStream outputStream() {
        return out.output;
    }

    private boolean isClosed() {
        synchronized (closed) {
            return closed[0];
        }
    }

    void close(int errorCode) {
        synchronized (closed) {
            if (closed[0]) {
                return;
            }
            closed[0] = true;
        }
        in.abort();
        out.abort();
        DataLayer.deliverChannelEvent(peer, CLOSED, ChannelApi.CLOSE_REASON_REMOTE_CLOSE, errorCode);
    }

    @Override
    public PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client) {
        if (isClosed()) {
            return new PendingResult<>(new GetInputStreamResult(closedStatus(), null));
        }
        return new PendingResult<>(new GetInputStreamResult(Status.RESULT_SUCCESS, in.input));
    }

    @Override
    public PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client) {
        if (isClosed()) {
            return new PendingResult<>(new GetOutputStreamResult(closedStatus(), null));
        }
        return new PendingResult<>(new GetOutputStreamResult(Status.RESULT_SUCCESS, out.output));
    }

    @Override
    public PendingResult<Status> close(GoogleApiClient client) {
        close(0);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    @Override
    public PendingResult<Status> close(GoogleApiClient client, int errorCode) {
        close(errorCode);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /**
     * The whole file is copied on the calling thread before this returns, unlike Play services,
     * where the transfer runs in the background after the call.
     */
    @Override
    public PendingResult<Status> sendFile(GoogleApiClient client, Uri uri) {
        try (InputStream file = new FileInputStream(new File(uri.getPath()));
             OutputStream output = out.output) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = file.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        } catch (IOException e) {
            return new PendingResult<>(new Status(8, e.toString()));
        }
    }

    @Override
    public PendingResult<Status> receiveFile(GoogleApiClient client, final Uri uri, final boolean append) {
        if (isClosed()) {
            return new PendingResult<>(closedStatus());
        }
        new Thread("channel-receive-file") {
            @Override
            public void run() {
                try (OutputStream file = new FileOutputStream(new File(uri.getPath()), append);
                     InputStream input = in.input) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = input.read(buf)) != -1) {
                        file.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private static Status closedStatus() {
        return new Status(8, "Channel closed");
    }

    @Override
    public String toString() {
        return "Channel{path=" + path + ", nodeId=" + nodeId + "}";
    }

    /** Pipes written to the end whose reader has not yet finished with them. */
    private static final java.util.List<Pipe> UNREAD = new java.util.ArrayList<>();

    /**
     * Waits (up to timeoutMs) until the reader of every channel stream the node has finished
     * writing has read it through and closed it: what went over the link earlier arrives first.
     */
    static void awaitRead(String node, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (UNREAD) {
            while (true) {
                boolean waiting = false;
                for (Pipe pipe : UNREAD) {
                    if (pipe.isUnreadFrom(node)) {
                        waiting = true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (!waiting || left <= 0) {
                    return;
                }
                try {
                    UNREAD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** One direction of a channel: an unbounded byte buffer between a writer and a reader. */
    private static final class Pipe {
        private byte[] buf = new byte[8192];
        private int start;
        private int end;
        private boolean writerClosed;
        private boolean readerClosed;
        private boolean aborted;
        WearChannel reader;

        final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return Pipe.this.read(b, off, len);
            }

            @Override
            public int available() {
                return Pipe.this.available();
            }

            @Override
            public void close() {
                closeReader();
            }
        };

        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Pipe.this.write(b, off, len);
            }

            @Override
            public void close() {
                closeWriter();
            }
        };

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if (writerClosed) {
                throw new IOException("Stream closed");
            }
            if (readerClosed || aborted) {
                throw new IOException("Channel closed");
            }
            int size = end - start;
            if (end + len > buf.length) {
                byte[] target = size + len > buf.length ? new byte[Math.max(buf.length * 2, size + len)] : buf;
                System.arraycopy(buf, start, target, 0, size);
                buf = target;
                start = 0;
                end = size;
            }
            System.arraycopy(b, off, buf, end, len);
            end += len;
            notifyAll();
        }

        synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (start == end) {
                if (readerClosed) {
                    throw new IOException("Stream closed");
                }
                if (writerClosed) {
                    return -1;
                }
                if (aborted) {
                    throw new IOException("Channel closed");
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            int n = Math.min(len, end - start);
            System.arraycopy(buf, start, b, off, n);
            start += n;
            return n;
        }

        synchronized int available() {
            return end - start;
        }

        void closeWriter() {
            synchronized (this) {
                if (writerClosed) {
                    return;
                }
                writerClosed = true;
                notifyAll();
                if (aborted) {
                    return;
                }
            }
            synchronized (UNREAD) {
                UNREAD.add(this);
            }
            DataLayer.deliverChannelEvent(reader, INPUT_CLOSED, ChannelApi.CLOSE_REASON_NORMAL, 0);
        }

        synchronized boolean isUnreadFrom(String node) {
            return reader.peer.localNodeId.equals(node) && !readerClosed && !aborted;
        }

        private void finished() {
            synchronized (UNREAD) {
                UNREAD.remove(this);
                UNREAD.notifyAll();
            }
        }

        void closeReader() {
            synchronized (this) {
                readerClosed = true;
                start = end = 0;
                notifyAll();
            }
            finished();
        }

        void abort() {
            synchronized (this) {
                aborted = true;
                notifyAll();
            }
            finished();
        }
    }
}
