/*
 * Tests TsFileConcatManager on small files built from 188-byte transport-stream packets. Each test
 * writes its inputs into a temporary folder, concatenates them into out.ts, and compares the
 * output byte for byte with the packets that should survive.
 */
package com.melnerel.recordvideoview.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TsFileConcatManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds one packet: sync byte 0x47, a 13-bit PID split over bytes 1 and 2, the fixed byte 3,
     * then the fill value through byte 187.
     */
    static byte[] packet(int pid, int fill) {
        byte[] p = new byte[188];
        p[0] = 0x47;
        // Only the low 5 bits of the high byte belong to the PID. For example, 0x1fff gives 0x1f
        // and 0xff, and 0x100 gives 0x01 and 0x00.
        p[1] = (byte) ((pid >> 8) & 0x1f);
        p[2] = (byte) pid;
        p[3] = 0x10;
        for (int i = 4; i < 188; i++) p[i] = (byte) fill;
        return p;
    }

    File write(String name, byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        File f = tmp.newFile(name);
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    @Test
    public void joinsFilesAndDropsNullPackets() throws Exception {
        byte[] a = packet(0x100, 1), b = packet(0x100, 2), c = packet(0x101, 3);
        // The packet with PID 0x1fff must be dropped, while a and b keep their order, followed by
        // c from the second file.
        File first = write("a.ts", a, packet(0x1fff, 0), b);
        File second = write("b.ts", c);
        File out = new File(tmp.getRoot(), "out.ts");

        new TsFileConcatManager(new File[]{first, second}, out, null).concatenate();

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(a);
        expected.write(b);
        expected.write(c);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void resyncsAfterADamagedPacket() throws Exception {
        byte[] a = packet(0x100, 1), b = packet(0x100, 2);
        // 120 bytes is not a multiple of 188 and doesn't start with 0x47. The reader must
        // therefore scan forward to b's sync byte rather than step in fixed 188-byte strides.
        byte[] damaged = new byte[120];
        damaged[0] = 0x12;
        File in = write("damaged.ts", a, damaged, b);
        File out = new File(tmp.getRoot(), "out.ts");

        new TsFileConcatManager(new File[]{in}, out, null).concatenate();

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(a);
        expected.write(b);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));
    }
}
