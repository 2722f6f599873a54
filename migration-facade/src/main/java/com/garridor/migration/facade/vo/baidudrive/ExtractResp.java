/*
 * Reports, for one path, how far its extraction has got, as a loading code.
 */
package com.garridor.migration.facade.vo.baidudrive;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 提取进度, loading: 1 加载中, 2 加载完成, 3 加载失败
 */
@Data
@Accessors(chain = true)
public class ExtractResp implements Serializable {

    private String path;

    private int loading;
}
