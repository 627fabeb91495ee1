/*
 * Calls s4eDeviceInfo's device queries directly from within its own package and checks them
 * against Robolectric's shadows. The checks cover screen size, storage paths, keeping the device
 * id in a file, the operator code, package name, free space, network state, a combined APK and
 * certificate CRC, manifest meta-data, and the UTF byte helpers used for the id file. Each test
 * clears the static cached id and starts the activity first, so the queries have a running
 * activity.
 */
package com.jalrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.jalrorel.game.Application;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Job 6: the device queries that the engine makes through s4eDeviceInfo. */
@RunWith(RobolectricTestRunner.class)
public class s4eDeviceInfoTest {
    private Application activity;
    /**
     * One instance serves every query, and its no-arg constructor is reachable because this test
     * shares the package.
     */
    private final s4eDeviceInfo info = new s4eDeviceInfo();

    @Before
    public void start() {
        // The id is cached in a static field, so clearing it makes each test read or create the id
        // file again.
        ReflectionHelpers.setStaticField(s4eDeviceInfo.class, "getDeviceUniqueString_cache", null);
        activity = Robolectric.buildActivity(Application.class).setup().get();
    }

    @Test
    public void answersTheEnginesQueries() {
        // Sets the operator code that s4eDeviceGetSMSC is expected to return unchanged.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("25001");

        // 320 by 470 follows from Robolectric's default qualifiers.
        assertEquals(320, info.s4eDeviceGetRealWidth());
        assertEquals(470, info.s4eDeviceGetRealHeight());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), info.s4eDeviceGetSdCardPath());
        assertEquals(activity.getExternalFilesDir(null).getPath(), info.s4eDeviceExternalFilesDir());
        // Only the length, 36, is checked because a newly created id has no fixed value.
        assertEquals(36, info.s4eDeviceGetID().length());
        assertEquals("25001", info.s4eDeviceGetSMSC());
        assertEquals("com.jalrorel.game", info.s4eDeviceGetPackageName());
        // Manufacturer and model are joined by a single space.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.s4eDeviceGetSysId());
        assertTrue(info.s4eDeviceCheckInternetConnection());
    }

    @Test
    public void screenSizeFollowsTheOrientation() {
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
        // Width and height swap with orientation, so the queries report the current orientation's
        // sizes.
        assertTrue(info.s4eDeviceGetRealWidth() > info.s4eDeviceGetRealHeight());
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-port");
        assertTrue(info.s4eDeviceGetRealWidth() < info.s4eDeviceGetRealHeight());
    }

    @Test
    public void deviceIdIsKeptInItsFileAndAnInvalidOneReplaced() throws Exception {
        String id = info.s4eDeviceGetID();
        // The id file is taken as the first regular file found anywhere below external storage.
        File idFile = onlyFileBelow(Environment.getExternalStorageDirectory());
        // The file holds the id in writeUTF form with its two-byte length prefix, hence true.
        assertEquals(id, s4eDeviceInfo.utfBytes2String(Files.readAllBytes(idFile.toPath()), true));

        ReflectionHelpers.setStaticField(s4eDeviceInfo.class, "getDeviceUniqueString_cache", null);
        // After the cache is cleared the same id comes back, so it is read from the file rather
        // than made again.
        assertEquals(id, info.s4eDeviceGetID());

        // A fixed id written into the file is treated as invalid, so the next query makes a new
        // 36-character id and writes it back over the file.
        Files.write(idFile.toPath(), s4eDeviceInfo.string2UtfBytes("9774d56d682e549c", true));
        ReflectionHelpers.setStaticField(s4eDeviceInfo.class, "getDeviceUniqueString_cache", null);
        String replaced = info.s4eDeviceGetID();
        assertNotEquals(id, replaced);
        assertEquals(36, replaced.length());
        assertEquals(replaced, s4eDeviceInfo.utfBytes2String(Files.readAllBytes(idFile.toPath()), true));
    }

    /**
     * Depth-first search that returns the first regular file it meets, or null when a directory
     * tree holds none.
     */
    private static File onlyFileBelow(File dir) {
        for (File f : dir.listFiles()) {
            File found = f.isDirectory() ? onlyFileBelow(f) : f;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void freeSpaceIsAvailableBlocksTimesBlockSize() {
        // The counts are total, free and available blocks. The query is expected to use available
        // blocks, so external storage gives 10 × 4096 = 40,960 bytes and the data directory
        // 1,000,000 × BLOCK_SIZE, not the free counts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 3_000_000, 2_000_000, 1_000_000);

        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, info.s4eDeviceGetFreeSpace(true));
        assertEquals(1_000_000L * ShadowStatFs.BLOCK_SIZE, info.s4eDeviceGetFreeSpace(false));
    }

    @Test
    public void networkInfoWhenConnectedAndWhenNot() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivity.getActiveNetworkInfo();
        // The connected form is 1;type;typeName;subtype;subtypeName, joined by semicolons.
        assertEquals("1;" + ni.getType() + ";" + ni.getTypeName() + ";" + ni.getSubtype() + ";" + ni.getSubtypeName(),
                info.s4eDeviceGetNetworkConnectionInfo());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the string is 0;2;;-1; with empty names, and the boolean check
        // turns false.
        assertEquals("0;2;;-1;", info.s4eDeviceGetNetworkConnectionInfo());
        assertFalse(info.s4eDeviceCheckInternetConnection());
    }

    @Test
    public void crcJoinsTheDexAndCertificateCrcs() throws Exception {
        // Without a readable APK and signature set up in the package info, the result is 0.
        assertEquals(0, info.s4eDeviceGetCRC());

        byte[] dex = "dex\n035".getBytes("UTF-8");
        byte[] cert = {0x30, (byte) 0x82, 0x01, 0x0a, 0x02};
        File apk = File.createTempFile("installed", ".apk");
        // A real zip with one classes.dex entry is built, and its path and a one-signature array
        // are then placed in the package info that the query reads.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex);
        }
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        installed.applicationInfo.sourceDir = apk.getPath();
        installed.signatures = new Signature[] {new Signature(cert)};

        // The dex CRC fills the low 32 bits and the certificate CRC the high 32 bits; for example,
        // dex 0x1234 and certificate 0x5 give 0x500001234.
        assertEquals(crc32(dex) | crc32(cert) << 32, info.s4eDeviceGetCRC());
    }

    /**
     * getValue holds the CRC in the low 32 bits of a non-negative long, so the two halves combined
     * above never overlap.
     */
    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    @Test
    public void manifestParameterIsTheMetaDataValueOrEmpty() throws Exception {
        // Reached by reflection with setAccessible because the method cannot be called directly
        // from here.
        Method param = s4eDeviceInfo.class.getDeclaredMethod("s4eDeviceGetManifestParamater", String.class);
        param.setAccessible(true);
        // A missing key gives an empty string, not null.
        assertEquals("", param.invoke(info, "game_id"));

        Bundle metaData = new Bundle();
        metaData.putString("game_id", "g-42");
        // The meta-data is set on the application info held by the package manager shadow, which
        // the query reads afterwards.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        assertEquals("g-42", param.invoke(info, "game_id"));
    }

    @Test
    public void utfBytesWithAndWithoutTheLengthPrefix() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // writeUTF writes modified UTF-8 bytes after a two-byte big-endian length, which is the
        // form expected when the flag is true.
        new DataOutputStream(written).writeUTF("Привет");
        byte[] withLength = written.toByteArray();

        assertArrayEquals(withLength, s4eDeviceInfo.string2UtfBytes("Привет", true));
        byte[] bare = s4eDeviceInfo.string2UtfBytes("Привет", false);
        // false drops only the two-byte prefix: six Cyrillic letters at two bytes each make 12
        // bare bytes, and 14 with the prefix.
        assertEquals(withLength.length - 2, bare.length);
        assertEquals("Привет", s4eDeviceInfo.utfBytes2String(withLength, true));
        assertEquals("Привет", s4eDeviceInfo.utfBytes2String(bare, false));
    }
}
