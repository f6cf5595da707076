/*
 * Turns a nano-proto container configuration into an InstalledModules flat buffer, then writes it
 * as a length-prefixed file with a digest at the end. fromProto runs first and its table is what
 * writeConfiguration serializes. The writer copies the bytes between the position and the limit of
 * the table's buffer.
 */
package org.chromium.arc.cachebuilder;

import com.google.android.chimera.container.internal.fb.InstalledModules;
import com.google.android.chimera.container.internal.nano.Configuration;
import com.google.common.logging.nano.ChimeraModulesProto;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;

/** Converts the container configuration to its flat buffer form and writes it to disk. */
public class FlatBufferUtils {

    /**
     * Builds the InstalledModules table: the module set infos as a serialized ChimeraConfigInfo
     * and the rest of the configuration as a serialized InstalledModules message.
     */
    @Nonnull
    public static InstalledModules fromProto(@Nonnull Configuration.InstalledModules configuration)
            throws IOException {
        ChimeraModulesProto.ChimeraConfigInfo info = new ChimeraModulesProto.ChimeraConfigInfo();
        info.moduleSets = configuration.moduleSetInfos;

        // Round-tripping through bytes gives a separate message, so clearing moduleSetInfos below
        // leaves the caller's configuration untouched while the module sets travel only in the
        // first vector.
        Configuration.InstalledModules withoutModuleSets =
                Configuration.InstalledModules.parseFrom(MessageNano.toByteArray(configuration));
        withoutModuleSets.moduleSetInfos = null;

        FlatBufferBuilder builder = new FlatBufferBuilder();
        // Both vectors are created before createInstalledModules, because a flat buffer table can
        // only refer to objects already written into the builder.
        int moduleSetInfos = InstalledModules.createModuleSetInfosVector(
                builder, MessageNano.toByteArray(info));
        int rest = InstalledModules.createConfigurationVector(
                builder, MessageNano.toByteArray(withoutModuleSets));
        InstalledModules.finishInstalledModulesBuffer(
                builder, InstalledModules.createInstalledModules(builder, moduleSetInfos, rest));
        return InstalledModules.getRootAsInstalledModules(builder.dataBuffer());
    }

    /**
     * Writes a little-endian int32 size, the flat buffer bytes and their SHA-256 digest, the layout
     * that GmsCoreX64CacheFix reads.
     */
    @Nonnull
    public static Path writeConfiguration(@Nonnull Path path,
                                          @Nonnull InstalledModules configuration)
            throws IOException, NoSuchAlgorithmException {
        // duplicate() gives an independent position, so reading the bytes out leaves the table's
        // own buffer unmoved and the same configuration can be written again.
        ByteBuffer flatBuffer = configuration.getByteBuffer().duplicate();
        byte[] data = new byte[flatBuffer.remaining()];
        flatBuffer.get(data);
        byte[] digest = MessageDigest.getInstance(GmsCoreX64CacheFix.DIGEST_ALGORITHM).digest(data);

        // The int holds only the flat buffer length, not the digest, so the digest starts at the
        // int size plus data.length.
        ByteBuffer file =
                ByteBuffer.allocate(GmsCoreX64CacheFix.INT_SIZE + data.length + digest.length);
        // The byte order must be set before putInt, since it only affects later multi-byte puts;
        // the byte arrays are copied unchanged.
        file.order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(data.length);
        file.put(data);
        file.put(digest);
        return Files.write(path, file.array());
    }
}
