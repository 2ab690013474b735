/*
 * Turns MINA's event callbacks into a pair of blocking streams for each session. sessionCreated
 * applies the timeouts and builds an IoSessionInputStream and an IoSessionOutputStream. It stores
 * them as session attributes under KEY_IN and KEY_OUT and passes them to the subclass through
 * processStreamIo. Each later messageReceived pushes the incoming IoBuffer into the stored input
 * stream. Idle events, errors and closing all end in closeSession, and sessionIdle also throws a
 * timeout. sessionCreated must run before messageReceived or exceptionCaught, because both read
 * KEY_IN back from the session.
 */
package cn.net.dorrifen.image.client.mina;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>SinoImageClientIOHandler.java</p>
 * <pre>
 * 消息处理类
 * 仅实现协议转换功能，messageReceived方法为处理消息入口，
 * 在该方法实现消息的处理逻辑。
 * </pre>
 *
 *
 */
public abstract class SinoImageClientIOHandler extends IoHandlerAdapter {

	private static final Logger _log = LoggerFactory
			.getLogger(SinoImageClientIOHandler.class);

	/**
	 * Keys under which sessionCreated stores the session's streams; TransportClient reads the same
	 * keys after connecting to build its reader, writer and data streams.
	 */
	public static final AttributeKey KEY_IN = new AttributeKey(
			SinoImageClientIOHandler.class, "in");

	public static final AttributeKey KEY_OUT = new AttributeKey(
			SinoImageClientIOHandler.class, "out");

	/**
	 * Timeouts shared by every session this handler serves; zero means unset, and the first
	 * sessionCreated replaces it with 100.
	 */
	private int readTimeout;
	private int writeTimeout;

	/**
	 * <p>
	 * 消息处理抽象方法
	 * </p>
	 * 
	 * @param session
	 *            IoSession
	 * @param in
	 *            输入流
	 * @param out
	 *            输出流
	 */
	protected abstract void processStreamIo(final IoSession session,
			final InputStream in, final OutputStream out);

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getWriteTimeout() {
		return writeTimeout;
	}

	public void setWriteTimeout(int writeTimeout) {
		this.writeTimeout = writeTimeout;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Session创建成功
	 */
	@Override
	public void sessionCreated(final IoSession session) {
		_log.debug(new StringBuilder().append("ioSession=[")
				.append(session).append("]").toString());

		// The defaults are written back into the fields, so after one session is created every
		// later session also gets 100 unless a setter changes it; MINA reads these idle times in
		// seconds.
		if (this.getReadTimeout() == 0) {
			this.setReadTimeout(100);
		}
		if (this.getWriteTimeout() == 0) {
			this.setWriteTimeout(100);
		}
		session.getConfig().setWriteTimeout(writeTimeout);
		session.getConfig().setIdleTime(IdleStatus.READER_IDLE,
				this.getReadTimeout());
		session.getConfig().setIdleTime(IdleStatus.WRITER_IDLE,
				this.getWriteTimeout());
		// BOTH_IDLE reuses the write timeout, not the read timeout.
		session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE,
				this.getWriteTimeout());
		// The streams are built and stored before processStreamIo runs, so data that arrives
		// afterwards finds an input stream under KEY_IN.
		InputStream in = new IoSessionInputStream();
		OutputStream out = new IoSessionOutputStream(session);
		session.setAttribute(KEY_IN, in);
		session.setAttribute(KEY_OUT, out);
		processStreamIo(session, in, out);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Session打开成功
	 */
	@Override
	public void sessionOpened(IoSession session) {

	}

	/**
	 * {@inheritDoc}
	 * 
	 * Session正常关闭
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		closeSession(session);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * 消息处理
	 */
	@Override
	public void messageReceived(IoSession session, Object buf) {
		// The cast relies on sessionCreated having stored the stream and on the message arriving
		// as an IoBuffer; if either does not hold, the cast fails.
		IoSessionInputStream in = (IoSessionInputStream) session
				.getAttribute(KEY_IN);
		in.write((IoBuffer) buf);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * 发生异常
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		_log.error(new StringBuilder()
				.append("Unexpected exception IoSession{").append(session)
				.append("}").toString(), cause);
		IoSessionInputStream in = (IoSessionInputStream) session
				.getAttribute(KEY_IN);
		in.close();
		closeSession(session);
	}

	/**
	 * <p>
	 * 关闭session
	 * </p>
	 * 
	 * @param session
	 */
	private void closeSession(IoSession session) {
		// An already disconnected session is left alone, which covers the sessionClosed path.
		if (session.isConnected()) {
			session.close(true);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * 超时
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		// The session is closed first, then an exception is thrown whose message depends on the
		// status: READER_IDLE gives Read Timeout, WRITER_IDLE gives Write Timeout, and BOTH_IDLE
		// gives a plain Timeout.
		closeSession(session);
		if (status == IdleStatus.READER_IDLE) {
			throw new StreamIoException(new SocketTimeoutException(
					new StringBuilder().append("ioSession[")
							.append(session).append("] Read Timeout")
							.toString()));
		} else if (status == IdleStatus.WRITER_IDLE) {
			throw new StreamIoException(new SocketTimeoutException(
					new StringBuilder().append("ioSession[")
							.append(session).append("] Write Timeout")
							.toString()));
		} else {
			throw new StreamIoException(new SocketTimeoutException(
					new StringBuilder().append("ioSession[")
							.append(session).append("] Timeout").toString()));
		}
	}

	/**
	 * Unchecked wrapper that lets the checked SocketTimeoutException leave handler methods that
	 * declare no exceptions.
	 */
	private static class StreamIoException extends RuntimeException {

		private static final long serialVersionUID = 3976736960742503212L;

		public StreamIoException(IOException cause) {
			super(cause);
		}
	}
}
