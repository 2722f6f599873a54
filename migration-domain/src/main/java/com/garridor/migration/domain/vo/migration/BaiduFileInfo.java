/*
 * Node in a tree of drive files and folders, where each folder keeps its children in files.
 * getByPath searches the tree breadth-first, starting from this node. getAllChildFiles and
 * getFlatFiles walk only the descendants breadth-first: folders are expanded rather than returned,
 * and each file is kept or rejected by matches. A file's type comes from its name's last
 * extension, except that videos are typed "video".
 */
package com.garridor.migration.domain.vo.migration;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.commons.collections.CollectionUtils;

/**
 * 百度网盘文件格式
 */
@Data
@Accessors(chain = true)
public class BaiduFileInfo {
    /**
     * 文件id
     */
    private long fsId;

    /**
     * 文件或文件夹路径
     */
    private String path;

    /**
     * 文件/文件夹名称
     */
    private String serverFilename;

    /**
     * 文件大小
     */
    private long size;

    /**
     * 是否为目录, 1：是
     */
    private int isdir;

    /**
     * 文件类型, 1：视频
     */
    private int category;

    /**
     * 子文件
     */
    private List<BaiduFileInfo> files = new ArrayList<>();

    public void addFile(BaiduFileInfo info) {
        this.files.add(info);
    }

    /**
     * Counts files by building the full filtered list, so its cost grows with the whole subtree.
     */
    public int getFileTotal(Set<String> optFileTypes) {
        return this.getFlatFiles(optFileTypes).size();
    }

    /**
     * Since getPath turns null into "", asking for "" matches a node whose path is null. The first
     * match in breadth-first order wins.
     */
    public BaiduFileInfo getByPath(String path) {
        Deque<BaiduFileInfo> deque = new ArrayDeque<>();
        deque.push(this);

        BaiduFileInfo file;
        while ((file = deque.pollFirst()) != null) {
            if (Objects.equals(file.getPath(), path)) {
                return file;
            }

            file.getFiles().forEach(deque::addLast);
        }
        return null;
    }

    /**
     * Appends to the caller's lists without clearing them, and never classifies this node itself.
     */
    public void getAllChildFiles(List<BaiduFileInfo> supportFiles,
                                 List<BaiduFileInfo> notSupportFiles,
                                 Set<String> optFileTypes) {
        Deque<BaiduFileInfo> deque = new ArrayDeque<>(files);

        BaiduFileInfo file;
        while ((file = deque.poll()) != null) {
            if (file.isdir()) {
                deque.addAll(file.getFiles());
                continue;
            }
            // With a null or empty type set every file counts as supported and notSupportFiles
            // stays untouched.
            if (CollectionUtils.isNotEmpty(optFileTypes)) {
                if (file.matches(optFileTypes)) {
                    supportFiles.add(file);
                } else {
                    notSupportFiles.add(file);
                }
            } else {
                supportFiles.add(file); // 转存所有文件
            }
        }
    }

    /**
     * Same walk and filter as getAllChildFiles, but files that do not match are dropped instead of
     * collected.
     */
    public List<BaiduFileInfo> getFlatFiles(Set<String> optFileTypes) {
        List<BaiduFileInfo> result = new ArrayList<>();
        Deque<BaiduFileInfo> deque = new ArrayDeque<>(files);

        BaiduFileInfo file;
        while ((file = deque.poll()) != null) {
            if (file.isdir()) {
                deque.addAll(file.getFiles());
                continue;
            }
            if (CollectionUtils.isNotEmpty(optFileTypes)) {
                if (file.matches(optFileTypes)) {
                    result.add(file);
                }
            } else {
                result.add(file); // 转存所有文件
            }
        }
        return result;
    }

    /**
     * A file is selected by its filetype ("video" for videos) or by its subtype.
     */
    public boolean matches(Set<String> optFileTypes) {
        // For "Clip.MP4" marked as video, the filetype is "video" and the subtype is "mp4", so
        // either value selects it. For a non-video file both values are the same extension.
        return optFileTypes.contains(getFiletype()) || optFileTypes.contains(getSubtype());
    }

    public boolean isdir() {
        return getIsdir() == 1;
    }

    public boolean isVideo() {
        return getCategory() == 1;
    }

    public String getFiletype() {
        if (isdir()) {
            return "";
        }

        return isVideo() ? "video" : getSubtype();
    }

    /**
     * Lowercased text after the last dot: "a.tar.GZ" gives "gz", while "README" and "photo." both
     * give "".
     */
    public String getSubtype() {
        if (isdir()) {
            return "";
        }
        String fileName = getServerFilename();
        if (fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        }
        return "";
    }

    /**
     * For files, strips the last extension and lowercases the rest, e.g. "Report.PDF" gives
     * "report"; folder names keep their case.
     */
    public String name() {
        if (isdir()) {
            return getServerFilename();
        }

        String filename = getServerFilename().toLowerCase();
        if (filename.contains(".")) {
            return filename.substring(0, filename.lastIndexOf("."));
        } else {
            return filename;
        }
    }

    public String getPath() {
        return Optional.ofNullable(path).orElse("");
    }
}
