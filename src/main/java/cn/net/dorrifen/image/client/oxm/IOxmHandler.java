package cn.net.dorrifen.image.client.oxm;

import cn.net.dorrifen.image.client.exception.SinoImageException;

/**
 * 对象转Xml以及Xml转对象转化工具接口
 */
public interface IOxmHandler
{
    /**
     * 将Java对象转成xml字符串
     * @param bean JAVA实体类
     * @return xml格式字符串
     */
    String marshaller(Object bean) throws SinoImageException;

    /**
     * 将xml字符串转成Java对象
     * @param <T> 泛型
     * @param xml xml字符串
     * @return Java实体类
     */
    <T> T unmarshaller(String xml) throws SinoImageException;
}
