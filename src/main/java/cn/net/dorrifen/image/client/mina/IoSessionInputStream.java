/*
 * Blocking byte queue between two threads: write copies each received buffer into a chunk and
 * wakes readers, read waits until a chunk arrives or the stream is closed, and close ends the
 * stream. All three use the object monitor, so chunks, pos and closed change only under it.
 */
package cn.net.dorrifen.image.client.mina;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * <p>IoSessionInputStream.java</p>
 * <pre>
 * Session输入流
 * MINA线程收到的数据由write方法放入，业务线程阻塞读取，流关闭后返回-1
 * </pre>
 */
public class IoSessionInputStream extends InputStream {

	/** 已收到尚未读取的数据块 */
	private final Deque<byte[]> chunks = new ArrayDeque<byte[]>();

	/** 首个数据块中已读取的字节数 */
	private int pos = 0;

	private boolean closed = false;

	/**
	 * <p>
	 * 放入收到的数据（复制缓冲区中剩余的字节），并唤醒等待的读取者
	 * </p>
	 * 
	 * @param buf 收到的缓冲区
	 */
	public synchronized void write(IoBuffer buf) {
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		if (bytes.length > 0) {
			chunks.add(bytes);
		}
		notifyAll();
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		while (chunks.isEmpty() && !closed) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
		}
		// Chunks queued before close are still handed out; -1 comes only once the queue is empty.
		if (chunks.isEmpty()) {
			return -1;
		}
		byte[] head = chunks.peek();
		// A read never spans chunks, e.g. queued chunks of 5 and 3 bytes read with len 8 return 5,
		// then 3.
		int n = Math.min(len, head.length - pos);
		System.arraycopy(head, pos, b, off, n);
		pos += n;
		if (pos == head.length) {
			chunks.poll();
			pos = 0;
		}
		return n;
	}

	/**
	 * <p>
	 * 关闭流并唤醒等待的读取者
	 * </p>
	 */
	@Override
	public synchronized void close() {
		closed = true;
		notifyAll();
	}
}
