// Stand-in for the platform's record factory interface.
package com.glide.communications;

import com.glide.util.IGlideRecord;

public interface IGlideRecordFactory {
    IGlideRecord newGlideRecord(String table);
}
