/*
 * Turns a cached BaiduFileInfo tree into the two response shapes the drive facade returns. The
 * ListRequest overload builds one flat page: the requested path split into segments, plus one
 * entry per direct child of root. Each entry carries counts and capped lists of its supported and
 * unsupported files, and is marked optional or not against the requested file types. The fsIds
 * overload walks the whole tree recursively, keeping only the selected files and the directories
 * that still hold something after pruning.
 */
package com.garridor.migration.application.factory;

import com.alibaba.nacos.shaded.com.google.common.collect.Lists;
import com.garridor.migration.domain.vo.migration.BaiduFileInfo;
import com.garridor.migration.facade.vo.baidudrive.FileInfoResp;
import com.garridor.migration.facade.vo.baidudrive.ListRequest;
import com.garridor.migration.facade.vo.baidudrive.ListResp;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BaiduDriveFacadeFactory {

    /**
     * 组装分页目录结构
     *
     * @param root
     * @param request
     * @return
     */
    public static ListResp assembleList(BaiduFileInfo root, ListRequest request) {
        // Splitting on "/" and dropping empty pieces turns "/apps/videos/" into [apps, videos], so
        // leading, trailing and doubled slashes leave no blank segment.
        List<String> paths = Lists.newArrayList(request.getPath().split("/")).stream()
                .filter(StringUtils::isNotEmpty).collect(Collectors.toList());

        ListResp response = new ListResp().setPaths(paths);
        // The split path is set before this check, so a missing or empty tree still returns the
        // path segments, only without data.
        if (root == null || root.getFiles().isEmpty()) {
            return response;
        }

        // Requested types are lower-cased once here, so "MP4" and "mp4" in the request become one
        // entry; a null set is treated as empty.
        Set<String> optFileTypes = Optional.ofNullable(request.getFiletypes())
                .orElseGet(Collections::emptySet).stream().map(String::toLowerCase).collect(Collectors.toSet());

        List<ListResp.FileInfo> data = root.getFiles().stream().map(file -> {
            List<BaiduFileInfo> supportFiles = Lists.newArrayList();
            List<BaiduFileInfo> notSupportFiles = Lists.newArrayList();
            // getAllChildFiles fills the two lists from this entry and optFileTypes; their sizes
            // feed the totals below.
            file.getAllChildFiles(supportFiles, notSupportFiles, optFileTypes);
            // Totals count every collected file, but each returned list is cut to its first 1000
            // items: with 1500 supported files, supportFileTotal is 1500 while supportFiles holds
            // 1000.
            ListResp.FileInfo fileInfo = new ListResp.FileInfo().setFsId(file.getFsId()).setFilename(file.name())
                    .setFileSubtype(file.getSubtype()).setFiletype(file.getFiletype()).setDir(file.getIsdir())
                    .setSize(file.getSize()).setFileTotal(supportFiles.size() + notSupportFiles.size())
                    .setSupportFileTotal(supportFiles.size())
                    .setSupportFiles(doConvertFileVO(supportFiles).stream().limit(1000)
                            .collect(Collectors.toList()))
                    .setNotSupportFileTotal(notSupportFiles.size())
                    .setNotSupportFiles(doConvertFileVO(notSupportFiles).stream().limit(1000)
                            .collect(Collectors.toList()));

            // The filetype ("video" for videos) or the subtype is matched against the lower-cased
            // set, so only a lower-case subtype can match. With no requested types, every entry is
            // optional.
            if (optFileTypes.size() > 0 && !file.isdir()) {
                fileInfo.setOptional(file.matches(optFileTypes));
            } else {
                // 文件夹的默认都是可选的
                fileInfo.setOptional(true);
            }
            return fileInfo;
        }).collect(Collectors.toList());
        return response.setData(data);
    }

    /**
     * 组装树形目录结构，用于直接迁移
     *
     * @param root
     * @param fsIds
     * @return
     */
    public static List<FileInfoResp> assembleList(BaiduFileInfo root, List<Long> fsIds) {
        // Unlike the list overload, a null child list is also treated as empty here.
        if (root == null || CollectionUtils.isEmpty(root.getFiles())) {
            return Lists.newArrayList();
        }
        // The children of root form the top level of the result; root itself is not included.
        return doBuildTree(root.getFiles(), fsIds);
    }

    /**
     * 递归构建树形目录索引结构
     *
     * @param files
     * @return
     */
    private static List<FileInfoResp> doBuildTree(List<BaiduFileInfo> files, List<Long > fsIds) {
        List<FileInfoResp> fileList = Lists.newLinkedList();
        if (CollectionUtils.isEmpty(files)) {
            return fileList;
        }
        files.forEach(file -> {
            // An empty directory is dropped before any recursion, so it never appears as a leaf.
            if (file.isdir() && CollectionUtils.isEmpty(file.getFiles())) {
                return;
            }
            // 文件类型，且不包含在给定的id集合中
            if (!file.isdir() && CollectionUtils.isNotEmpty(fsIds) && !fsIds.contains(file.getFsId())) {
                return;
            }
            // The child list is built by recursing with the same fsIds, so with fsIds [2] a
            // directory holding files 1 and 2 keeps only file 2, and with fsIds [3] it ends with
            // no children and is dropped just below.
            FileInfoResp response = new FileInfoResp().setFsId(file.getFsId()).
                    setFilename(file.name()).setFileSubtype(file.getSubtype()).setFiletype(file.getFiletype())
                    .setDir(file.getIsdir()).setSize(file.getSize()).setChild(doBuildTree(file.getFiles(), fsIds));
            // 如果文件夹的子文件夹进去，并没有可取的文件的情况下，返回要将该文件夹折叠
            if(file.isdir() && CollectionUtils.isEmpty(response.getChild())) {
                return;
            }
            fileList.add(response);
        });

        return fileList;
    }

    /**
     * 将领域模型转换为VO
     *
     * @param files
     * @return
     */
    private static List<ListResp.SupportFileInfo> doConvertFileVO(List<BaiduFileInfo> files) {
        // A null or empty input maps to a new empty list, so the callers' stream().limit(1000)
        // always has a list to work on.
        if (CollectionUtils.isEmpty(files)) {
            return Lists.newArrayList();
        }
        // Filenames here come from getServerFilename, whereas the entries built in assembleList
        // use name().
        return files.stream().map(supp -> new ListResp.SupportFileInfo().setFsId(supp.getFsId())
                        .setFilename(supp.getServerFilename()).setSize(supp.getSize()).setFiletype(supp.getFiletype())
                        .setFileSubtype(supp.getSubtype()))
                .collect(Collectors.toList());
    }
}
