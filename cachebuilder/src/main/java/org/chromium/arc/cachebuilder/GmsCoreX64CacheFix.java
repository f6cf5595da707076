/*
 * Rewrites a module cache file in place so that the version of its single module set drops by 100
 * when that version has the x86_64 architecture digit. main reads the file and mapConfig checks
 * the size prefix and frames the flatbuffer body between that prefix and the trailing digest. The
 * module-set bytes found there are parsed as a nano protobuf, the version is changed, and the
 * re-encoded message is written back over the same bytes. The file is then deleted and rewritten
 * through FlatBufferUtils; every case where the fix does not apply exits with status 0 and changes
 * nothing.
 */
package org.chromium.arc.cachebuilder;

import com.google.android.chimera.container.internal.fb.InstalledModules;
import com.google.common.logging.nano.ChimeraModulesProto;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;

public class GmsCoreX64CacheFix {

    private static final String PROGRAM_NAME = "ARC GMS Core x64 cache fixer";

    static final String DIGEST_ALGORITHM = "SHA-256";
    static final int DIGEST_SIZE = 256 / 8;
    static final int INT_SIZE = Integer.SIZE / Byte.SIZE;

    /**
     * Expects a 4-byte little-endian length prefix, then the flatbuffer body, then DIGEST_SIZE
     * (32) trailing bytes. For a 100-byte file, fbLimit is 68 and configSize is 64, so the prefix
     * must read 64. The relative getInt leaves the position at 4, and the new limit hides the
     * digest, so the returned buffer covers only the body. The absolute getInt reads the root
     * offset without moving the position, and that offset must point inside the body.
     */
    private static ByteBuffer mapConfig(byte[] data)
            throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(data);

        // Fixup endianness.
        buf.order(ByteOrder.LITTLE_ENDIAN);

        int fbPosition = INT_SIZE;
        int fbLimit = data.length - DIGEST_SIZE;
        int configSize = fbLimit - fbPosition;

        try {
            // Next four bytes determine the configuration file size.
            int prefixSize = buf.getInt();
            if (configSize != prefixSize) {
                throw new RuntimeException(
                        "config size " + configSize + " != prefix size " + prefixSize);
            }

            buf.limit(fbLimit);

            // Next four bytes determine flatbuffers offset.
            int fbOffset = buf.getInt(fbPosition);
            if (fbOffset >= configSize) {
                throw new RuntimeException(
                        "fb offset " + fbOffset + " >= config size " + configSize);
            }

            return buf;
        } catch (BufferUnderflowException e) {
            throw new RuntimeException("file read underflow");
        }
    }

    private static void printUsage() {
        System.err.println(
                PROGRAM_NAME + ". Usage: --cache-file cache_file_pb");
    }

    public static void main(@Nonnull String[] args) {
        System.out.println(PROGRAM_NAME + ". Version " + Constants.VERSION);

        // Any arguments other than exactly "--cache-file <path>" print the usage text and exit
        // with -1.
        if (args.length != 2 || !args[0].equals("--cache-file")) {
            printUsage();
            System.exit(-1);
        }

        Path cacheFile = Paths.get(args[1]);
        try {
            byte[] data = Files.readAllBytes(cacheFile);

            InstalledModules installedModules = InstalledModules.getRootAsInstalledModules(mapConfig(data));

            ByteBuffer moduleSetBuffer = installedModules.moduleSetInfosAsByteBuffer();

            // get advances the buffer, so its starting position is saved here so the new bytes can
            // later be written over the old ones.
            int moduleSetBufferPosition = moduleSetBuffer.position();
            byte[] infoData = new byte[moduleSetBuffer.remaining()];
            moduleSetBuffer.get(infoData);

            ChimeraModulesProto.ChimeraConfigInfo info = ChimeraModulesProto.ChimeraConfigInfo.parseFrom(infoData);

            if (info.moduleSets.length != 1) {
                throw new InvalidStructureException("Exected exactly one module set");
            }

            long oldVersion = info.moduleSets[0].getModuleSetVersion();
            // Integer division keeps the leading digits. For example, 12852910800 gives 128, which
            // passes this switch; its hundreds digit 8 then passes the architecture check, and the
            // new version becomes 12852910700.
            int shortVersion = (int) (oldVersion / 100000000);
            switch (shortVersion) {
                case 126:
                case 128:
                    break;
                default:
                    System.out.println("Fix does not apply for version: " + oldVersion);
                    System.exit(0);
            }

            // The hundreds digit of the version encodes the architecture; 8 is x86_64.
            int arch = (int) (oldVersion % 1000) / 100;
            if (arch != Constants.GMS_CORE_ARCH_X86_64) {
                System.out.println("Fix does not apply for not x86_64 architecutre: " + oldVersion);
                System.exit(0);
            }

            // Reduce the whole version by 100, which lowers the architecture digit by one.
            long newVersion = oldVersion - 100;

            info.moduleSets[0].setModuleSetVersion(newVersion);

            byte[] newInfoData = MessageNano.toByteArray(info);
            // The new message overwrites the old bytes in place, so both must be the same length.
            // A protobuf varint can change length when its value crosses a size boundary, and a
            // longer or shorter message would overrun or leave stale bytes in the flatbuffer data.
            if (newInfoData.length != infoData.length) {
                throw new RuntimeException("Failed to repack config info");
            }

            moduleSetBuffer.position(moduleSetBufferPosition);
            moduleSetBuffer.put(newInfoData);

            Files.delete(cacheFile);
            FlatBufferUtils.writeConfiguration(cacheFile, installedModules);

            System.out.println("Fix applied: " + oldVersion + " ==> " + newVersion);
            System.exit(0);

        } catch (InvalidStructureException e) {
            System.err.println(PROGRAM_NAME + ". Failed to parse.");
            e.printStackTrace();
            System.exit(-1);
        } catch (IOException e) {
            System.err.println(PROGRAM_NAME + ". Failed to read.");
            e.printStackTrace();
            System.exit(-3);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(PROGRAM_NAME + ". Unknown error.");
            e.printStackTrace();
            System.exit(-4);
        }
    }
}
