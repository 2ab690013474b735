/*
 * Client for an image server that speaks a line-based text protocol over a MINA socket and uses
 * HTTP for downloads and server lookup. The constructor connects with up to three attempts. It
 * wraps the session streams placed under KEY_IN and KEY_OUT by the handler in a UTF-8 reader and
 * writer for text lines, and in data streams for raw file bytes. sendMessage frames a request,
 * optionally DES-encrypts it, writes it and returns the reply body checked by read. sendFile sends
 * an F008 message and, once the reply is OK, streams the file over the same connection. close
 * sends F999 and then releases the streams, session and connector; the static methods need no
 * connection.
 */
package cn.net.dorrifen.image.client.mina;

import cn.net.dorrifen.image.client.exception.SinoImageException;
import cn.net.dorrifen.image.client.security.DESUtil;
import cn.net.dorrifen.image.client.security.MD5Utils;
import cn.net.dorrifen.image.client.util.AssertUtil;
import cn.net.dorrifen.image.client.util.XmlParseUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>TransportClient.java</p>
 * <pre>
 * 采用java编写的客户端程序调用范例
 * </pre>
 *
 *
 */
public class TransportClient {
	/**
	 * <pre>
	 * 客户端日志打印对象
	 * </pre>
	 */
	private static Logger _log = LoggerFactory.getLogger(TransportClient.class);

	/**
	 * <pre>
	 * 客户端对象
	 * </pre>
	 */
	private static TransportClient client;

	/**
	 * <pre>
	 * 空闲时间
	 * </pre>
	 */
	private static final int idleSeconds = 100;

	/**
	 * <pre>
	 * 连接管理器
	 * </pre>
	 */
	private IoConnector connector;

	/**
	 * <pre>
	 * Sesssion对象
	 * </pre>
	 */
	private IoSession session;

	/**
	 * <pre>
	 * future对象
	 * </pre>
	 */
	private ConnectFuture future;

	/**
	 * <pre>
	 * 业务输入流
	 * </pre>
	 */
	private BufferedReader reader = null;

	/**
	 * <pre>
	 * 业务输出流
	 * </pre>
	 */
	private PrintWriter writer = null;

	/**
	 * <pre>
	 * 文件传输输出流
	 * </pre>
	 */
	private DataOutputStream dos = null;

	/**
	 * <pre>
	 * 文件传输输入流
	 * </pre>
	 */
	private DataInputStream dis = null;

	/**
	 * <p>
	 * 构造方法
	 * </p>
	 * 
	 * @throws SinoImageException
	 */
	public TransportClient(String ip, int port) throws SinoImageException {
		/**
		 * 因为Mina底层封装了java.nio，所以这里使用nio协议的连接器
		 */
		this.connector = new NioSocketConnector();
		/**
		 * 设置Session空闲时间
		 */
		this.connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE,
				idleSeconds);
		/**
		 * 设置连接超时检查时间
		 */
		this.connector.setConnectTimeoutMillis(100000L);
		/**
		 * 启用read操作方式读取数据
		 */
		SocketSessionConfig cfg = (SocketSessionConfig) this.connector
				.getSessionConfig();
		cfg.setUseReadOperation(true);
		// MinaClientHandler inherits sessionCreated, which stores the session's streams under
		// KEY_IN and KEY_OUT; the constructor reads those attributes once connected.
		this.connector.setHandler(new MinaClientHandler());
		_log.info("Mina客户端连接管理器启动！");

