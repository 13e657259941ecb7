/*
 * Finds where a nested data block ends in the bytes that follow a command and its opening bracket,
 * matching '[' and ']' by depth. findDataBlock stores the block for getDataBlock to return
 * afterwards, so it must be called first.
 */
package com.garlelor.earincontrolandroid.communication.garlelor.cap;

import com.garlelor.earincontrolandroid.utils.ByteBuffer;

public class CommandAsciiProtocolNestedDataBlockParser implements CommandAsciiProtocolDataBlockParser {

    // <CMD>[datablock];*
    private byte[] dataBlock;

    @Override
    public int findDataBlock(byte[] data) {
        // Cleared first, so a failed search leaves getDataBlock returning null rather than an
        // earlier block.
        dataBlock = null;
        int dataBlockEndIndex = -1;

        int nestCounter = 0;
        for(int searchIndex = 0; searchIndex < data.length; searchIndex++) {
            if(data[searchIndex] == '[') {
                nestCounter++;
            } else if(data[searchIndex] == ']') {
                // A ']' at depth zero closes the block opened before this data. For "a[b]c]x" the
                // inner pair takes depth to 1 and back to 0, then the ']' at index 5 ends the
                // block.
                if(nestCounter <= 0) {
                    // End Block
                    dataBlockEndIndex = searchIndex;
                    break;
                }
                nestCounter--;
            }
        }

        if(dataBlockEndIndex != -1) {
            // End block found!
            ByteBuffer buffer = new ByteBuffer();
            buffer.append(data);
            // Takes the dataBlockEndIndex bytes before the closing bracket, excluding it, so
            // "a[b]c]x" gives "a[b]c".
            dataBlock = buffer.getBytes(0, dataBlockEndIndex);
        }

        return dataBlockEndIndex;
    }

    @Override
    public byte[] getDataBlock() {
        return dataBlock;
    }

}
