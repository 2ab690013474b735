/*
 * Lets callers create batch numbers, upload, update, delete and query image batches on an image
 * server over a socket transport, and download image files over HTTP. Construction stores the
 * server settings. In cell mode it first asks the HTTP service for the socket endpoint. It then
 * builds one TransportClient and one Castor XML handler, which all later calls share. Each batch
 * operation first fetches the image-class parameters with message F001 to decide the key. It then
 * sends its own coded message, whose body is XML built from a map or from a marshalled BatchInfo.
 * Uploads send the files before the batch record, so image numbers returned by the server are set
 * on the ImageInfo objects before the batch is marshalled.
 */
package cn.net.dorrifen.image.client;

import cn.net.dorrifen.image.client.bean.BatchInfo;
import cn.net.dorrifen.image.client.bean.ImageInfo;
import cn.net.dorrifen.image.client.compress.ICompressService;
import cn.net.dorrifen.image.client.compress.ZipCompressImpl;
import cn.net.dorrifen.image.client.exception.SinoImageException;
import cn.net.dorrifen.image.client.mina.TransportClient;
import cn.net.dorrifen.image.client.oxm.CastorOxmHandler;
import cn.net.dorrifen.image.client.oxm.IOxmHandler;
import cn.net.dorrifen.image.client.security.MD5Utils;
import cn.net.dorrifen.image.client.util.FileUtil;
import cn.net.dorrifen.image.client.util.GetIpUtil;
import cn.net.dorrifen.image.client.util.MsgConstant;
import cn.net.dorrifen.image.client.util.XmlParseUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 影像客户端类，包含对影像数据的增删改查操作。双机部署时通过http服务获取socket服务信息，
 * 非双机部署时，在初始化流程中直接使用配置的信息。
 */
public class SinoImageClient {

    private static Logger _log = LoggerFactory
            .getLogger(SinoImageClient.class);

    /**
     * Resolved once when the class loads and then reused as the source IP in request maps and
     * batches.
     */
    private static final String LOCAL_IP = GetIpUtil.getFirstNoLoopbackAddress();

    // 服务器端ip
    private String ip = "";

    // 服务器端http服务端口
    private String httpPort = "";

    // 服务器端socket服务端口
    private String socketPort = "";

    // 是否支持双机环境
    private boolean cell = false;

    // 临时文件路径
    private String tempath = "";

    // 传输对象
    private TransportClient tran = null;

    // XML工具
    private IOxmHandler xmltool = null;

    // 是否启用打包传输功能
    private boolean isZipFile = false;

    /**
     * 构造函数，不启用ZIP打包传输功能
     *
     * @param   ip字符串，服务器端的ip地址
     * @param   httpPort字符串，服务器的http端口
     * @param   socketPort字符串，服务器的socket端口
     * @param   tempath字符串，本地临时文件路径
     */
    public SinoImageClient(String ip, String httpPort, String socketPort,
                           String tempath) throws SinoImageException {
        // Cell is fixed to false, so the given ip and socketPort are used directly; a blank ip or
        // httpPort makes initClient throw SINO-20199.
        initClient(ip, httpPort, socketPort, false, tempath, false);
    }

    /**
     * 构造函数
     *
     * @param   ip字符串，服务器端的ip地址
     * @param   httpPort字符串，服务器的http端口
     * @param   socketPort字符串，服务器的socket端口
     * @param   tempath字符串，本地临时文件路径
     * @param   isZipFile 是否启用ZIP打包传输功能
     */
    public SinoImageClient(String ip, String httpPort, String socketPort,
                           String tempath, boolean isZipFile) throws SinoImageException {
        // Same as the four-argument form, except that isZipFile decides whether addBatch may
        // package the images into one archive.
        initClient(ip, httpPort, socketPort, false, tempath, isZipFile);
    }

    /**
     * 构造函数,直接取配置信息建立连接
     *
     * @param   ip字符串，服务器端的ip地址
     * @param   httpPort字符串，服务器的http端口
     * @param   socketPort字符串，服务器的socket端口
     * @param   cell是否支持双机部署环境
     * @param   tempath字符串，本地临时文件路径
     */
    @Deprecated
    public SinoImageClient(String ip, String httpPort, String socketPort,
                           boolean cell, String tempath) {
        // With cell true, socketPort is overwritten by the port the HTTP service reports.
        initClient(ip, httpPort, socketPort, cell, tempath, false);
    }

