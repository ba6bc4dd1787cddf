package app.sesame;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Events kept in a working file until it is rolled over into a batch file for sending.
 */
public interface FileQueue {
    void write(byte[] data) throws IOException;

    int size();

    boolean hasRoom(int length, int maxBytes);

    boolean isEmpty2();

    void rollOver(String batchName) throws IOException;

    List<File> getBatchFiles();

    void removeFiles(List<File> files);

    List<File> getFiles();

    void deleteAll();
}
