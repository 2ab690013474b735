package cn.net.dorrifen.image.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.net.dorrifen.image.client.bean.BatchInfo;
import cn.net.dorrifen.image.client.bean.ImageInfo;
import cn.net.dorrifen.image.client.exception.SinoImageException;
import cn.net.dorrifen.image.client.mina.TransportClient;
import cn.net.dorrifen.image.client.security.MD5Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ImageServer;

/**
 * 每项功能一个测试，经 SinoImageClient 访问在回环地址上启动的影像服务器替身
 */
public class SinoImageClientTest {

    // 无密码、密码为空与有密码的影像类型，见 stubs/icls.properties
    private static final String PLAIN = "ASYNCA";
    private static final String KEYED = "SECRETA";
    private static final String OPEN = "OPENA";
    /**
     * Passed to getImage for KEYED images; the test expects a result with it and null with
     * "wrong".
     */
    private static final String KEY = "k3y!";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ImageServer server;
    private static SinoImageClient client;
    /**
     * Class-wide counter, so every file from file() gets a new name (img1.jpg, img2.jpg, ...) in
     * the shared root across all tests.
     */
    private static int fileCount = 0;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 for both lets the system choose free ports, which are read back through httpPort
        // and socketPort; stored images go under the rule's folder, which is removed after the
        // class.
        server = new ImageServer(0, 0, tmp.newFolder("store"));
        client = newClient(false);
    }

    @AfterClass
    public static void stop() throws IOException {
        client.dispose();
        server.stop();
    }

    private static SinoImageClient newClient(boolean zip) throws IOException {
        return new SinoImageClient("127.0.0.1", String.valueOf(server.httpPort()),
                String.valueOf(server.socketPort()), tmp.newFolder().getPath(), zip);
    }

    private static File file(String content) throws IOException {
        // Written as UTF-8, so f.length() is the byte count, e.g. "first image" gives 11.
        File f = new File(tmp.getRoot(), "img" + (++fileCount) + ".jpg");
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    private static ImageInfo image(String iclsId, File f) {
        ImageInfo image = new ImageInfo();
        image.setImgPath(f.getPath());
        image.setImgSize(String.valueOf(f.length()));
        image.setIclsId(iclsId);
        return image;
    }

    /** 新建一个批次（批次号取自无密码的影像类型），含给定文件的影像 */
    private static BatchInfo batch(String iclsId, File... files) {
        BatchInfo batch = new BatchInfo();
        batch.setBatchNo(client.getBatchNo("111", "999", PLAIN));
        batch.setIclsId(iclsId);
        batch.setTellerNo("999");
        for (File f : files) {
            batch.addImage(image(iclsId, f));
        }
        return batch;
    }

    /** 在新批次中上传文件，返回查询所得的下载URL */
    private static String uploadedUrl(File f) {
        BatchInfo batch = batch(PLAIN, f);
        client.addBatch(batch);
        // Index 0 is the only image in the batch just made; the URL in its queried imgPath is what
        // download and downloadFile take.
        return client.queryBatchByNo(PLAIN, batch.getBatchNo()).getImages().get(0).getImgPath();
    }

    @Test
    public void getBatchNoGivesNewNumbersAndChecksItsArguments() {
        // Same arguments must still give different numbers; the server issues B1, B2, ... from a
        // counter it also uses for image numbers.
        assertNotEquals(client.getBatchNo("111", "999", PLAIN), client.getBatchNo("111", "999", PLAIN));
        try {
            client.getBatchNo("1234567", "999", PLAIN);
            fail();
        } catch (SinoImageException e) {
            assertEquals("SINO-20101", e.getMessage());
        }
    }

    @Test
    public void addBatchUploadsEachImageAndQueryReturnsThem() throws IOException {
        File a = file("first image"), b = file("second, longer image");
        BatchInfo batch = batch(PLAIN, a, b);
        client.addBatch(batch);
        for (ImageInfo image : batch.getImages()) {
            assertNotNull(image.getImgNo());
        }

        BatchInfo found = client.queryBatchByNo(PLAIN, batch.getBatchNo());
        assertEquals(2, found.getImages().size());
        // The query keeps upload order: the second image stays at index 1, and its size and the
        // first image's MD5 come back unchanged.
        assertEquals(batch.getImages().get(1).getImgNo(), found.getImages().get(1).getImgNo());
        assertEquals(String.valueOf(b.length()), found.getImages().get(1).getImgSize());
        assertEquals(MD5Utils.getFileMD5String(a), found.getImages().get(0).getImgMd5());
    }

    @Test
    public void addBatchZippedGivesEachImageItsNumber() throws IOException {
        SinoImageClient zipClient = newClient(true);
        try {
            BatchInfo batch = batch(PLAIN, file("zipped one"), file("zipped two"));
            for (ImageInfo image : batch.getImages()) {
                File f = new File(image.getImgPath());
                image.setImgName(f.getName());
                // Name and MD5 are filled in before the zipped upload so the loop below can check
                // that the names come back unchanged.
                image.setImgMd5(MD5Utils.getFileMD5String(f));
            }
            zipClient.addBatch(batch);

            BatchInfo found = client.queryBatchByNo(PLAIN, batch.getBatchNo());
            assertEquals(2, found.getImages().size());
            for (int i = 0; i < 2; i++) {
                assertEquals(found.getImages().get(i).getImgNo(), batch.getImages().get(i).getImgNo());
                assertEquals(batch.getImages().get(i).getImgName(), found.getImages().get(i).getImgName());
            }

            // 影像数少于打包数量时逐个上传
            BatchInfo small = batch(PLAIN, file("alone"));
            zipClient.addBatch(small);
            assertEquals(small.getImages().get(0).getImgNo(),
                    client.queryBatchByNo(PLAIN, small.getBatchNo()).getImages().get(0).getImgNo());
        } finally {
            zipClient.dispose();
        }
    }

    @Test
    public void updateBatchAddsUpdatesAndDeletes() throws IOException {
        BatchInfo batch = batch(PLAIN, file("kept"), file("removed"));
        client.addBatch(batch);
        // The first image gets new content as UPD, the second is removed as DEL, and a third is
        // appended as ADD, all in the batch created by the addBatch above.
        ImageInfo upd = batch.getImages().get(0), del = batch.getImages().get(1);
        File newContent = file("kept, new content"), added = file("added");
        upd.setImgPath(newContent.getPath());
        upd.setImgSize(String.valueOf(newContent.length()));
        upd.setOperType("UPD");
        del.setOperType("DEL");
        ImageInfo add = image(PLAIN, added);
        add.setOperType("ADD");
        batch.addImage(add);
        client.updateBatch(batch);

        BatchInfo found = client.queryBatchByNo(PLAIN, batch.getBatchNo());
        // Two remain: the UPD image keeps its number at index 0 with the new digest, and the ADD
        // image follows at index 1.
        assertEquals(2, found.getImages().size());
        assertEquals(upd.getImgNo(), found.getImages().get(0).getImgNo());
        assertEquals(add.getImgNo(), found.getImages().get(1).getImgNo());
        assertEquals(MD5Utils.getFileMD5String(newContent), found.getImages().get(0).getImgMd5());
        assertEquals(MD5Utils.getFileMD5String(added), found.getImages().get(1).getImgMd5());

        // 影像类型密码为空时同样不加密
        BatchInfo open = batch(OPEN, file("open"));
        client.addBatch(open);
        ImageInfo openAdd = image(OPEN, file("open added"));
        openAdd.setOperType("ADD");
        open.addImage(openAdd);
        // C01 counts added images in the server's update reply, so one ADD gives 1.
        assertTrue(client.updateBatch(open).contains("<C01>1</C01>"));
    }

    @Test
    public void deletedOrUnnamedBatchCannotBeQueried() throws IOException {
        BatchInfo batch = batch(PLAIN, file("to delete"));
        client.addBatch(batch);
        client.deleteBatch(PLAIN, batch.getBatchNo(), "999");
        try {
            client.queryBatchByNo(PLAIN, batch.getBatchNo());
            fail();
        } catch (SinoImageException e) {
            // Only the operation code F007 is looked for in the message, since the query of a
            // removed batch fails at that step.
            assertTrue(e.getMessage().contains("F007"));
        }
        try {
            client.queryBatchByNo(PLAIN, "");
            fail();
        } catch (SinoImageException e) {
            assertEquals("参数不能为空", e.getMessage());
        }
    }

    @Test
    public void getImageReturnsTheImageAtItsPlaceOnlyWithTheRightKey() throws IOException {
        BatchInfo batch = batch(KEYED, file("secret one"), file("secret two"));
        client.addBatch(batch);

        // "2" is a 1-based position that the server turns into index 1, so the single result must
        // be the second uploaded image.
        BatchInfo found = client.getImage(KEYED, batch.getBatchNo(), "2", KEY);
        assertEquals(1, found.getImages().size());
        assertEquals(batch.getImages().get(1).getImgNo(), found.getImages().get(0).getImgNo());
        assertNull(client.getImage(KEYED, batch.getBatchNo(), "2", "wrong"));
    }

    @Test
    public void downloadWritesTheUploadedBytesInsideTheLocalFolder() throws IOException {
        File a = file("downloaded image");
        String url = uploadedUrl(a);
        File folder = tmp.newFolder();

        client.download(folder.getPath(), "got.jpg", url);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(folder, "got.jpg").toPath()));
        try {
            client.download(folder.getPath(), "../x.jpg", url);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("../x.jpg"));
        }
    }

    @Test
    public void transportDownloadFileWritesTheUploadedBytes() throws IOException {
        File a = file("posted download");
        String url = uploadedUrl(a);
        File got = new File(tmp.newFolder(), "got.jpg");

        TransportClient.downloadFile(url, got.getPath(), null);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(got.toPath()));

        File missing = new File(got.getParentFile(), "missing.jpg");
        try {
            // Replacing everything from /arch/ onward gives path=/arch/none, a number the server
            // never issued, so it answers 404; the client must report SINO-20105 and leave no file
            // behind.
            TransportClient.downloadFile(url.replaceAll("/arch/.*", "/arch/none"), missing.getPath(), null);
            fail();
        } catch (SinoImageException e) {
            assertEquals("SINO-20105", e.getMessage());
        }
        assertFalse(missing.exists());
    }

    @Test
    public void sendFileFailsWhenTheImageCannotBeRead() throws IOException {
        TransportClient tran = new TransportClient("127.0.0.1", server.socketPort());
        try {
            // The XML claims 100 bytes for a file that does not exist, so sending fails with
            // SINO-20103; "000000" is the value the server treats as no key.
            tran.sendFile(PLAIN, "<root><imgSize>100</imgSize></root>", "000000", new File(tmp.getRoot(), "none.jpg"));
            fail();
        } catch (SinoImageException e) {
            assertEquals("SINO-20103", e.getMessage());
        } finally {
            tran.close();
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void cellClientFindsTheSocketServerOverHttp() throws IOException {
        // socket 端口故意给错，只有经 HTTP 查到的端口才能连上
        SinoImageClient cellClient = new SinoImageClient("127.0.0.1", String.valueOf(server.httpPort()), "1",
                true, tmp.newFolder().getPath());
        // Succeeds only if the client took the socket port from the HTTP /sinoimage-cache/server
        // reply, which sends host and port joined by <::>.
        try {
            assertNotNull(cellClient.getBatchNo("111", "999", PLAIN));
        } finally {
            cellClient.dispose();
        }
    }
}
