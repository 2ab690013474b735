package cn.net.dorrifen.image.client.compress;

import java.util.List;

/**
 * 压缩服务接口
 */
public interface ICompressService {

    /**
     * 将多个文件压缩为一个压缩文件，每个文件以其文件名存放
     *
     * @param paths   待压缩的文件路径
     * @param zipPath 生成的压缩文件路径
     * @throws cn.net.dorrifen.image.client.exception.SinoImageException 压缩失败
     */
    void compress(List<String> paths, String zipPath);
}
