/*
 * Writes each listed file into a new ZIP at zipPath, one entry per file named by the file's bare
 * name, and reports any IOException as SinoImageException.
 */
package cn.net.dorrifen.image.client.compress;

import cn.net.dorrifen.image.client.exception.SinoImageException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * ZIP格式压缩服务实现
 */
public class ZipCompressImpl implements ICompressService {

    @Override
    public void compress(List<String> paths, String zipPath) {
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipPath));
            for (String path : paths) {
                File file = new File(path);
                // Only the last path component is kept, so two inputs with the same name in
                // different folders give the same entry name, which ZipOutputStream rejects with a
                // ZipException that ends up as SinoImageException.
                zos.putNextEntry(new ZipEntry(file.getName()));
                FileUtils.copyFile(file, zos);
                zos.closeEntry();
            }
        } catch (IOException e) {
            throw new SinoImageException("压缩文件失败：" + zipPath, e);
        } finally {
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException e) {
                throw new SinoImageException("压缩文件失败：" + zipPath, e);
            }
        }
    }
}
