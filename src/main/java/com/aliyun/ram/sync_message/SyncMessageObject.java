/*
 * Base type for a processed sync message. It holds a header whose status string decides the four
 * checks below. Each check compares case-insensitively against SyncMessageStatusNames and returns
 * false when the header is null.
 */
package com.aliyun.ram.sync_message;

public class SyncMessageObject {
    private SyncMessageHeader header;

    public SyncMessageHeader getHeader() {
        return header;
    }

    public void setHeader(SyncMessageHeader header) {
        this.header = header;
    }
    
    public SyncMessageObject(SyncMessageHeader header) {
        this.header = header;
    }
    
    public SyncMessageObject() {
    }

    public boolean isValid() {
        return header != null && SyncMessageStatusNames.Valid.equalsIgnoreCase(header.getStatus());
    }

    public boolean isDeleted() {
        return header != null && SyncMessageStatusNames.Deleted.equalsIgnoreCase(header.getStatus());
    }

    public boolean isNonexistent() {
        return header != null && SyncMessageStatusNames.Nonexistent.equalsIgnoreCase(header.getStatus());
    }

    public boolean isBadValue() {
        return header != null && SyncMessageStatusNames.BadValue.equalsIgnoreCase(header.getStatus());
    }
}
