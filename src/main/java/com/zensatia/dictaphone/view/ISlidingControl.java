/*
 * Contract for a slider that opens, closes, reports its state and shows record details.
 */
package com.zensatia.dictaphone.view;

import com.zensatia.dictaphone.util.RecordFile;

public interface ISlidingControl {
    public void open();
    public void close();

    public void openFileInfo(RecordFile mSelectedRecord);

    boolean isSliderOpen();
}
