/*
 * Mutable holder of a frame's uid and its column descriptions keyed by column name, kept in
 * insertion order by the LinkedHashMap type.
 */
package oracle.pgx.api.internal;

import java.util.LinkedHashMap;

/**
 * Describes a frame: its unique id and its columns in order.
 */
public class FrameMetaData {

    private String frameUid;
    /**
     * Null until set; the setter keeps the caller's map itself, not a copy.
     */
    private LinkedHashMap<String, FrameColumnMetaData> columnMetaDataMap;

    public String getFrameUid() {
        return frameUid;
    }

    public void setFrameUid(String frameUid) {
        this.frameUid = frameUid;
    }

    public LinkedHashMap<String, FrameColumnMetaData> getColumnMetaDataMap() {
        return columnMetaDataMap;
    }

    public void setColumnMetaDataMap(LinkedHashMap<String, FrameColumnMetaData> columnMetaDataMap) {
        this.columnMetaDataMap = columnMetaDataMap;
    }
}