    /**
     * 构造函数
     *
     * @param   ip字符串，服务器端的ip地址
     * @param   httpPort字符串，服务器的http端口
     * @param   socketPort字符串，服务器的socket端口
     * @param   cell是否支持双机部署环境
     * @param   tempath字符串，本地临时文件路径
     * @param   isZipFile 是否启用ZIP打包传输功能
     */
    @Deprecated
    public SinoImageClient(String ip, String httpPort, String socketPort,
                           boolean cell, String tempath, boolean isZipFile) {
        initClient(ip, httpPort, socketPort, cell, tempath, isZipFile);
    }

    /**
     * 初始化客户端
     *
     * @param   ip服务器端IP
     * @param   httpPort服务器http端口
     */
    private void initClient(String ip, String httpPort, String socketPort,
                            boolean cell, String tempath, boolean isZipFile) {
        // Only ip and httpPort are checked; socketPort must still parse as an integer below, or
        // construction ends with a NumberFormatException.
        if (!StringUtils.isEmpty(ip) && !StringUtils.isEmpty(httpPort)) {
            this.ip = ip;
            this.httpPort = httpPort;
            this.cell = cell;
            this.socketPort = socketPort;
            this.tempath = tempath;
            this.isZipFile = isZipFile;
            // The configured ip and socketPort are replaced by SERVICE_IP and SERVICE_PORT from
            // the HTTP service at ip:httpPort; if SERVICE_PORT is absent the port becomes null and
            // the parse below fails.
            if (cell) {
                // 双机环境方式
                Map<String, String> serverMsg = getSocketServer(ip, httpPort);
                this.ip = serverMsg.get("SERVICE_IP");
                this.socketPort = serverMsg.get("SERVICE_PORT");
                _log.info("服务端信息：{[ SERVICE_IP = "
                        + this.ip + " ],[ SERVICE_PORT = " + this.socketPort + " ]}");
            }
            // Only this one transport is created per client, and every message and file of later
            // calls goes through it until dispose.
            tran = new TransportClient(this.ip, Integer
                    .parseInt(this.socketPort));
            xmltool = new CastorOxmHandler();
        } else {
            // Constructors that declare no throws clause can throw this, which compiles only
            // because SinoImageException is unchecked.
            throw new SinoImageException("SINO-20199");
        }
    }

    // API接口==============================================================

    /**
     * 生成一个批次号
     *
     * @param   bankNo银行代码
     * @param   tellerNo柜员编号
     * @param   iclsId影像类型编号
     * @return
     * @throws SinoImageException 异常
     */
    public String getBatchNo(String bankNo, String tellerNo, String iclsId) {
        // The key starts as "0" and is sent unchanged unless the class key turns out to be empty
        // or "0".
        String key = "0";
        Map<String, String> map = new HashMap<String, String>();
        // Length limits are tellerNo and iclsId up to 8 characters and bankNo up to 6; for
        // example, bankNo "1234567" fails here and SINO-20101 is thrown without any server call.
        if (!StringUtils.isEmpty(tellerNo) && tellerNo.length() <= 8
                && !StringUtils.isEmpty(iclsId) && iclsId.length() <= 8
                && !StringUtils.isEmpty(bankNo) && bankNo.length() <= 6) {
            map.put(MsgConstant.BANKNO, bankNo);
            map.put(MsgConstant.TELLERNO, tellerNo);
            map.put(MsgConstant.ICLSID, iclsId);
            map.put(MsgConstant.SOURCEIP, LOCAL_IP);
            String resXml, batchNo = "";
            try {
                long getIclsStart = System.currentTimeMillis();
                Map<String, String> iclsParam = getIclsParam(iclsId);
                _log.debug("获取影像类型信息用时["
                        + (System.currentTimeMillis() - getIclsStart) + "ms]");
                // Example: a missing ICLSKEY or "0" gives key "000000"; any other ICLSKEY, such as
                // "abc", leaves the key as "0".
                if (StringUtils.isEmpty(iclsParam.get("ICLSKEY"))
                        || key.equals(iclsParam.get("ICLSKEY"))) {
                    key = "000000";
                }
                // 传输报文
                resXml = tran.sendMessage("F002", iclsId, key, XmlParseUtil
                        .Document2String(XmlParseUtil.mapToDocument(map)));
                Document doc = XmlParseUtil.string2Document(resXml);
                batchNo = doc.selectSingleNode("/root/batchNo")
                        .getText();
            } catch (Exception ex) {
                throw new SinoImageException("SINO-20125", ex);
            }
            return batchNo;
        } else {
            throw new SinoImageException("SINO-20101");
        }
    }

