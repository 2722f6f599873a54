package com.garridor.migration.facade.vo.baidudrive;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 百度网盘文件信息
 */
@Data
@ToString
@Accessors(chain = true)
@EqualsAndHashCode
public class FileInfoResp implements Serializable {

    /**
     * 文件ID
     */
    private long fsId;

    /**
     * 文件名称
     */
    private String filename;

    /**
     * 扩展名
     */
    private String fileSubtype;

    /**
     * 类型
     */
    private String filetype;

    /**
     * 是否是文件夹 1-是
     */
    private int dir;

    /**
     * 大小
     */
    private long size;

    /**
     * 子文件
     */
    private List<FileInfoResp> child;

}
