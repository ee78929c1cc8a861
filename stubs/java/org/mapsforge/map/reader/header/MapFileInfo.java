// Stand-in for mapsforge 0.3's MapFileInfo (what a map file's header says), written from the app's callers.
package org.mapsforge.map.reader.header;

import org.mapsforge.core.model.BoundingBox;

public class MapFileInfo {

    public final BoundingBox boundingBox;

    public MapFileInfo(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }
}
