/*
 * Builds a static, shared list of the file names in one directory, with a fixed label entry first
 * and a public position counter beside it. initList appends on every call and never clears the
 * list, so repeated calls add the label and the names again.
 */
package cn.com.melrevik.bluetoothsimtest;

import java.io.File;
import java.util.ArrayList;

public class FileUtils {
    //读取文件utils
    public static ArrayList<String> fileList = new ArrayList<>();

    public static int getSize() {
        return fileList.size();
    }
    public static int CURPOSITION =0;
    public  static void initList(String preFilePath){
        fileList.add("文件名");
        File file = new File(preFilePath);
        File[] files = file.listFiles();
        // listFiles returns null when the path is not a readable directory, so in that case the
        // list gets only the label.
        if (files == null) {
            return;
        }
        for (int i = 0, nSize = files.length; i < nSize; i++) {
            fileList.add(files[i].getName());
        }

    }
    public static ArrayList<String> getFileList(){
        return fileList;
    }

}
