/*
 * Treats a record file as paired with a companion directory in the same folder, named from the
 * file name via FileUtils.stripExtension. getMappedFile creates that directory on demand. Deleting
 * the file removes the directory recursively first. Renaming moves the directory so that it
 * matches the destination's name.
 */
package com.zensatia.dictaphone.util;

import com.zensatia.audiorecorder.FileUtils;

import java.io.File;
import java.io.IOException;

public class NameMappedFile extends RecordFile {

    public NameMappedFile(File dir, String name){
        super(dir, name);
    }

    public NameMappedFile(String path){
        super(path);
    }

    public NameMappedFile(String dirPath, String name){
        super(dirPath, name);
    }

    public File getMappedFile(){
        File path = getParentFile();
        File mapped = new File(path, FileUtils.stripExtension(getName()));
        if (!mapped.exists()){
            mapped.mkdirs();
        }

        return mapped;
    }

    @Override
    public boolean createNewFile() throws IOException {
        return super.createNewFile();
    }

    @Override
    public boolean delete() {
        // getMappedFile creates the directory if it is missing, so the recursive delete always has
        // a target.
        FileUtils.deleteRecursively(getMappedFile());

        return super.delete();
    }

    @Override
    public boolean renameTo(File dest) {
        File path = getParentFile();
        File mapped = new File(path, FileUtils.stripExtension(getName()));

        if (mapped.exists()){
            // The directory rename's result is ignored; the file rename is attempted either way,
            // and its result is what gets returned.
            mapped.renameTo(new File(dest.getParentFile(), FileUtils.stripExtension(dest.getName())));
        }

        return super.renameTo(dest);
    }
}
