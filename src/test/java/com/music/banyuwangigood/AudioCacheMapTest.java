/*
 * Checks AudioCacheMap on its own, with no service: merging two maps, replacing an entry's file
 * name, and a write/read round trip through Data streams. Each test builds its maps with the
 * setter calls and asserts on the fields of getItem, passing a null listener wherever no deletion
 * callback is observed.
 */
package com.music.banyuwangigood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mergeAddsTheOtherMapsEntriesOverThisOnes() {
        // u2 is set in both maps, and the test expects the value from other (DOWNLOADED) to win,
        // while u1, held only by map, survives and u3, held only by other, is added.
        AudioCacheMap map = new AudioCacheMap(null), other = new AudioCacheMap(null);
        map.setStatus("u1", CacheItem.CacheStatus.READY);
        map.setStatus("u2", CacheItem.CacheStatus.QUEUED);
        other.setStatus("u2", CacheItem.CacheStatus.DOWNLOADED);
        other.setStatus("u3", CacheItem.CacheStatus.ERROR);
        map.merge(other);
        assertTrue(map.hasEntry("u1"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getItem("u2").status);
        assertEquals(CacheItem.CacheStatus.ERROR, map.getItem("u3").status);
    }

    @Test
    public void aNewFileNameDeletesTheOldFile() throws IOException {
        File old = folder.newFile("old.mp3");
        List<String> deleted = new ArrayList<>();
        // The listener joins each callback into url|path|success so that the single expected call
        // can be compared as one string at the end.
        AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.CacheDeleteListener() {
            @Override
            public void onCacheFileDeleted(String url, String filePath, boolean success) {
                deleted.add(url + "|" + filePath + "|" + success);
            }
        });
        map.setFileName("u", old.getPath());
        map.setCached("u", true);
        // Giving a cached entry a different name is expected to delete the old file, clear the
        // cached flag and report that deletion exactly once with success true.
        map.setFileName("u", new File(folder.getRoot(), "new.mp3").getPath());
        assertFalse(old.exists());
        assertFalse(map.getItem("u").cached);
        assertEquals("[u|" + old.getPath() + "|true]", deleted.toString());
    }

    @Test
    public void theSavedFormReadsBackWhole() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName("u1", "/music/one");
        map.setCached("u1", true);
        map.setStatus("u1", CacheItem.CacheStatus.DOWNLOADED);
        map.setProgress("u1", 100);
        map.setStatus("u2", CacheItem.CacheStatus.QUEUED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // write fills an in-memory buffer, and read consumes those same bytes, so no file is
        // involved in the round trip.
        map.write(new DataOutputStream(bytes));

        AudioCacheMap back = new AudioCacheMap(null);
        // An entry the map holds already is newer than the saved one and stays.
        back.setStatus("u2", CacheItem.CacheStatus.DOWNLOADING);
        back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        CacheItem one = back.getItem("u1");
        // All four fields of u1 are joined so that one assertion covers path, flag, status and
        // progress together.
        assertEquals("/music/one|true|DOWNLOADED|100",
                one.filePath + "|" + one.cached + "|" + one.status + "|" + one.progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, back.getItem("u2").status);
    }
}