		// The counter is advanced inside the argument of the next log call, which is evaluated
		// even when debug logging is off, so each pass counts as one attempt, the continue path
		// included; the messages show attempts 0, 1 and 2.
		int i = 0;
		long startTime = System.currentTimeMillis();
		while (i < 3) {
			_log.debug(new StringBuilder().append("正在第【")
					.append(i++).append("】次尝试连接.....").toString());
			try {
				// awaitUninterruptibly blocks until the connect finishes or the 100000 ms connect
				// timeout ends it. A RuntimeException here leaves future unchanged: null on the
				// first attempt, otherwise the previous attempt's future.
				this.future = this.connector.connect(new InetSocketAddress(ip,
						port)).awaitUninterruptibly();
			} catch (RuntimeException exp) {
				_log.error(new StringBuilder()
						.append("获取连接对象过程中发生异常，原因：【")
						.append(exp.getMessage())
						.append("】")
						.toString());
			}
			/**
			 * 检查future是否成功创建
			 */
			if (this.future != null && this.future.isDone()) {
				/**
				 * 检查是否连接成功，失败则循环，最后一次失败时释放资源
				 */
				if (!this.future.isConnected()) {
					_log.debug(new StringBuilder()
							.append("ConnectFuture连接失败：释放资源【")
							.append(this.connector)
							.append("】")
							.toString());
					// i has already been incremented, so i >= 3 means the third attempt failed;
					// only then is the connector disposed, after which the loop ends and the
					// null-session check below throws.
					if (i >= 3) {
						this.connector.dispose();
					}
				} else {
					try {
						this.session = this.future.getSession();
					} catch (Error er) {
						_log.error(new StringBuilder()
								.append("获取连接Session过程中发生错误，原因：【")
								.append(er.getMessage())
								.append("】,释放资源【")
								.append(connector)
								.append("】")
								.toString());
						this.connector.dispose();
					} catch (RuntimeException rte) {
						_log.error(new StringBuilder()
								.append("获取连接Session过程中发生异常，原因：【")
								.append(rte.getMessage())
								.append("】,释放资源【")
								.append(connector)
								.append("】")
								.toString());
						this.connector.dispose();
					}
					/**
					 * 检查session对象是否为Null,失败则释放资源,并循环
					 */
					if (this.session == null) {
						_log.error(new StringBuilder()
								.append("获取Session失败,Session is：【")
								.append(session)
								.append("】,释放资源【")
								.append(this.connector)
								.append("】")
								.toString());
						this.connector.dispose();
					} else {
						/**
						 * 设置业务处理的输入、输出流
						 */
						InputStream in = (InputStream) this.session
								.getAttribute(MinaClientHandler.KEY_IN);
						OutputStream out = (OutputStream) this.session
								.getAttribute(MinaClientHandler.KEY_OUT);
						try {
							// Both the reader and the writer use UTF-8. The writer autoflushes on
							// println, so each line from write leaves at once, ahead of any file
							// bytes sent later through dos on the same output stream.
							this.reader = new BufferedReader(
									new InputStreamReader(in, "utf-8"));
							this.writer = new PrintWriter(
									new OutputStreamWriter(out, "utf-8"), true);
						} catch (UnsupportedEncodingException e) {
							throw new SinoImageException("SINO-20100", e);
						}

						/**
						 * 设置文件传输输入、输出流
						 */
						this.dos = new DataOutputStream(out);
						// dis wraps the same input stream as reader; replies are read only through
						// reader.
						this.dis = new DataInputStream(in);
						_log.info(new StringBuilder()
								.append("客户端启动成功！,已存在的连接数为【")
								.append(this.connector.getManagedSessionCount())
								.append("】")
								.toString());

						_log.debug(new StringBuilder()
								.append("客户端启动用时【")
								.append(System.currentTimeMillis() - startTime)
								.append("】ms")
								.toString());
						// Leaves the retry loop as soon as a session and its streams are ready.
						break;
					}
				}
			} else {
				continue;
			}
		}
		// After the loop, a null session means all three attempts failed, whatever the cause.
		if (this.session == null) {
			throw new SinoImageException("尝试连接3次，最终未能成功");
		}
	}

	/**
	 * <p>
	 * 发送报文方法
	 * </p>
	 * <p>
	 * 报文格式：操作代码&lt;::&gt;iclsId(加密时)或key&lt;::&gt;报文体MD5值&lt;::&gt;报文体
	 * 
	 * @param operCode
	 * @param iclsId
	 * @param key
	 * @param xmlBody
	 * @return
	 * @throws SinoImageException
	 */
	public String sendMessage(String operCode, String iclsId, String key,
			String xmlBody) throws SinoImageException {
		// Only operCode and xmlBody are required; key and iclsId may be empty.
		if (StringUtils.isEmpty(operCode) || StringUtils.isEmpty(xmlBody)) {
			throw new SinoImageException("SINO-20101");
		}
		DESUtil desUtil = null;
		StringBuffer sb = new StringBuffer(operCode).append("<::>");
		// Line breaks are stripped because each message travels as one line and replies are read
		// back with readLine.
		xmlBody = xmlBody.replaceAll("[\\n\\r]*", "");
		// An empty key or "000000" means no encryption. With encryption the second field is iclsId
		// and the MD5 is taken over the ciphertext, e.g. F008<::>iclsId<::>md5(cipher)<::>cipher.
		// Without it the key itself fills that field, e.g. F008<::>000000<::>md5(body)<::>body.
		if (!StringUtils.isEmpty(key) && !key.equals("000000")) {
			long encryptStart = System.currentTimeMillis();
			desUtil = new DESUtil(key);
			xmlBody = desUtil.encryptStr(xmlBody);

			_log.debug(new StringBuilder()
					.append(xmlBody)
					.append(" 加密处理用时【")
					.append(System.currentTimeMillis() - encryptStart)
					.append("】ms")
					.toString());
			sb.append(iclsId).append("<::>");
		} else {
			/**
			 * <p>若不加密，不需iclsId字段
			 */
			sb.append(key).append("<::>");
		}
		String md5 = MD5Utils.getMD5String(xmlBody);
		sb.append(md5).append("<::>").append(xmlBody);
		_log.debug(new StringBuilder()
				.append("发送的xml=【").append(xmlBody).append("】md5=【")
				.append(md5).append("】").toString());

		/**
		 * 写报文
		 */
		write(sb.toString());

		/**
		 * 读取返回的报文
		 */
		String msg = read();

		// A reply of exactly OK is never decrypted; any other reply is decrypted when encryption
		// is on. desUtil is set whenever this branch runs, because the condition repeats the
		// encryption test above.
		if (!msg.equals("OK") && !StringUtils.isEmpty(key)
				&& !key.equals("000000")) {
			long decryptStart = System.currentTimeMillis();
			/**
			 * 解密
			 */
			msg = desUtil.decryptStr(msg);
			_log.debug(new StringBuilder()
					.append("【")
					.append(msg)
					.append("】解密处理用时【")
					.append(System.currentTimeMillis() - decryptStart)
					.append("】ms")
					.toString());
		}

		_log.info(new StringBuilder().append("服务端返回的消息为：【")
				.append(msg).append("】").toString());

		return msg;
	}

	/**
	 * <p>
	 * 上传影像文件方法
	 * </p>
	 * 
	 * @param iclsId
	 * @param xml
	 * @param key
	 * @param image
	 * @return
	 * @throws SinoImageException
	 */
	public String sendFile(String iclsId, String xml, String key, File image)
			throws SinoImageException {
		/**
		 * 发送文件报文
		 */
		String rs = sendMessage("F008", iclsId, key, xml);
		_log.debug(new StringBuilder().append("返回的报文【")
				.append(rs).append("】").toString());

		/**
		 * <p>
		 * 服务端未返回OK则不上传图片
		 */
		if (!"OK".equals(rs)) {
			// The file is sent only after the server answers the F008 message with OK; the
			// exception message carries the request XML.
			throw new SinoImageException(new StringBuilder()
					.append("返回报文错误， ").append(xml).toString());
		}

		long fileSize = image.length();
		_log.debug(new StringBuilder().append("上传文件大小为【")
				.append(fileSize).append("】字节").toString());
		FileInputStream fileStream = null;
		DESUtil desUtil = null;
		try {
			fileStream = new FileInputStream(image);
			int transbuffersize = 65536;
			byte[] buff = new byte[transbuffersize];
			int n = 0;

			long count = 0;
			long size = 0;
			// The raw file bytes follow the F008 line on the same output stream, and this method
			// writes no length or delimiter around them.
			while (-1 != (n = fileStream.read(buff))) {
				this.dos.write(buff, 0, n);
				size += n;
				count++;
				// Progress is logged once every 1024 reads, since 1024 * 10240 equals 10 MiB,
				// which means every 64 MiB when reads fill the 65536-byte buffer. The percentage
				// is size * 100 / fileSize, e.g. 67108864 bytes sent of 134217728 logs 50.
				if ((count * 10240) >= (1024 * 1024 * 10)) {
					_log.debug(new StringBuilder().append("已上传【")
							.append(size * 100 / fileSize).append("】%")
							.toString());
					count = 0;
				}
			}
			// Flushing pushes out the last buffered bytes before the client blocks waiting for the
			// server's result line.
			this.dos.flush();
			String result = read();
			// Unlike sendMessage, the upload result is decrypted whenever a real key is given,
			// even when it reads OK.
			if (!StringUtils.isEmpty(key) && !key.equals("000000")) {
				desUtil = new DESUtil(key);
				long decryptStart = System.currentTimeMillis();
				/**
				 * 解密
				 */
				result = desUtil.decryptStr(result);
				_log.debug(new StringBuilder()
						.append("【")
						.append(result)
						.append("】解密处理用时【")
						.append(System.currentTimeMillis() - decryptStart)
						.append("】ms")
						.toString());
			}
			_log.debug(new StringBuilder().append("影像【")
					.append(image.getPath()).append("】上传的结果为【")
					.append(result).append("】").toString());

			rs = result;
		} catch (IOException e) {
			// Failures while reading the file or writing to the connection become SINO-20103, as
			// does a failing close in the finally block.
			throw new SinoImageException("SINO-20103", e);
		} finally {
			try {
				if (fileStream != null) {
					fileStream.close();
				}
			} catch (IOException e) {
				throw new SinoImageException("SINO-20103", e);
			}
		}
		return rs;
	}

	/**
	 * <p>
	 * 关闭会话方法
	 * </p>
	 */
	public void close() {
		// Any constructed client has a non-null session. F999 is written before the streams close
		// so the server receives the close command, and the connector is disposed whether or not
		// the session was still connected.
		if (this.session.isConnected()) {
			/**
			 * 发送关闭命令给服务端
			 */
			write("F999");

			try {
				/**
				 * 关闭流
				 */
				this.reader.close();
				this.writer.close();
				this.dos.close();
				this.dis.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
			/**
			 * <p>
			 * 关闭经客户端连接的连接
			 */
			this.session.close(true);
		}
		/**
		 * <p>
		 * 关闭客户端资源池
		 */
		this.connector.dispose(false);
		// Assigns the shared static field, not a per-instance one.
		this.client = null;
	}

	/**
	 * <p>
	 * 写业务流
	 * </p>
	 * 
	 * @param msg
	 */
	private void write(String msg) {
		// Line breaks are removed so one message cannot span several lines on the wire; println
		// then ends it with the platform line separator.
		String message = msg.replaceAll("[\\n\\r]*", "");
		_log.debug(new StringBuilder().append("发送报文【")
				.append(message).append("】").toString());
		this.writer.println(message);
	}

	/**
	 * <p>
	 * 读业务流
	 * </p>
	 * 
	 * @return
	 * @throws SinoImageException
	 */
	public String read() throws SinoImageException {
		try {
			// readLine blocks until a full line arrives; a null or blank line fails the hasText
			// check.
			String serverMsg = this.reader.readLine();
			AssertUtil.hasText(serverMsg, "服务端返回的报文为空！");
			serverMsg = serverMsg.replaceAll("[\\n\\r]*", "");
			_log.debug(new StringBuilder().append("接收到的报文：【")
					.append(serverMsg).append("】").toString());
			// 去掉8位报文头
			serverMsg = serverMsg.substring(8);
			// After the first 8 characters are dropped, the line splits on <::>. The first field
			// is the result code, the second the operation code, and the last two are taken as MD5
			// and body; any fields in between are ignored. For example,
			// RRRRRRRRS000<::>F008<::>m<::>OK gives result S000, operCode F008, md5 m and body OK.
			String[] split = serverMsg.split("<::>");
			AssertUtil.isTrue(split.length > 3, "服务端返回的报文不完整!");
			String result = split[0];
			String operCode = split[1];
			String md5 = split[split.length - 2];
			String xml = split[split.length - 1];
			AssertUtil.hasText(xml, "消息体为空!");
			_log.debug(new StringBuilder().append("result=【")
					.append(result).append("】").toString());
			_log.debug(new StringBuilder().append("md5=【")
					.append(md5).append("】").toString());
			_log.debug(new StringBuilder().append("xml=【")
					.append(xml).append("】").toString());
			_log.debug(new StringBuilder().append("operCode=【")
					.append(operCode).append("】").toString());

			/**
			 * 判断MD5码
			 */
			AssertUtil.isTrue(MD5Utils.checkStringMD5(xml, md5), "消息体MD5码校验失败!");
			/**
			 * 判断服务端是否处理成功
			 */
			if (!result.equals("S000")) {

				// Any result other than S000 is a failure, and the text of the root's exception
				// child goes into the message; this SinoImageException matches none of the catch
				// blocks below and reaches the caller as thrown.
				Document doc = XmlParseUtil.string2Document(xml);
				throw new SinoImageException(new StringBuilder()
						.append(operCode)
						.append("交易失败:")
						.append(doc.getRootElement()
								.elementText("exception"))
						.toString());
			}
			// Only the body is returned, which is what sendMessage and sendFile compare with OK.
			return xml;
		} catch (IOException e) {
			// Read errors and IllegalArgumentExceptions map to 101005; XML parse failures map to
			// 101006.
			throw new SinoImageException("101005", e);
		} catch (IllegalArgumentException e) {
			throw new SinoImageException("101005", e);
		} catch (DocumentException e) {
			throw new SinoImageException("101006", e);
		}
	}

	/**
	 * <pre>
	 * 下载影像文件
	 * </pre>
	 * 
	 * @throws SinoImageException
	 */
	public static void downloadFile(String url, String localPath, String small)
			throws SinoImageException {
		HttpPost httpPost = null;
		OutputStream out = null;
		if (StringUtils.isEmpty(url) || StringUtils.isEmpty(localPath)) {
			throw new SinoImageException("SINO-20101");
		} else {
			try {

				// The URL is split at its first '?': the part before it is the POST target, and
				// the rest, '?' included, is sent as the path form field. For example, base?id=1
				// posts to base with path ?id=1. A URL without '?' makes substring throw, which
				// the catch reports as SINO-20105.
				httpPost = new HttpPost(url.substring(0, url.indexOf("?")));
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("path",
						new StringBody(url.substring(url.indexOf("?"))));
				// The small field is sent only when it is given.
				if (!StringUtils.isEmpty(small)) {
					entity.addPart("small", new StringBody(small));
				}
				httpPost.setEntity(entity);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(httpPost);
				// A non-200 status is raised as an IOException and, like every other failure in
				// the try block, surfaces as SINO-20105.
				if (200 != response.getStatusLine().getStatusCode()) {
					throw new IOException(response.getStatusLine().toString());
				}
				// The local file is opened only after a 200 response, so a failed request does not
				// create it.
				out = new FileOutputStream(localPath);
				response.getEntity().writeTo(out);
				out.flush();

			} catch (Exception e) {
				throw new SinoImageException("SINO-20105", e);
			} finally {
				// abort runs whether or not the request succeeded, releasing the connection after
				// the body has been written out.
				if (httpPost != null) {
					httpPost.abort();
				}
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
					throw new SinoImageException("SINO-20103", e);
				}
			}
		}
	}

	/**
	 * <p>
	 * 获取采集服务器地址方法
	 * </p>
	 * 
	 * @param ip
	 * @param httpPort
	 * @return
	 * @throws SinoImageException
	 */
	public static Map<String, String> getSocketServer(String ip, String httpPort)
			throws SinoImageException {
		Map<String, String> serviceAddr = new HashMap<String, String>();
		StringBuffer serverUrl = new StringBuffer().append("http://").append(ip)
				.append(":").append(httpPort)
				.append("/sinoimage-cache/server");
		HttpPost httpPost = new HttpPost(serverUrl.toString());
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);
			if (200 != response.getStatusLine().getStatusCode()) {
				// This exception and the short-reply one below are SinoImageExceptions, so they
				// pass through the catch blocks unchanged.
				throw new SinoImageException("SINO-20107");
			}
			HttpEntity entity = response.getEntity();
			String getMsg = EntityUtils.toString(entity);

			// The reply body is read as two <::>-separated fields and any extras are ignored, e.g.
			// host<::>port gives SERVICE_IP host and SERVICE_PORT port.
			String[] msg = getMsg.split("<::>");
			if (msg.length < 2) {
				throw new SinoImageException(new StringBuilder()
						.append("获取服务器信息异常， ").append(getMsg).toString());
			}
			serviceAddr.put("SERVICE_IP", msg[0]);
			serviceAddr.put("SERVICE_PORT", msg[1]);
		} catch (NullPointerException e) {
			throw new SinoImageException("SINO-20108", e);
		} catch (ClientProtocolException e) {
			// ClientProtocolException is caught before IOException because it is a subclass, which
			// gives protocol errors their own code.
			throw new SinoImageException("SINO-20109", e);
		} catch (IOException e) {
			throw new SinoImageException("SINO-20110", e);
		} finally {
			if (httpPost != null) {
				httpPost.abort();
			}
		}
		return serviceAddr;
	}

}
