// Stand-in for mapsforge 0.3's MapDatabase (a map file reader): reads only the header's bounding box, no map data.
package org.mapsforge.map.reader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.reader.header.FileOpenResult;
import org.mapsforge.map.reader.header.MapFileInfo;

public class MapDatabase {

    private static final byte[] MAGIC = "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII);

    private volatile MapFileInfo mapFileInfo;

    /**
     * Header layout: magic, header size (int32), file version (int32), file size (int64), date
     * (int64), then min latitude, min longitude, max latitude, max longitude as int32 microdegrees,
     * all big-endian. A missing file, another magic or a short header is an error result and leaves
     * no file open.
     */
    public synchronized FileOpenResult openFile(File mapFile) {
        mapFileInfo = null;
        if (mapFile == null || !mapFile.isFile() || !mapFile.canRead()) {
            return new FileOpenResult("map file does not exist or cannot be read: " + mapFile);
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(mapFile))) {
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            if (!Arrays.equals(MAGIC, magic)) {
                return new FileOpenResult("not a map file: " + mapFile);
            }
            in.readInt();
            in.readInt();
            in.readLong();
            in.readLong();
            double minLatitude = in.readInt() / 1e6;
            double minLongitude = in.readInt() / 1e6;
            double maxLatitude = in.readInt() / 1e6;
            double maxLongitude = in.readInt() / 1e6;
            mapFileInfo = new MapFileInfo(new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude));
            return FileOpenResult.SUCCESS;
        } catch (IOException e) {
            return new FileOpenResult("cannot read map file header: " + e);
        }
    }

    /**
     * Null while no map file is open.
     */
    public MapFileInfo getMapFileInfo() {
        return mapFileInfo;
    }
}
