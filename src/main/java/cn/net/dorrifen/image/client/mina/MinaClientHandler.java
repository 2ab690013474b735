package cn.net.dorrifen.image.client.mina;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.session.IoSession;

/**
 * <p>MinaClientHandler.java</p>
 * <pre>
 * 客户端处理类
 * 业务未使用，仅为满足框架需求
 * </pre>
 *
 *
 */
public class MinaClientHandler extends SinoImageClientIOHandler {
	/**
     * {@inheritDoc}
     * 
     * 处理输入输出流
     */
    @Override
    protected void processStreamIo(final IoSession session, final InputStream in, final OutputStream out) {
    	
    	//业务未使用，仅为满足框架需求
    }
 
}
