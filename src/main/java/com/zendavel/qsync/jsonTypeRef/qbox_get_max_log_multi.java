/*
 * Serves only as the target type for FileItemCreator, which reads one JSON object with keys
 * max_log0 to max_logN-1. It appends each value that is present, as a long, to a caller-supplied
 * list. The deserializer returns null, so the results exist only in that list.
 */
package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public final class qbox_get_max_log_multi {
	public static final class FileItemCreator extends JsonDeserializer<qbox_get_max_log_multi> {
        private ArrayList<Long> mResult = null;
        /**
         * Sets how many numbered keys are probed; any key at an index of mItemCount or above is
         * ignored.
         */
        private long mItemCount = 0;
        public FileItemCreator(long itemCount, ArrayList<Long> result) {
            this.mItemCount = itemCount;
            this.mResult = result;
        }
        @Override
        public qbox_get_max_log_multi deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            ObjectCodec oc = parser.getCodec();
            JsonNode node = oc.readTree(parser);
            
            // With mItemCount 3 the keys max_log0, max_log1 and max_log2 are checked. An absent
            // key is skipped, so the list can be shorter than the count, and a position in it need
            // not match the key's index.
            for(int i = 0; i < mItemCount; i++){
                if(node.has("max_log" + i)){
                    // A value that cannot be read as a number becomes 0 and is still added.
                    long lMaxLogID = node.get("max_log" + i).asLong(0);
                    mResult.add(lMaxLogID);
                }
            }
            return null;
        }
    }
}
