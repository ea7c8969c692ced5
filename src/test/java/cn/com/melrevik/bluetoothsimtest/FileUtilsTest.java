/*
 * Checks that FileUtils.initList puts a header entry first and then a folder's file names in no
 * set order, and that a folder that does not exist leaves only the header.
 */
package cn.com.melrevik.bluetoothsimtest;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void initListGivesTheHeaderThenTheFolderFileNames() throws Exception {
        folder.newFile("sign.cer");
        folder.newFile("enc.cer");
        // fileList is static and shared, so it is emptied before each listing to keep out entries
        // from earlier runs.
        FileUtils.fileList.clear();
        FileUtils.initList(folder.getRoot().getPath());
        // The names after the header are sorted before comparing, because the file listing order
        // is not fixed.
        List<String> names = new ArrayList<>(FileUtils.getFileList().subList(1, FileUtils.getSize()));
        Collections.sort(names);
        assertEquals("文件名", FileUtils.getFileList().get(0));
        assertEquals(Arrays.asList("enc.cer", "sign.cer"), names);

        FileUtils.fileList.clear();
        FileUtils.initList(new File(folder.getRoot(), "missing").getPath());
        assertEquals(Collections.singletonList("文件名"), FileUtils.getFileList());
    }
}
