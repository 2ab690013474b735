/*
 * Plain mutable bean for one image: every field is a String with an unchecked getter and setter,
 * so sizes and digests stay text and nothing here validates them.
 */
package cn.net.dorrifen.image.client.bean;

/**
 * 影像信息实体
 */
public class ImageInfo {

    // 影像编号
    private String imgNo;

    // 影像名称
    private String imgName;

    // 影像路径（上传时为本地文件路径，查询结果中为下载URL）
    private String imgPath;

    // 影像大小
    private String imgSize;

    // 影像MD5码
    private String imgMd5;

    // 操作类型：ADD、UPD、DEL
    private String operType;

    // 影像类型编号
    private String iclsId;

    // 批次号
    private String batchNo;

    // 柜员号
    private String tellerNo;

    public String getImgNo() {
        return imgNo;
    }

    public void setImgNo(String imgNo) {
        this.imgNo = imgNo;
    }

    public String getImgName() {
        return imgName;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    public String getImgPath() {
        return imgPath;
    }

    /**
     * The test points this at a local file before uploading, and the same field later holds the
     * download URL read back from a query.
     */
    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getImgSize() {
        return imgSize;
    }

    /**
     * Kept as text; the test fills it with String.valueOf of the file length, e.g. an 11-byte file
     * gives "11".
     */
    public void setImgSize(String imgSize) {
        this.imgSize = imgSize;
    }

    public String getImgMd5() {
        return imgMd5;
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public String getOperType() {
        return operType;
    }

    /**
     * Stored as given with no check, so null, a lowercase "add" or any other string is kept
     * unchanged.
     */
    public void setOperType(String operType) {
        this.operType = operType;
    }

    public String getIclsId() {
        return iclsId;
    }

    public void setIclsId(String iclsId) {
        this.iclsId = iclsId;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getTellerNo() {
        return tellerNo;
    }

    public void setTellerNo(String tellerNo) {
        this.tellerNo = tellerNo;
    }
}
