package com.drametix.dmservice;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

interface IFileManagerAidl {
    void writeToFile(String path, in ParcelFileDescriptor pfd);
    boolean readFromFile(String path, in ParcelFileDescriptor pfd);
    boolean copyFile(String src, String dest);
    boolean createFile(String path);
    boolean deleteFile(String path);
    ParcelFileDescriptor createParcelFileDescriptor(String path, boolean keepContents);
    boolean exists(String path);
    boolean isDirectory(String path);
    void openFile(String path);
    String[] list(String path);
    boolean renameTo(String src, String dest);
    boolean canWrite(String path);
    boolean canRead(String path);
    Bundle getExternalStorageInfo();
}