    /**
     * 提交批次信息，上传批次中的影像文件并登记批次
     *
     * @param batch
     * @return
     * @throws SinoImageException
     */
    public String addBatch(BatchInfo batch) {
        String result, key = "0";
        String iclsId = batch.getIclsId();
        if (!StringUtils.isEmpty(iclsId)
                && !StringUtils.isEmpty(batch.getBatchNo())) {
            try {
                // Source IP and type are written into the caller's BatchInfo, so they go out in
                // the F003 body marshalled at the end.
                batch.setSourceIp(LOCAL_IP);
                batch.setSourceType(MsgConstant.SOURCETYPE_CLIENT);
                // 获取影像类型密码验证信息
                long getIclsStart = System.currentTimeMillis();
                Map<String, String> iclsParam = getIclsParam(batch.getIclsId());
                _log.debug("获取影像类型信息用时["
                        + (System.currentTimeMillis() - getIclsStart) + "ms]");
                _log.debug("key=【" + key + "】");
                // The key is still "0" at this point, so this first branch is taken and the
                // uploads and F003 all use "000000".
                if (key.equals("0")) {
                    key = "000000";
                } else if (StringUtils.isEmpty(key)) {
                    throw new SinoImageException("SINO-20127");
                } else if (key.equals(iclsParam.get("ICLSKEY"))) {
                    throw new SinoImageException("SINO-20128");
                } else {
                    _log.debug("密码正确。");
                }
                // 发送影像文件，逐个分别发送
                if (!isZipFile || batch.getImgsPath().size() < Integer
                        .parseInt(iclsParam.get("ICLSZIP"))) {
                    // ZIP传输标志未开启或影像数未达到打包数量时发送原有图片文件
                    for (ImageInfo image : batch.getImages()) {
                        // This loop runs when ZIP mode is off or the path count is below ICLSZIP.
                        // For example, with ICLSZIP "5", 3 paths are sent as 3 separate files,
                        // while with ZIP on, 6 paths go as one archive through sendZipFile and
                        // reXmlProcess. With ZIP off, ICLSZIP is never parsed.
                        if (StringUtils.isEmpty(image.getImgPath())) {
                            throw new SinoImageException("影像路径为空");
                        }
                        // 传输内容Map
                        Map<String, String> map = setImgMap(image, batch
                                .getBatchNo(), batch.getTellerNo(), "0");
                        // 获取传输报文string
                        String xmlStr = XmlParseUtil.Document2String(XmlParseUtil
                                .mapToDocument(map));
                        // 开始传输
                        String sendRe = tran.sendFile(iclsId, xmlStr, key,
                                new File(image.getImgPath()));
                        // Each upload reply must be XML with root/image/imgNo; a missing element
                        // ends in a NullPointerException, which the catch below wraps.
                        _log.debug("上传影像【" + image.getImgName()
                                + "】的返回报文为【" + sendRe + "】");
                        // 解析返回报文
                        Document doc = DocumentHelper.parseText(sendRe);
                        // 取出影像编号
                        _log.debug("获取影像编号");
                        Element root = doc.getRootElement();
                        // 得到根节点root的名叫“image”的子元素element
                        Element img = root.element(MsgConstant.IMAGE);
                        // 得到image里的名叫“imgNo”的子元素element
                        Element imgNo = img.element(MsgConstant.IMGNO);
                        // The server's image number is stored on the ImageInfo before F003, so the
                        // marshalled batch carries it.
                        image.setImgNo(imgNo.getText());
                    }
                } else {
                    // ZIP传输模式开启
                    int zipType = Integer.parseInt(iclsParam
                            .get("ICLSZIP"));
                    // 判断是否需要使用ZIP传输
                    if (batch.getImgsPath().size() >= zipType) {
                        // 开始打包及上传操作
                        String reStr = sendZipFile(batch, key);
                        // 处理相应报文，取得影像编号写入影像
                        reXmlProcess(batch, reStr);
                    }
                }
                // 开始传输
                result = tran.sendMessage("F003", iclsId, key, xmltool
                        .marshaller(batch));
            } catch (Exception ex) {
                // Every failure in the block, including the SinoImageExceptions thrown above, is
                // rewrapped as SINO-20114 with the original as cause.
                _log.debug("异常：" + ex.getMessage());
                throw new SinoImageException("SINO-20114", ex);
            }
            return result;
        } else {
            // Reached when either the class id or the batch number is blank.
            throw new SinoImageException("影像类型为空");
        }
    }

