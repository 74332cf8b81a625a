package com.zensatia.recorder;

/**
 * Recorder commands; this interface sets no call order or argument ranges.
 */
public interface RecorderControl {
    public void setMode(int mode);
    public void seek(long percent);
    public void addEntry(long id,String uuid);
    public void setEnabled(boolean enabled);
    public void setElapsed(long duration);
    public void start();
    public void stop();
    public void pause();
}
