/*
 * 影像归档服务器的替身（stand-in）：真实服务器在此无法获得，本文件只用 JDK 实现客户端所需的
 * socket 报文协议与 HTTP 服务，供示例与测试在本机运行。它真实地保存上传的影像、为影像与批次编号、
 * 校验 MD5、解开 ZIP 包并提供下载；不生成缩略图：type=1 时同样返回原图。
 *
 * 启动（在项目根目录）：java stubs/ImageServer.java [http端口 9080] [socket端口 10002] [存储目录 默认临时目录]
 * 影像类型设置读自当前目录下的 stubs/icls.properties。只监听 127.0.0.1。
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ImageServer {

    private static final String HOST = "127.0.0.1";
    private static final String SEP = "<::>";

    /** 一张已保存的影像 */
    private static class Img {
        String no, name, md5;
        File file;
    }

    /** 一个已登记的批次 */
    private static class Batch {
        String no, iclsId, tellerNo, sourceIp, sourceType;
        List<String> imgNos = new ArrayList<>();
    }

    private final Properties icls = new Properties();
    private final File dir;
    private final ServerSocket server;
    private final HttpServer http;
    private final Map<String, Img> images = new HashMap<>();
    /** UPD、DEL 上传的新内容，等待 F004 生效 */
    private final Map<String, Img> pending = new HashMap<>();
    private final Map<String, Batch> batches = new HashMap<>();
    private long counter = 0;

    public ImageServer(int httpPort, int socketPort, File dir) throws IOException {
        this.dir = dir;
        try (InputStream in = new FileInputStream("stubs/icls.properties")) {
            icls.load(in);
        }
        server = new ServerSocket(socketPort, 50, InetAddress.getByName(HOST));
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/sinoimage-cache/server", ex -> reply(ex, 200,
                (HOST + SEP + server.getLocalPort()).getBytes(StandardCharsets.UTF_8)));
        http.createContext("/sinoimage-cache/download", this::download);
        http.start();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // 服务器已关闭
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        server.close();
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9080;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 10002;
        File dir = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("imageserver").toFile();
        dir.mkdirs();
        ImageServer s = new ImageServer(httpPort, socketPort, dir);
        System.out.println("影像服务器替身已启动: http=" + HOST + ":" + s.httpPort() + " socket=" + HOST + ":"
                + s.socketPort() + " 存储目录=" + dir.getAbsolutePath());
    }

    // socket 报文协议 ========================================================

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream()) {
            String line;
            while ((line = readLine(in)) != null && !line.equals("F999")) {
                String[] f = line.split(SEP, 4);
                String op = f[0], f2 = f.length > 1 ? f[1] : "", key = null;
                try {
                    if (f.length < 4) {
                        throw fail("报文不完整");
                    }
                    if (!md5(f[3].getBytes(StandardCharsets.UTF_8)).equals(f[2])) {
                        throw fail("报文MD5校验失败");
                    }
                    key = f2.isEmpty() || f2.equals("000000") ? null : classKey(f2);
                    Element root = parse(key == null ? f[3] : des(Cipher.DECRYPT_MODE, key, f[3]));
                    String body = op.equals("F008") ? upload(root, in, out, op, f2) : handle(op, root);
                    answer(out, "S000", op, f2, key == null ? body : des(Cipher.ENCRYPT_MODE, key, body));
                } catch (Exception e) {
                    String why = e.getMessage() == null ? e.toString() : e.getMessage();
                    answer(out, "E002", op, f2, "<root><exception>" + esc(why) + "</exception></root>");
                }
            }
        } catch (IOException e) {
            // 连接已断开
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    private static void answer(OutputStream out, String result, String op, String f2, String body)
            throws IOException {
        String rest = result + SEP + op + SEP + f2 + SEP + md5(body.getBytes(StandardCharsets.UTF_8)) + SEP + body;
        String header = String.format("%08d", rest.getBytes(StandardCharsets.UTF_8).length);
        out.write((header + rest + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** F008：应答 OK，读取 imgSize 字节的影像（ZIP_IMG 为 1 时为 ZIP 包）并保存 */
    private String upload(Element r, InputStream in, OutputStream out, String op, String f2) throws Exception {
        String no = text(r, "imgNo"), oper = text(r, "operType");
        boolean replace = oper.equals("UPD") || oper.equals("DEL");
        synchronized (this) {
            if (replace && !images.containsKey(no)) {
                throw fail("影像不存在: " + no);
            }
        }
        int size = Integer.parseInt(text(r, "imgSize"));
        answer(out, "S000", op, f2, "OK");
        byte[] data = in.readNBytes(size);
        if (data.length < size) {
            throw new EOFException("影像数据不完整");
        }
        if (!md5(data).equals(text(r, "imgMd5"))) {
            throw fail("影像MD5校验失败");
        }
        StringBuilder sb = new StringBuilder("<root>");
        if ("1".equals(text(r, "ZIP_IMG"))) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                    if (!e.isDirectory()) {
                        sb.append(imageXml(store(null, e.getName(), zip.readAllBytes(), images), null));
                    }
                }
            }
        } else {
            sb.append(imageXml(store(replace ? no : null, text(r, "imgName"), data, replace ? pending : images), null));
        }
        return sb.append("</root>").toString();
    }

    private synchronized Img store(String no, String name, byte[] data, Map<String, Img> into) throws IOException {
        Img img = new Img();
        img.no = no == null ? "I" + (++counter) : no;
        img.name = name.isEmpty() ? img.no : name;
        img.md5 = md5(data);
        img.file = File.createTempFile("img", ".bin", dir);
        Files.write(img.file.toPath(), data);
        into.put(img.no, img);
        return img;
    }

    private synchronized String handle(String op, Element r) throws Exception {
        switch (op) {
        case "F001": {
            String cls = text(r, "iclsId");
            classKey(cls);
            return "<root><ICLSKEY>" + esc(icls.getProperty(cls + ".ICLSKEY")) + "</ICLSKEY><ICLSZIP>"
                    + esc(icls.getProperty(cls + ".ICLSZIP", "0")) + "</ICLSZIP></root>";
        }
        case "F002":
            classKey(text(r, "iclsId"));
            return "<root><batchNo>B" + (++counter) + "</batchNo></root>";
        case "F003": {
            Batch b = new Batch();
            b.no = text(r, "batchNo");
            if (b.no.isEmpty()) {
                throw fail("批次号为空");
            }
            b.iclsId = text(r, "iclsId");
            b.tellerNo = text(r, "tellerNo");
            b.sourceIp = text(r, "sourceIp");
            b.sourceType = text(r, "sourceType");
            for (Element img : children(r, "image")) {
                String no = text(img, "imgNo");
                if (!images.containsKey(no)) {
                    throw fail("影像未上传: " + no);
                }
                b.imgNos.add(no);
            }
            batches.put(b.no, b);
            return "<root><batchNo>" + esc(b.no) + "</batchNo><C01>" + b.imgNos.size() + "</C01><C99>"
                    + b.imgNos.size() + "</C99></root>";
        }
        case "F004": {
            Batch b = batch(r);
            int[] counts = new int[3];
            for (Element img : children(r, "image")) {
                String no = text(img, "imgNo"), oper = text(img, "operType");
                if (oper.equals("ADD") && images.containsKey(no)) {
                    b.imgNos.add(no);
                    counts[0]++;
                } else if (oper.equals("UPD") && b.imgNos.contains(no) && pending.containsKey(no)) {
                    images.put(no, pending.remove(no)).file.delete();
                    counts[1]++;
                } else if (oper.equals("DEL") && b.imgNos.remove(no)) {
                    pending.remove(no);
                    counts[2]++;
                } else {
                    throw fail("无法处理影像 " + no + " 的操作 " + oper);
                }
            }
            return "<root><batchNo>" + esc(b.no) + "</batchNo><C01>" + counts[0] + "</C01><C02>" + counts[1]
                    + "</C02><C03>" + counts[2] + "</C03><C99>" + (counts[0] + counts[1] + counts[2])
                    + "</C99></root>";
        }
        case "F005": {
            Batch b = batch(r);
            batches.remove(b.no);
            for (String no : b.imgNos) {
                Img img = images.remove(no);
                if (img != null) {
                    img.file.delete();
                }
            }
            return "<root><batchNo>" + esc(b.no) + "</batchNo></root>";
        }
        case "F007": {
            Batch b = batch(r);
            return batchXml(b, b.imgNos);
        }
        case "F010": {
            Batch b = batch(r);
            int seq = Integer.parseInt(text(r, "imgSequence"));
            if (seq < 1 || seq > b.imgNos.size()) {
                throw fail("影像序号超出范围: " + seq);
            }
            return batchXml(b, b.imgNos.subList(seq - 1, seq));
        }
        default:
            throw fail("未知操作代码: " + op);
        }
    }

    private Batch batch(Element r) {
        Batch b = batches.get(text(r, "batchNo"));
        if (b == null) {
            throw fail("批次不存在: " + text(r, "batchNo"));
        }
        return b;
    }

    private String classKey(String cls) {
        String key = icls.getProperty(cls + ".ICLSKEY");
        if (key == null) {
            throw fail("未知影像类型: " + cls);
        }
        return key;
    }

    private String batchXml(Batch b, List<String> nos) {
        StringBuilder sb = new StringBuilder("<batch><batchNo>").append(esc(b.no)).append("</batchNo><iclsId>")
                .append(esc(b.iclsId)).append("</iclsId><tellerNo>").append(esc(b.tellerNo))
                .append("</tellerNo><sourceIp>").append(esc(b.sourceIp)).append("</sourceIp><sourceType>")
                .append(esc(b.sourceType)).append("</sourceType>");
        for (String no : nos) {
            Img img = images.get(no);
            sb.append(imageXml(img, "<imgSize>" + img.file.length() + "</imgSize><imgPath>http://" + HOST + ":"
                    + httpPort() + "/sinoimage-cache/download?path=/arch/" + esc(img.no) + "</imgPath>"));
        }
        return sb.append("</batch>").toString();
    }

    private static String imageXml(Img img, String more) {
        return "<image><imgNo>" + esc(img.no) + "</imgNo><imgName>" + esc(img.name) + "</imgName><imgMd5>"
                + img.md5 + "</imgMd5>" + (more == null ? "" : more) + "</image>";
    }

    // HTTP 下载 ================================================================

    private void download(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (ex.getRequestMethod().equals("POST")) {
            // multipart/form-data 中 path 部分的值为 "?path=..."
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            int p = body.indexOf("name=\"path\"");
            int start = p < 0 ? -1 : body.indexOf("\r\n\r\n", p) + 4;
            query = start < 4 ? "" : body.substring(start, body.indexOf("\r\n", start)).replaceFirst("^\\?", "");
        }
        String path = "";
        for (String param : (query == null ? "" : query).split("&")) {
            if (param.startsWith("path=")) {
                path = URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8);
            }
        }
        Img img;
        synchronized (this) {
            img = path.startsWith("/arch/") ? images.get(path.substring(6)) : null;
        }
        if (img == null) {
            reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(ex, 200, Files.readAllBytes(img.file.toPath()));
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // 工具 ====================================================================

    private static RuntimeException fail(String why) {
        return new IllegalStateException(why);
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** 直接子元素的文本，没有时为空串 */
    private static String text(Element e, String name) {
        List<Element> found = children(e, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    private static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** DES/ECB/PKCS5Padding，密钥为 key 的 UTF-8 字节截取或以 0 补足为 8 字节，密文为小写十六进制 */
    private static String des(int mode, String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return HexFormat.of().formatHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(HexFormat.of().parseHex(text)), StandardCharsets.UTF_8);
    }
}
