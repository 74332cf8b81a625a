package com.zensatia.dictaphone.cloud;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class CloudContainer extends HashMap<Integer, AbsCloud> {

    /**
     * Hands the file to every cloud in the map and ignores each result.
     */
    public void putFile(File mFile) {
        for (Iterator<AbsCloud> iterator = values().iterator(); iterator.hasNext(); ) {
            AbsCloud cloud =iterator.next();
            cloud.putFile(mFile);
        }
    }



}
