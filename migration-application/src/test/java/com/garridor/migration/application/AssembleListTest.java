/*
 * Unit-tests the two static assembleList overloads of BaiduDriveFacadeFactory on hand-built
 * BaiduFileInfo trees. One overload turns a folder's direct children into ListResp entries, with
 * each entry's files split by the requested file types. The other prunes a tree down to chosen
 * file ids and the folders above them.
 */
package com.garridor.migration.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garridor.migration.application.factory.BaiduDriveFacadeFactory;
import com.garridor.migration.domain.vo.migration.BaiduFileInfo;
import com.garridor.migration.facade.vo.baidudrive.FileInfoResp;
import com.garridor.migration.facade.vo.baidudrive.ListRequest;
import com.garridor.migration.facade.vo.baidudrive.ListResp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AssembleListTest {

    /**
     * Folders get size 0 and files size 10; the server filename is the last segment of the path.
     */
    private static BaiduFileInfo node(long fsId, String path, int isdir, BaiduFileInfo... files) {
        BaiduFileInfo info = new BaiduFileInfo().setFsId(fsId).setPath(path).setIsdir(isdir)
                .setServerFilename(path.substring(path.lastIndexOf('/') + 1)).setSize(isdir == 1 ? 0 : 10);
        Arrays.stream(files).forEach(info::addFile);
        return info;
    }

    /**
     * Root /AbC holds folder d with a.MP4 and b.txt, an empty folder, folder other with c.txt, and
     * the file top.mp4.
     */
    private static BaiduFileInfo tree() {
        return node(1, "/AbC", 1,
                node(2, "/AbC/d", 1, node(21, "/AbC/d/a.MP4", 0), node(22, "/AbC/d/b.txt", 0)),
                node(3, "/AbC/empty", 1),
                node(4, "/AbC/other", 1, node(41, "/AbC/other/c.txt", 0)),
                node(5, "/AbC/top.mp4", 0));
    }

    @Test
    void listSplitsSupportedFilesByFiletypes() {
        // The trailing slash drops out of paths, and the type "MP4" is matched against the files'
        // extensions.
        ListResp resp = BaiduDriveFacadeFactory.assembleList(tree(),
                new ListRequest().setPath("/AbC/").setFiletypes(Collections.singleton("MP4")));

        assertEquals(Collections.singletonList("AbC"), resp.getPaths());
        // Entries follow child order, so index 0 is folder d and index 3 is top.mp4.
        ListResp.FileInfo d = resp.getData().get(0);
        assertEquals(2, d.getFileTotal());
        assertEquals(Collections.singletonList(21L), d.getSupportFiles().stream().map(ListResp.SupportFileInfo::getFsId).collect(Collectors.toList()));
        assertEquals(Collections.singletonList(22L), d.getNotSupportFiles().stream().map(ListResp.SupportFileInfo::getFsId).collect(Collectors.toList()));
        assertTrue(d.isOptional());
        ListResp.FileInfo top = resp.getData().get(3);
        // The filename drops the extension.
        assertEquals("top", top.getFilename());
        assertTrue(top.isOptional());

        // "video" selects the files of the video category, whatever their extension
        BaiduFileInfo videos = node(1, "/AbC", 1, node(6, "/AbC/v", 1, node(61, "/AbC/v/c.mkv", 0).setCategory(1)),
                node(7, "/AbC/e.avi", 0).setCategory(1));
        List<ListResp.FileInfo> byType = BaiduDriveFacadeFactory.assembleList(videos,
                new ListRequest().setPath("/AbC").setFiletypes(Collections.singleton("video"))).getData();
        // Folder v counts c.mkv as supported because of its category 1, not its extension.
        assertEquals(1, byType.get(0).getSupportFileTotal());
        assertTrue(byType.get(1).isOptional());
        // Across the whole tree, both video files are counted.
        assertEquals(2, videos.getFileTotal(Collections.singleton("video")));

        // With no tree, the path's segments are still returned, but there are no entries.
        ListResp missing = BaiduDriveFacadeFactory.assembleList(null, new ListRequest().setPath("/x/y"));
        assertEquals(Arrays.asList("x", "y"), missing.getPaths());
        assertTrue(missing.getData().isEmpty());
    }

    @Test
    void treeKeepsOnlyChosenFilesAndTheFoldersLeadingToThem() {
        // Choosing file 22 keeps only folder 2, holding only that file; folders 3 and 4 and file 5
        // drop out.
        List<FileInfoResp> chosen = BaiduDriveFacadeFactory.assembleList(tree(), Collections.singletonList(22L));
        assertEquals(1, chosen.size());
        assertEquals(2, chosen.get(0).getFsId());
        assertEquals(Collections.singletonList(22L), chosen.get(0).getChild().stream().map(FileInfoResp::getFsId).collect(Collectors.toList()));

        // with no ids every file stays, and only the empty folder is dropped
        List<FileInfoResp> all = BaiduDriveFacadeFactory.assembleList(tree(), (List<Long>) null);
        // The surviving children keep the order they had under the root.
        assertEquals(Arrays.asList(2L, 4L, 5L), all.stream().map(FileInfoResp::getFsId).collect(Collectors.toList()));
    }
}
