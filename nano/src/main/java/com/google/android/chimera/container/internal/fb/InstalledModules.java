// Flatbuffer table of the GMS Core container configuration (current_config.fb), in flatc's Java
// style. Schema:
//   table InstalledModules {
//     moduleSetInfos:[ubyte];  // serialized ChimeraModulesProto.ChimeraConfigInfo
//     configuration:[ubyte];   // serialized Configuration.InstalledModules without moduleSetInfos
//   }
//   root_type InstalledModules;

package com.google.android.chimera.container.internal.fb;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads and builds the two byte vectors of the root table. Field slot 0 is moduleSetInfos and slot
 * 1 is configuration; in the vtable their entries sit at byte offsets 4 + 2 × slot, that is 4 and
 * 6, the numbers the getters pass.
 */
@SuppressWarnings("unused")
public final class InstalledModules extends Table {
  public static InstalledModules getRootAsInstalledModules(ByteBuffer _bb) { return getRootAsInstalledModules(_bb, new InstalledModules()); }
  /**
   * The little-endian int at the buffer's position is the root table's offset counted from that
   * position. The byte order is set because flatbuffers are always little-endian. The given object
   * is reused rather than allocating a new one.
   */
  public static InstalledModules getRootAsInstalledModules(ByteBuffer _bb, InstalledModules obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public InstalledModules __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Returns null when the field is absent; the 1 is the element size of a ubyte vector.
   */
  public ByteBuffer moduleSetInfosAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer configurationAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }

  public static int createInstalledModules(FlatBufferBuilder builder,
      int moduleSetInfosOffset,
      int configurationOffset) {
    // Both vectors must be created with the create*Vector methods before startTable, since a
    // flatbuffer builder cannot create an object while a table is open; the add order does not
    // affect reading.
    builder.startTable(2);
    InstalledModules.addConfiguration(builder, configurationOffset);
    InstalledModules.addModuleSetInfos(builder, moduleSetInfosOffset);
    return InstalledModules.endInstalledModules(builder);
  }

  /**
   * An offset equal to the default 0 is not stored, which leaves the field absent and makes its
   * getter return null.
   */
  public static void addModuleSetInfos(FlatBufferBuilder builder, int moduleSetInfosOffset) { builder.addOffset(0, moduleSetInfosOffset, 0); }
  public static int createModuleSetInfosVector(FlatBufferBuilder builder, byte[] data) { return builder.createByteVector(data); }
  public static void addConfiguration(FlatBufferBuilder builder, int configurationOffset) { builder.addOffset(1, configurationOffset, 0); }
  public static int createConfigurationVector(FlatBufferBuilder builder, byte[] data) { return builder.createByteVector(data); }
  public static int endInstalledModules(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  /**
   * Records the root offset; call it once, with the result of createInstalledModules, before
   * taking the builder's bytes.
   */
  public static void finishInstalledModulesBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
}