    /**
     * 更新批次文件，仅处理设置了操作类型的影像图片
     *
     * @param batch
     * @return
     * @throws SinoImageException
     */
    public String updateBatch(BatchInfo batch) throws SinoImageException {
        String result, key = "0";
        // Start time for the total duration logged after F004.
        long updBatchStart = System.currentTimeMillis();
        String iclsId = batch.getIclsId();
        if (!StringUtils.isEmpty(iclsId)
                && !StringUtils.isEmpty(batch.getBatchNo())) {
            batch.setSourceIp(LOCAL_IP);
            batch.setSourceType(MsgConstant.SOURCETYPE_CLIENT);
            // 获取影像类型密码验证信息
            long getIclsStart = System.currentTimeMillis();
            Map<String, String> iclsParam = getIclsParam(batch.getIclsId());
            _log.debug("获取影像类型信息用时["
                    + (System.currentTimeMillis() - getIclsStart) + "ms]");
            // Uses the same key rule as getBatchNo: an empty or "0" ICLSKEY sends "000000";
            // anything else sends "0".
            if (StringUtils.isEmpty(iclsParam.get("ICLSKEY"))
                    || key.equals(iclsParam.get("ICLSKEY"))) {
                key = "000000";
            }

            // 剔除无操作类型的影像图片
            List<ImageInfo> updateImages = new ArrayList<ImageInfo>();
            // Images without an operation type are dropped and the batch's list is replaced, so
            // the caller's BatchInfo keeps only changed images and F004 describes only those.
            for (ImageInfo image : batch.getImages()) {
                if (!StringUtils.isEmpty(image.getOperType()))
                    updateImages.add(image);
            }
            batch.setImages(updateImages);
            // 先发送影像文件
            for (ImageInfo image : batch.getImages()) {
                // Every remaining image needs a local path because each is re-sent with its file;
                // UPDATE images additionally need an existing image number.
                if (StringUtils.isEmpty(image.getImgPath()))
                    throw new SinoImageException("SINO-20113");
                // 操作类型为更新时检查影像编号
                if ((image.getOperType().equals(MsgConstant.UPDATE))
                        && StringUtils.isEmpty(image.getImgNo()))
                    throw new SinoImageException("SINO-20113");
                // 传输内容Map
                Map<String, String> map = setImgMap(image, batch.getBatchNo(),
                        batch.getTellerNo(), "0");
                // 获取传输报文string
                String xmlStr = XmlParseUtil.Document2String(XmlParseUtil
                        .mapToDocument(map));
                // Unlike in addBatch, transport and XML errors here are not wrapped and reach the
                // caller as thrown.
                String sendRe = tran.sendFile(iclsId, xmlStr, key, new File(
                        image.getImgPath()));
                // 当为添加操作时，为影像添加编号
                if (image.getOperType().equals(MsgConstant.ADD)) {
                    try {
                        // For ADD only, the first imgNo element found in the reply becomes the
                        // image's number; an unparsable reply is reported with the raw reply text
                        // in the message.
                        Document doc = DocumentHelper.parseText(sendRe);
                        List<Element> eles = XmlParseUtil.getXElements(doc,
                                MsgConstant.IMGNO);
                        image.setImgNo(eles.get(0).getText());
                    } catch (DocumentException e) {
                        throw new SinoImageException("返回报文转换异常, " + sendRe);
                    }
                }
            }
            // 开始传输
            result = tran.sendMessage("F004", iclsId, key, xmltool
                    .marshaller(batch));
            // Returns the raw F004 reply text after logging the whole update's duration.
            _log.info("更新批次[" + batch.getBatchNo() + "]用时["
                    + (System.currentTimeMillis() - updBatchStart) + "ms]");
        } else {
            throw new SinoImageException("SINO-20115");
        }
        return result;
    }

    /**
     * 删除影像批次
     *
     * @param iclsId影像类型编号
     * @param batchNo批次号
     * @param teller柜员号，可为空
     * @return
     * @throws SinoImageException
     */
    public String deleteBatch(String iclsId, String batchNo, String teller)
            throws SinoImageException {
        Map<String, String> map = new HashMap<String, String>();
        String result, key = "0";
        // Both ids are validated before any server call; checkKey then resolves the key and keeps
        // "0" unless ICLSKEY is exactly "0".
        if (!StringUtils.isEmpty(iclsId) && !StringUtils.isEmpty(batchNo)) {
            map.put(MsgConstant.BATCHNO, batchNo);
            map.put(MsgConstant.ICLSID, iclsId);
            map.put(MsgConstant.SOURCEIP, LOCAL_IP);
            map.put(MsgConstant.SOURCETYPE, MsgConstant.SOURCETYPE_CLIENT);
            // The teller number is optional and left out of the map when blank.
            if (!StringUtils.isEmpty(teller)) {
                map.put(MsgConstant.TELLERNO, teller);
            }
        } else {
            throw new SinoImageException("SINO-20115");
        }
        // 获取影像类型密码验证信息
        key = checkKey(iclsId, key, tran);
        // 开始传输
        result = tran.sendMessage("F005", iclsId, key, XmlParseUtil
                .mapToDocument(map).asXML());
        // The raw F005 reply is returned without parsing.
        return result;
    }

