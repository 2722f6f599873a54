/*
 * Value pairing a path with its loading state, built through the builder; its final fields get
 * getters and no setters.
 */
package com.garridor.migration.domain.vo.migration;

import lombok.Builder;
import lombok.Data;
import lombok.Getter;

/**
 * 提取进度
 */
@Data
@Builder
public class ExtractProgress {

    private final String path;

    private final Loading loading;

    /**
     * Loading states carry codes 1, 2 and 3 for loading, loaded and failed.
     */
    public enum Loading {
        /**
         * 加载中
         */
        LOADING(1, "加载中"),
        /**
         * 加载完成
         */
        LOADED(2, "加载完成"),
        /**
         * 加载失败
         */
        LOAD_FAILED(3, "加载失败"),
        ;

        @Getter
        private final int code;
        @Getter
        private final String desc;

        Loading(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }
    }
}
