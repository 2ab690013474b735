/*
 * Mutable holder for one image batch: batch-level strings plus an ordered image list that starts
 * empty. addImage appends to that list, and getImgsPath reads it back in the same order.
 */
package cn.net.dorrifen.image.client.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 影像批次实体，包含批次中的影像列表
 */
public class BatchInfo {

    // 批次号
    private String batchNo;

    // 影像类型编号
    private String iclsId;

    // 柜员号
    private String tellerNo;

    // 来源IP
    private String sourceIp;

    // 来源类型
    private String sourceType;

    // 批次中的影像
    private List<ImageInfo> images = new ArrayList<ImageInfo>();

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getIclsId() {
        return iclsId;
    }

    public void setIclsId(String iclsId) {
        this.iclsId = iclsId;
    }

    public String getTellerNo() {
        return tellerNo;
    }

    public void setTellerNo(String tellerNo) {
        this.tellerNo = tellerNo;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Returns the live list, not a copy, so a caller that adds to or reorders it changes this
     * batch directly.
     */
    public List<ImageInfo> getImages() {
        return images;
    }

    /**
     * Replaces the list outright; after setImages(null), addImage and getImgsPath both throw
     * NullPointerException.
     */
    public void setImages(List<ImageInfo> images) {
        this.images = images;
    }

    /**
     * 添加一张影像
     *
     * @param image 影像
     */
    public void addImage(ImageInfo image) {
        images.add(image);
    }

    /**
     * 按顺序取出批次中每张影像的路径
     *
     * @return 影像路径列表
     */
    public List<String> getImgsPath() {
        // Position i of the result matches position i of images, and an image whose path was never
        // set adds null there, e.g. [a.jpg, unset] gives [a.jpg, null].
        List<String> paths = new ArrayList<String>();
        for (ImageInfo image : images) {
            paths.add(image.getImgPath());
        }
        return paths;
    }
}
