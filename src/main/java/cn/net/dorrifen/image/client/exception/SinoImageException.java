package cn.net.dorrifen.image.client.exception;

/**
 * <p>SinoImageException.java</p>
 * <pre>
 * SinoImage客户端专用异常类
 * </pre>
 *
 *
 */
public class SinoImageException extends RuntimeException {
	/**
	 * <p>创建一个新的异常对象</p>
	 * 
	 * @param msg	异常消息	
	 * @param e		异常原因
	 */
	public SinoImageException(String msg, Throwable e) {
		// Unchecked, so callers need not declare it; msg is often just an error code such as
		// SINO-20101.
		super(msg, e);
	}
	/**
	 * <p>创建一个新的异常对象</p>
	 * 
	 * @param msg
	 */
	public SinoImageException(String msg) {
		super(msg);
	}
}