    /**
     * 查询批次，完成后关闭传输客户端
     *
     * @param batch实体对象
     * @param key
     * @return 批次实体对象，转换失败时为null
     */
    @Deprecated
    private BatchInfo queryBatch(BatchInfo batch, String key)
            throws SinoImageException {
        BatchInfo reBatch = null;
        String iclsId = batch.getIclsId();
        if (!StringUtils.isEmpty(iclsId)) {
            String result = "";
            try {
                // The caller's key is replaced by "000000" only when ICLSKEY is "0".
                key = checkKey(batch.getIclsId(), key, tran);
                // 返回一个转化为实体对象的字符串
                result = tran.sendMessage("F007", batch.getIclsId(), key,
                        xmltool.marshaller(batch));
                try {
                    // An unmarshalling failure is swallowed, leaving reBatch null as documented.
                    reBatch = xmltool.unmarshaller(result);
                } catch (Exception ex) {
                }
            } finally {
                // The shared transport is closed whether or not the send succeeds, so this
                // client's connection is finished after the call.
                if (tran != null)
                    tran.close();
            }
        } else {
            throw new SinoImageException("SINO-20115-影像类型为null");
        }
        return reBatch;
    }

    /**
     * 根据批次号查询批次详细
     *
     * @param iclsID影像类型
     * @param batchNo批次编号
     * @return 批次详细
     * @throws SinoImageException
     */
    public BatchInfo queryBatchByNo(String iclsID, String batchNo)
            throws SinoImageException {
        // Builds the minimal query map and delegates; queryBatchImg adds the source IP and type.
        if (!StringUtils.isEmpty(iclsID) && !StringUtils.isEmpty(batchNo)) {
            Map<String, String> queryMap = new HashMap<String, String>();
            queryMap.put(MsgConstant.BATCHNO, batchNo);
            queryMap.put(MsgConstant.ICLSID, iclsID);
            return this.queryBatchImg(queryMap);
        } else
            throw new SinoImageException("参数不能为空");
    }

    /**
     * 根据传输内容中的影像类型和批次号从服务器端查询批次信息
     *
     * @param quyImgMap传输内容Map
     * @return BatchInfo
     * @throws SinoImageException
     */
    public BatchInfo queryBatchImg(Map<String, String> quyImgMap)
            throws SinoImageException {
        String key = "0";
        if (!StringUtils.isEmpty(quyImgMap.get(MsgConstant.ICLSID))
                && !StringUtils.isEmpty(quyImgMap.get(MsgConstant.BATCHNO))) {
            // The caller's map is changed in place: source IP and type are added before it becomes
            // the F007 body.
            quyImgMap.put(MsgConstant.SOURCEIP, LOCAL_IP);
            quyImgMap.put(MsgConstant.SOURCETYPE, MsgConstant.SOURCETYPE_CLIENT);
            // The starting key "0" goes out unchanged unless ICLSKEY is "0", in which case
            // "000000" is sent.
            key = checkKey(quyImgMap.get(MsgConstant.ICLSID), key, tran);
            // 返回一个转化为实体对象的字符串
            String result = tran.sendMessage("F007", quyImgMap
                    .get(MsgConstant.ICLSID), key, XmlParseUtil
                    .mapToDocument(quyImgMap).asXML());
            BatchInfo reBatch = null;
            try {
                // Returns null instead of throwing when the reply cannot be unmarshalled, so
                // callers must check for null.
                reBatch = xmltool.unmarshaller(result);
            } catch (Exception e) {
                return null;
            }
            return reBatch;
        } else
            throw new SinoImageException("SINO-20115");
    }

    /**
     * 下载文件，通过web服务以URL方式下载影像文件。
     *
     * @param localPath
     *            本地路径，何处存放下载的影像文件（文件夹路径)
     * @param fileName
     *            下载以后的影像文件名
     * @param urlStr
     *            影像文件URL
     *
     * 格式类似如下： http://127.0.0.1:9080/sinoimage-cache/download?path=/arch/00/0001000.png
     * @throws IOException
     */
    public void download(String localPath, String fileName, String urlStr)
            throws IOException {
        // 设置是否下载小图的标志，默认不下载小图。
        boolean smallImg = false;

        // 对影像文件路径进行适配，兼容IP与端口信息。
        String urlString = rebuildUrlString(this.ip, this.httpPort, urlStr);

        // smallImg is fixed to false, so type=0 is appended; the rebuilt URL already has a query
        // string, so the parameter joins with &.
        String typeParam = smallImg ? "&type=1" : "&type=0";
        URL url = new URL(urlString + typeParam);
        _log.debug("url = " + url);
        // 新生成本地文件路径
        File localFile = new File(localPath + File.separator + fileName);
        // The canonical base is given a trailing separator so that a sibling folder such as
        // d:\tempX does not pass the prefix test for d:\temp.
        String basePath = new File(localPath + File.separator).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // For example, fileName "..\x.jpg" resolves outside the base and is rejected before
        // anything is downloaded.
        if (!localFile.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("文件名不在本地路径内: " + fileName);
        }
        _log.debug("local path: " + localFile.getPath());
        // Commons IO creates missing parent folders and overwrites an existing file at this
        // location.
        FileUtils.copyURLToFile(url, localFile);
    }

