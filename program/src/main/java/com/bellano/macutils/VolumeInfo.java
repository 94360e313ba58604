package com.bellano.macutils;

/**
 * The name and the storage of a mounted volume, as MacUtils.getAllVolumeInfos returns them.
 */
public class VolumeInfo
{
    private String m_volumeName;
    private long m_totalBytes;
    private long m_freeBytes;

    /**
     * Instances are created by the native side of MacUtils.
     */
    private VolumeInfo (String volumeName, long totalBytes, long freeBytes)
    {
        m_volumeName = volumeName;
        m_totalBytes = totalBytes;
        m_freeBytes = freeBytes;
    }

    public String getVolumeName () { return m_volumeName; }

    public long getTotalBytes () { return m_totalBytes; }

    public long getFreeBytes () { return m_freeBytes; }
}
