package com.zensatia.dictaphone.util;

import com.zensatia.audiorecorder.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * A recording file with a sibling metadata directory named after the file without its extension.
 */
public class RecordFile  extends File {


    public RecordFile(File dir, String filename) {
        super(dir,filename);
    }



    public RecordFile(String filename) {
        super(filename);
    }


    public RecordFile(String path, String filename) {
        super(path, filename);
    }

    @Override
    public boolean delete() {

        // getMetaDir creates the directory if it is missing, so it always exists just before
        // removal. The return value reflects only the recording's own deletion.
        File metaDir = getMetaDir();
        FileUtils.deleteRecursively(metaDir);
        return super.delete();
    }

    @Override
    public boolean createNewFile() throws IOException {
        return super.createNewFile();
    }

    @Override
    public boolean renameTo(File to) {
        // The metadata directory moves to the target's folder and stem once the file itself has
        // moved. Its rename result is ignored.
        File oldDir = new File(getParentFile(), FileUtils.stripExtension(this.getName()));
        boolean renamed = super.renameTo(to);
        if(renamed && oldDir.exists()){
            File newDir = new File( to.getParentFile(), FileUtils.stripExtension(to.getName()));
            oldDir.renameTo(newDir);
        }
        return renamed;
    }

    /**
     * Every call may create the directory on disk.
     */
    public File getMetaDir(){
        File parentDir = getParentFile();
        // create the meta directory if it does not exist yet
        File metaDir = new File(parentDir, FileUtils.stripExtension(this.getName()));
        if(!metaDir.exists())
            metaDir.mkdirs();
        return metaDir;
    }
}