    public void dispose() {
        // Setting tran to null makes a second dispose do nothing; any message-sending call after
        // this hits a null transport.
        if (tran != null) {
            tran.close();
            tran = null;
        }
    }

    // 内部方法
    /**
     * 根据影像服务器IP和端口和原始URL字符串，重新拼接可以访问到的URL字符串。
     *
     * @param ip
     * @param httpPort
     * @param urlStr
     * @return
     */
    private String rebuildUrlString(String ip, String httpPort, String urlStr) {
        int pos = urlStr.indexOf("download?path=");
        if (pos >= 0) {
            return "http://" + ip + ":" + httpPort + "/sinoimage-cache/" + urlStr.substring(pos);
        } else {
            return urlStr;
        }

    }

    /**
     * 获取服务器端socket服务信息
     *
     * @param ip服务器端IP
     * @param httpPort服务器http端口
     * @return
     * @throws SinoImageException
     */
    public Map<String, String> getSocketServer(String ip, String httpPort)
            throws SinoImageException {
        // A static HTTP lookup used by initClient and getImage in cell mode; callers read
        // SERVICE_IP and SERVICE_PORT from the result.
        return TransportClient.getSocketServer(ip, httpPort);
    }

    /**
     * 获取影像类型信息
     *
     * @param iclsId影像类型编号
     * @return
     * @throws SinoImageException
     */
    private Map<String, String> getIclsParam(String iclsId)
            throws SinoImageException {
        Document document;
        Map<String, String> map = new HashMap<String, String>();
        String reStr;
        String xmlStr;
        map.put(MsgConstant.ICLSID, iclsId);
        map.put(MsgConstant.SOURCEIP, LOCAL_IP);
        xmlStr = XmlParseUtil.Document2String(XmlParseUtil.mapToDocument(map));
        // F001 is sent with the fixed key "000000" whatever the class; the reply's root children
        // become a flat map from which callers read ICLSKEY and ICLSZIP.
        reStr = tran.sendMessage("F001", iclsId, "000000", xmlStr);
        try {
            document = XmlParseUtil.string2Document(reStr);
            return XmlParseUtil.elementsToMap(document.getRootElement());
        } catch (DocumentException ex) {
            // A reply that is not well-formed XML is reported as SINO-20118 with the parse error
            // as cause.
            throw new SinoImageException("SINO-20118", ex);
        }
    }

    /**
     * 压缩文件并上传服务器端
     *
     * @param batch批次信息
     * @param key
     *            key
     * @return 远程服务器返回的POST文件报文信息(需处理)
     * @throws SinoImageException
     */
    private String sendZipFile(BatchInfo batch, String key)
            throws SinoImageException {
        String reXml;
        ICompressService compress;
        // The archive is named after the batch number inside the temp folder; for example, tempath
        // "/tmp" and batch "B1" give "/tmp/B1".
        String zipPath = tempath + File.separator + batch.getBatchNo();
        File zipFile = null;
        reXml = "";
        try {
            compress = new ZipCompressImpl();
            // 判断生成的压缩文件是否存在，若存在则删除
            zipFile = new File(zipPath);
            try {
                // Any leftover archive for the same batch number is removed first, so
                // createNewFile starts from an empty file.
                if (zipFile.exists()) {
                    FileUtil.deleteFile(zipPath);
                }
                zipFile.createNewFile();// 创建文件
            } catch (IOException e1) {
                throw new SinoImageException("创建压缩文件失败。");
            }
            // 生成ZIP文件
            compress.compress(batch.getImgsPath(), zipPath);
            // 开始进行传输，传输内容Map
            Map<String, String> map = new HashMap<String, String>();
            // The archive map carries the batch-level fields plus the archive's own MD5, name and
            // size; ZIPFLAG is "1", where single uploads use "0".
            map.put(MsgConstant.ICLSID, batch.getIclsId());
            map.put(MsgConstant.BATCHNO, batch.getBatchNo());
            map.put(MsgConstant.TELLERNO, batch.getTellerNo());
            try {
                // 放置压缩文件MD5
                map.put(MsgConstant.IMGMD5, MD5Utils.getFileMD5String(zipFile));
            } catch (IOException e) {
                throw new SinoImageException("SINO-20121", e);
            }
            map.put(MsgConstant.IMGNAME, zipFile.getName());
            map.put(MsgConstant.IMGSIZE, String.valueOf(zipFile.length()));
            map.put(MsgConstant.ZIPFLAG, "1");
            // 获取传输报文string
            String xmlStr = XmlParseUtil.Document2String(XmlParseUtil
                    .mapToDocument(map));
            // 开始传输
            reXml = tran.sendFile(batch.getIclsId(), xmlStr, key, zipFile);
        } finally {
            // The temporary archive is deleted even when compression or sending fails; the reply
            // is returned unparsed for reXmlProcess.
            if (zipFile != null) {
                zipFile.delete(); // 删除临时文件
            }
        }
        return reXml;
    }

