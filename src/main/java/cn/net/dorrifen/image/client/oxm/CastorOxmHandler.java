/*
 * Converts Java objects to XML strings and back with Castor, using one mapping read from the
 * classpath resource batch.map.xml. The constructor builds the shared XMLContext once. Each
 * marshal or unmarshal call then asks that context for a fresh Marshaller or Unmarshaller, so the
 * mapping must load before any conversion, and a mapping failure aborts construction. Each Castor
 * failure during conversion is rethrown as SinoImageException with one fixed code and the original
 * cause. A private helper can also list the .xml files in this class's package directory on the
 * classpath.
 */
package cn.net.dorrifen.image.client.oxm;

import cn.net.dorrifen.image.client.exception.SinoImageException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.commons.io.IOUtils;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.XMLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 *------------------------------------------------------------------------------<br>
 * 对象到Xml以及Xml到对象转化工具
 *------------------------------------------------------------------------------<br>
 */
public class CastorOxmHandler implements IOxmHandler
{
    /** logger */
    private static Logger             logger = LoggerFactory.getLogger(CastorOxmHandler.class);

    /** 编码格式 */
    private String encoding = "UTF-8";

    /** xml 上下文 */
    private XMLContext                 xmlContext;

    /**
     * Class loader of this class, captured in the constructor; only the package-directory lookup
     * reads it.
     */
    private ClassLoader loader;

    /**
     * 构造方法
     */
    public CastorOxmHandler() throws SinoImageException
    {
        // Set before the context is built, but createXMLContext resolves the mapping through
        // getClass().getClassLoader() itself, not through this field.
        loader = getClass().getClassLoader();
        createXMLContext();
    }

    /**
     * 设置编码格式
     * @param encoding
     */
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    /**
     * 将Java对象转成xml字符串
     * @param bean JAVA实体类
     * @return xml格式字符串
     */
    @Override
    public String marshaller(Object bean) throws SinoImageException
    {
        StringWriter sw = new StringWriter();
        try
        {
            // A new Marshaller per call, taken from the shared context so the loaded mapping
            // applies; its writer must be set before marshal runs.
            Marshaller marshaller = createMarshaller();
            marshaller.setWriter(sw);
            marshaller.marshal(bean);
        }
        catch (MarshalException e)
        {
            // All three failure types map to the same code, so callers can tell them apart only by
            // the wrapped cause.
            throw new SinoImageException("SINO-20123", e);
        }
        catch (ValidationException e)
        {
            throw new SinoImageException("SINO-20123", e);
        }
        catch (IOException e)
        {
            throw new SinoImageException("SINO-20123", e);
        }
        // Reached only when marshal returns without throwing, so a partly written document is
        // never returned.
        return sw.toString();
    }

    /**
     * 将xml字符串转成Java对象
     * @param <T> 泛型
     * @param xml xml字符串
     * @return Java实体类
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T unmarshaller(String xml) throws SinoImageException
    {
        StringReader sr = null;
        try
        {
            sr = new StringReader(xml);
            // The cast is unchecked because of erasure, so a wrong target type fails with
            // ClassCastException where the caller assigns the result, not inside this method.
            return (T) createUnmarshaller().unmarshal(sr);
        }
        catch (MarshalException e)
        {
            throw new SinoImageException("SINO-20123", e);
        }
        catch (ValidationException e)
        {
            throw new SinoImageException("SINO-20123", e);
        }
        finally
        {
            sr.close();
        }
    }

    /**
     * 创建Xml上下文对象
     * @throws SinoImageException
     */
    protected void createXMLContext() throws SinoImageException
    {
        // Replaces any previous context, so calling this again rebuilds it from the resource.
        xmlContext = new XMLContext();

        Mapping mapping = new Mapping();

        // Looked up at the classpath root by this class's loader.
        InputStream in = getClass().getClassLoader().getResourceAsStream("batch.map.xml");
        try
        {
            mapping.loadMapping(new InputSource(in));
            xmlContext.addMapping(mapping);
        }
        catch (MappingException e)
        {
            throw new SinoImageException("SINO-20111", e);
        }
        finally
        {
            // Closes the stream whether or not loading succeeded; closeQuietly also ignores a null
            // stream and any error on close.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Marshaller org.exolab.castor.xml.Marshaller是实体类序列化成xml对象.
     * org.exolab.castor.xml.XMLContext上下文对象中提供Marshaller.
     * Marshaller marshaller = xmlContext.createMarshaller();
     * xmlContext 上下文对象，xmlContext管理mapping.
     *    xmlContext.addMapping(mapping); Mapping mapping 映射文件配置管理类.
     *
     * @return Marshaller  
     */
    private Marshaller createMarshaller()
    {
        return xmlContext.createMarshaller();
    }

    /**
     * Marshaller org.exolab.castor.xml.Unmarshaller是xml字符串序列化成实体类.
     * org.exolab.castor.xml.XMLContext上下文对象中提供Unmarshaller.
     * Unmarshaller unmarshaller = xmlContext.createUnmarshaller();
     *      xmlContext 上下文对象，xmlContext管理mapping.
     *      xmlContext.addMapping(mapping); Mapping mapping 映射文件配置管理类.
     *
     * @return 返回 Unmarshaller 对象.
     */
    private Unmarshaller createUnmarshaller()
    {
        return xmlContext.createUnmarshaller();
    }

    /**
     * 获取本类所在包目录下的所有xml文件
     * @return 包目录下的所有xml文件 如果目录不存在 返回null
     */
    private File[] getClasspathXml() throws SinoImageException
    {
        // Turns the package name into a path by swapping each dot for the platform separator, e.g.
        // a.b.c becomes a/b/c where the separator is a slash.
        String packagePath = super.getClass().getPackage().getName().replace(".", File.separator);
        URL url = loader.getResource(packagePath);
        File dir;
        try
        {
            // The URL's file part is percent-encoded, so a directory written as my%20dir is
            // decoded to my dir before File checks it; URLDecoder also turns any plus sign into a
            // space.
            dir = new File(URLDecoder.decode(url.getFile(), "UTF-8"));
        }
        catch (UnsupportedEncodingException ue)
        {
            throw new SinoImageException("SINO-20111", ue);
        }
        // A missing location, or one that is not a directory, is logged as a warning and answered
        // with null instead of an exception.
        if (dir.exists() && dir.isDirectory())
        {
            File[] dirfiles = dir.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    // Matching is by name suffix only and is case-sensitive: notes.xml passes,
                    // NOTES.XML does not.
                    return file.getName().endsWith(".xml");
                }
            });
            return dirfiles;
        }
        else
        {
            logger.warn("SINO-20124");
        }
        return null;
    }

    public static void main(String[] args)
    {
        // Constructing the handler loads the mapping, so running this shows whether batch.map.xml
        // can be read and parsed.
        new CastorOxmHandler();
    }

}
