/*
 * Tests rules with real objects: BaiduDriveExtractService.loadFileTree nesting a flat listing into
 * a tree, BaiduDriveExtractRecord storing and reading back that tree, and MigrationRecord's
 * handling of destination paths. sampleTree feeds a mocked aPaaS listing of /AbC through the real
 * service so both tree tests start from the same five entries.
 */
package com.garridor.migration.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garridor.migration.domain.entity.BaiduDriveExtractRecord;
import com.garridor.migration.domain.entity.migration.DestPathTypeEnum;
import com.garridor.migration.domain.entity.migration.MigrationRecord;
import com.garridor.migration.domain.service.BaiduDriveExtractService;
import com.garridor.migration.domain.vo.migration.BaiduFileInfo;
import com.garridor.migration.infrastructure.service.aliyun.AliyunOSSService;
import com.garridor.migration.infrastructure.service.baidudrive.BaiduAPaasService;
import com.garridor.migration.infrastructure.vo.baidudrive.FileInfo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RulesTest {

    /**
     * The name is the path after its last slash; folders, isdir 1, get size 0 and files size 10.
     */
    private static FileInfo info(long fsid, String path, int isdir) {
        FileInfo info = new FileInfo();
        info.setFsid(fsid);
        info.setPath(path);
        info.setServerFilename(path.substring(path.lastIndexOf('/') + 1));
        info.setIsdir(isdir);
        info.setSize(isdir == 1 ? 0 : 10);
        return info;
    }

    static BaiduFileInfo sampleTree() {
        BaiduAPaasService aPaas = mock(BaiduAPaasService.class);
        // a folder's own entries first, its descendants after, as loadFileInfos lists them
        when(aPaas.loadFileInfos("/AbC")).thenReturn(Arrays.asList(
                info(11, "/AbC/d", 1), info(12, "/AbC/top.mp4", 0), info(13, "/AbC/empty", 1),
                info(14, "/AbC/d/a.MP4", 0), info(15, "/AbC/d/b.txt", 0)));
        return new BaiduDriveExtractService(null, null, null, aPaas).loadFileTree("/AbC");
    }

    @Test
    void loadFileTreeNestsTheFlatListUnderItsRoot() {
        BaiduFileInfo root = sampleTree();

        assertEquals("/AbC", root.getPath());
        // The root's direct children keep the listing order, and the empty folder stays as a child
        // with nothing under it.
        assertEquals(Arrays.asList("/AbC/d", "/AbC/top.mp4", "/AbC/empty"),
                root.getFiles().stream().map(BaiduFileInfo::getPath).collect(Collectors.toList()));
        BaiduFileInfo d = root.getByPath("/AbC/d");
        assertEquals(11, d.getFsId());
        assertEquals(Arrays.asList(14L, 15L), d.getFiles().stream().map(BaiduFileInfo::getFsId).collect(Collectors.toList()));
        // Three counts only files, not folders: top.mp4, a.MP4 and b.txt, with a null argument.
        assertEquals(3, root.getFileTotal(null));
    }

    @Test
    void fileTreeSurvivesEncodeAndDecode() {
        BaiduFileInfo root = sampleTree();
        BaiduDriveExtractRecord record = new BaiduDriveExtractRecord();
        // fileTree with an argument stores the tree and fileTree without one must read back an
        // equal tree.
        record.fileTree(root);

        assertEquals(root, record.fileTree());
        // Passing null leaves the stored tree in place rather than clearing it, while a fresh
        // record reads null.
        record.fileTree(null);
        assertEquals(root, record.fileTree());
        assertNull(new BaiduDriveExtractRecord().fileTree());
    }

    @Test
    void destPathDropsSchemeAndHostAndAddsTheDomainBack() {
        // Called only for its side effect: afterwards records resolve AliOss paths against its OSS
        // and CDN domains, which the assertions below depend on.
        new AliyunOSSService("http://127.0.0.1:1", "b", "k", "s", "https://oss.example", "https://cdn.example", true);
        // Setting a full URL keeps only its path, with scheme and host dropped.
        MigrationRecord record = new MigrationRecord().setDestPath("https://old.example/origin/20240101/a.mp4");

        assertEquals("/origin/20240101/a.mp4", record.getDestPath());
        assertEquals("/origin/20240101/a.mp4", record.destPath());
        // Without a type, destPath gives the bare path; with AliOss it prefixes the OSS domain,
        // and destPathWithCDN the CDN domain.
        record.setDestPathType(DestPathTypeEnum.AliOss);
        assertEquals("https://oss.example/origin/20240101/a.mp4", record.destPath());
        assertEquals("https://cdn.example/origin/20240101/a.mp4", record.destPathWithCDN());
        // A path that is already relative is stored unchanged.
        assertEquals("/origin/a.mp4", record.setDestPath("/origin/a.mp4").getDestPath());
    }
}