    /**
     * 将影像信息写到Map中，以进行传输
     *
     * @param image影像实体
     * @param batchNo批次号
     * @param tellerNo操作员
     * @param zipImg是否为压缩包
     * @return
     */
    private Map<String, String> setImgMap(ImageInfo image, String batchNo,
                                          String tellerNo, String zipImg) {
        // imgSize is taken from the ImageInfo as given, not measured; only the MD5 comes from the
        // file at imgPath.
        Map<String, String> map = new HashMap<String, String>();
        map.put(MsgConstant.BATCHNO, batchNo);
        map.put(MsgConstant.ICLSID, image.getIclsId());
        map.put(MsgConstant.IMGNAME, image.getImgName());
        map.put(MsgConstant.IMGSIZE, image.getImgSize());
        map.put(MsgConstant.TELLERNO, tellerNo);
        map.put(MsgConstant.IMGNO, image.getImgNo());
        map.put(MsgConstant.OPERTYPE, image.getOperType());
        try {
            File imgFile = new File(image.getImgPath());
            map.put(MsgConstant.IMGMD5, MD5Utils.getFileMD5String(imgFile));
        } catch (IOException e) {
            e.printStackTrace();
            // A file that cannot be read for its MD5 fails the whole upload with SINO-20121.
            throw new SinoImageException("SINO-20121", e);
        }
        map.put(MsgConstant.ZIPFLAG, zipImg);
        return map;
    }

    /**
     * 检查影像密码
     *
     * @param iclsId影像类型编号
     * @param key
     *            key
     * @param tran传输客户端
     * @return
     */
    private String checkKey(String iclsId, String key, TransportClient tran) {
        // 获取影像类型密码验证信息
        long getIclsStart = System.currentTimeMillis();
        // Only an ICLSKEY of exactly "0" turns the key into "000000". An empty or missing ICLSKEY
        // returns the passed key unchanged, so deleteBatch then sends "0". The lookup uses the
        // tran field, not the tran parameter.
        Map<String, String> iclsParam = getIclsParam(iclsId);
        _log.debug("获取影像类型信息用时["
                + (System.currentTimeMillis() - getIclsStart) + "ms]");
        if ("0".equals(iclsParam.get("ICLSKEY"))) {
            key = "000000";
        }
        return key;
    }

    /**
     * 解析返回报文，并将返回报文中的信息插入到影像文件中
     *
     * @param batch批次信息
     * @param reXml报文
     */
    private void reXmlProcess(BatchInfo batch, String reXml) {
        List<Element> eles;
        List<ImageInfo> images;
        try {// 返回报文中包含影像图片编号及MD5信息,解析后存储
            // A reply that cannot be parsed is thrown back with the reply text itself as the
            // exception message.
            Document doc = DocumentHelper.parseText(reXml);
            eles = XmlParseUtil.getXElements(doc, MsgConstant.IMAGE);
            images = batch.getImages();
        } catch (DocumentException e) {
            throw new SinoImageException(reXml);
        }
        // 循环存入影像对象
        for (Element ele : eles) {
            // Reply images are matched to batch images by both name and the MD5 already stored on
            // each ImageInfo. Two files named a.jpg with different content therefore get their own
            // numbers. An unmatched image keeps its previous number. Each reply image must carry a
            // name and an MD5, since equals is called on both.
            Map<String, String> imgMsg = XmlParseUtil.elementsToMap(ele);
            // 根据文件名,MD5一一对应
            String imgName = imgMsg.get(MsgConstant.IMGNAME);
            String imgMd5 = imgMsg.get(MsgConstant.IMGMD5);
            for (ImageInfo image : images) {
                if (imgName.equals(image.getImgName())
                        && imgMd5.equals(image.getImgMd5())) {
                    image.setImgNo(imgMsg.get(MsgConstant.IMGNO));
                    break; // 找到相应的影像则不进行下一循环
                }
            }
        }
    }

