/*
 * OutputStream that sends each write as its own IoBuffer over a MINA session and remembers the
 * latest WriteFuture, which flush and close wait on before the session is closed.
 */
package cn.net.dorrifen.image.client.mina;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

/**
 * <p>IoSessionOutputStream.java</p>
 * <pre>
 * Session输出流
 * 写入的字节以IoBuffer经session发送，flush等待最后一次发送完成
 * </pre>
 */
public class IoSessionOutputStream extends OutputStream {

	private final IoSession session;

	/** 最后一次发送 */
	private WriteFuture lastWrite;

	private boolean closed = false;

	public IoSessionOutputStream(IoSession session) {
		this.session = session;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (closed) {
			throw new IOException("输出流已关闭");
		}
		// The bytes are copied into a new buffer, so the caller may reuse b as soon as write
		// returns.
		IoBuffer buf = IoBuffer.allocate(len);
		buf.put(b, off, len);
		buf.flip();
		lastWrite = session.write(buf);
	}

	@Override
	public synchronized void flush() throws IOException {
		if (lastWrite == null) {
			return;
		}
		// Waits without reacting to interrupts; a send that did not complete is raised as
		// IOException carrying the future's cause.
		lastWrite.awaitUninterruptibly();
		if (!lastWrite.isWritten()) {
			throw new IOException("数据发送失败", lastWrite.getException());
		}
	}

	@Override
	public synchronized void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		try {
			flush();
		} finally {
			session.closeNow();
		}
	}
}