    /**
     * 查询单张影像
     *
     * @param iclsID影像类型
     * @param batchNo批次编号
     * @param imgSeq影像序号
     * @param key
     * @return 批次实体对象，转换失败时为null
     */
    public BatchInfo getImage(String iclsID, String batchNo, String imgSeq,
                              String key) {
        Map<String, String> quyImgMap = new HashMap<String, String>();
        quyImgMap.put(MsgConstant.ICLSID, iclsID);
        quyImgMap.put(MsgConstant.BATCHNO, batchNo);
        String serverip = this.ip;
        String serverPort = this.socketPort;
        // In cell mode the HTTP service is asked for the endpoint on every call and the answer is
        // logged; a blank iclsID or batchNo is only rejected after this lookup.
        if (this.cell) {
            Map<String, String> serverMsg = getSocketServer(this.ip,
                    this.httpPort);
            serverip = serverMsg.get("SERVICE_IP");
            serverPort = serverMsg.get("SERVICE_PORT");
            _log.info("服务端信息：{[ SERVICE_IP = "
                    + serverip + " ],[ SERVICE_PORT = "
                    + serverPort + " ]}");
        }
        if (!StringUtils.isEmpty(iclsID) && !StringUtils.isEmpty(batchNo)) {
            quyImgMap.put(MsgConstant.SOURCEIP, LOCAL_IP);
            quyImgMap.put(MsgConstant.SOURCETYPE, MsgConstant.SOURCETYPE_CLIENT);
            // imgSeq is put into the map unchecked, even when it is null.
            quyImgMap.put(MsgConstant.IMGSEQUENCE, imgSeq);
            String result = "";
            try {
                // Failures of the key lookup or the F010 send are only logged, so result stays ""
                // and is still passed to unmarshalling.
                key = checkKey(quyImgMap.get(MsgConstant.ICLSID), key, this.tran);
                // 返回一个转化为实体对象的字符串
                result = this.tran.sendMessage("F010", iclsID, key, XmlParseUtil
                        .mapToDocument(quyImgMap).asXML());
            } catch (Exception e) {
                _log.error("查询单张影像失败：" , e);
            }
            BatchInfo reBatch = null;
            try {
                reBatch = xmltool.unmarshaller(result);
            } catch (Exception e) {
                _log.error("转化成实体时异常：" , e);
                // Returns null when the reply cannot be turned into a BatchInfo, matching the
                // documented contract.
                return null;
            }
            return reBatch;
        } else
            throw new SinoImageException("SINO-20115");
    }

    public static void main(String[] args) throws IOException {
        // 可选参数依次为：服务器IP、影像文件、下载目录
        SinoImageClient client = new SinoImageClient(args.length > 0 ? args[0] : "203.0.113.10", "9080",
                "10002", "c:\\");
        // Positional arguments override the server address, image file and download folder;
        // otherwise fixed sample values are used.
        String batchNo = client.getBatchNo("111", "999", "ASYNCA");

        System.out.println(batchNo);
        // 生成批次文件
        BatchInfo batch = new BatchInfo();
        batch.setBatchNo(batchNo);
        batch.setTellerNo("999");
        // 添加影像
        File file = new File(args.length > 1 ? args[1] : "d:\\temp\\sinoimage\\Desert.jpg");
        ImageInfo image = new ImageInfo();
        image.setBatchNo(batchNo);
        image.setImgPath(file.getAbsolutePath());
        image.setImgSize(String.valueOf(file.length()));
        image.setIclsId("ASYNCA");
        image.setTellerNo("999");
        batch.addImage(image);
        batch.setIclsId("ASYNCA");
        // Uploads the single image and registers the batch, which fills in the image number from
        // the server's reply.
        client.addBatch(batch);
        // 下载影像
        batch = client.queryBatchByNo("ASYNCA", batchNo);

        // The imgPath of each queried image is passed as the URL to download, which rewrites it to
        // this client's host and HTTP port.
        List<ImageInfo> images = batch.getImages();
        for (ImageInfo imageInfo : images) {
            System.out.println(imageInfo.getImgPath());
            client.download(args.length > 2 ? args[2] : "d:\\temp", imageInfo.getImgName(), imageInfo.getImgPath());
        }
        // 关闭客户端
        client.dispose();
    }
}
