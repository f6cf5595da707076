/*
 * Defines two protobuf-nano messages: a module-set record with four optional scalar fields, and a
 * config message that holds a repeated list of those records as field 1. Each message keeps its
 * own record of which values were set, writes only those, and reads them back by switching on the
 * wire tag in a loop until the input ends. ChimeraConfigInfo.parseFrom turns raw bytes into a
 * message; its mergeFrom creates each nested ChimeraModuleSetInfo and lets that record's own
 * mergeFrom fill it. In each class, computeSerializedSize must count exactly what writeTo emits,
 * because a nested record is written with its length first.
 */
package com.google.common.logging.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public interface ChimeraModulesProto
{
    /**
     * Module set id, variant, targeting and version.
     */
    public static final class ChimeraModuleSetInfo extends MessageNano
    {
        /**
         * Created lazily once and shared by every caller; volatile lets the unlocked first check
         * in emptyArray see a fully published array.
         */
        private static volatile ChimeraModuleSetInfo[] _emptyArray;
        private String moduleSetId_;
        private int moduleSetVariant_;
        private int moduleTargeting_;
        private long moduleSetVersion_;
        /**
         * Presence bits: 0x1 id, 0x2 variant, 0x4 targeting, 0x8 version. A field counts as set
         * only through its bit, so a value explicitly set to 0 or "" is still written, while the
         * same default left by clear() is not.
         */
        private int bitField0_;

        public static ChimeraModuleSetInfo[] emptyArray()
        {
            // Double-checked locking on the library's shared lock: the second null test stops two
            // threads that both saw null from each creating an array.
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ChimeraModuleSetInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String getModuleSetId()
        {
            return moduleSetId_;
        }

        public ChimeraModuleSetInfo setModuleSetId(String newValue)
        {
            // Null is refused, so once the presence bit is on, writeTo never meets a missing
            // string.
            if (newValue == null) throw new NullPointerException();
            moduleSetId_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasModuleSetId() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public int getModuleSetVariant()
        {
            return moduleSetVariant_;
        }

        public ChimeraModuleSetInfo setModuleSetVariant(int newValue)
        {
            moduleSetVariant_ = newValue;
            bitField0_ |= 0x2;
            return this;
        }

        public boolean hasModuleSetVariant() {
            return (bitField0_ & 0x2) != 0x0;
        }

        public int getModuleTargeting()
        {
            return moduleTargeting_;
        }

        public ChimeraModuleSetInfo setModuleTargeting(int newValue)
        {
            moduleTargeting_ = newValue;
            bitField0_ |= 0x4;
            return this;
        }

        public boolean hasModuleTargeting() {
            return (bitField0_ & 0x4) != 0x0;
        }

        public long getModuleSetVersion()
        {
            return moduleSetVersion_;
        }

        public ChimeraModuleSetInfo setModuleSetVersion(long newValue)
        {
            moduleSetVersion_ = newValue;
            bitField0_ |= 0x8;
            return this;
        }

        public boolean hasModuleSetVersion() {
            return (bitField0_ & 0x8) != 0x0;
        }

        public ChimeraModuleSetInfo()
        {
            // Starts every field at its default with no presence bits set, so a new record writes
            // no fields at all.
            clear();
        }

        public ChimeraModuleSetInfo clear()
        {
            bitField0_ = 0;
            moduleSetId_ = "";
            moduleSetVariant_ = 0;
            moduleTargeting_ = 0;
            moduleSetVersion_ = 0;
            // -1 marks the cached size as unknown, so the next size request recomputes it instead
            // of reusing one from before the reset.
            cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            // Fields go out in field-number order, each only when its presence bit is set; a
            // negative int32 here is sign-extended to a 10-byte varint.
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeString(1, moduleSetId_);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                output.writeInt32(2, moduleSetVariant_);
            }
            if ((bitField0_ & 0x4) != 0x0)
            {
                output.writeInt32(3, moduleTargeting_);
            }
            if ((bitField0_ & 0x8) != 0x0)
            {
                output.writeInt64(4, moduleSetVersion_);
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            // Must mirror writeTo field for field, because a parent message uses this total as the
            // length prefix of the nested record. For example, variant set to -1 adds 11 bytes:
            // one for tag 16 and ten for the sign-extended varint.
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, moduleSetId_);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(2, moduleSetVariant_);
            }
            if ((bitField0_ & 0x4) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(3, moduleTargeting_);
            }
            if ((bitField0_ & 0x8) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt64Size(4, moduleSetVersion_);
            }
            return size;
        }

        public ChimeraModuleSetInfo mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            // Merges into the current values rather than clearing them first, so fields absent
            // from the input keep what they had, and a repeated tag overwrites the earlier value.
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    // readTag gives 0 at the end of input, which ends this message.
                    case 0:
                        return this;
                    // A tag is the field number shifted left by three plus the wire type: 10 is
                    // field 1 length-delimited, and 16, 24 and 32 are fields 2, 3 and 4 as
                    // varints.
                    case 10:
                        moduleSetId_ = input.readString();
                        bitField0_ |= 0x1;
                        break;
                    case 16:
                        moduleSetVariant_ = input.readInt32();
                        bitField0_ |= 0x2;
                        break;
                    case 24:
                        moduleTargeting_ = input.readInt32();
                        bitField0_ |= 0x4;
                        break;
                    case 32:
                        moduleSetVersion_ = input.readInt64();
                        bitField0_ |= 0x8;
                        break;
                    default:
                        // Unknown fields are skipped; a false result means an end-group tag was
                        // met, which ends this message.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Repeated module set infos (1).
     */
    public static final class ChimeraConfigInfo extends MessageNano
    {
        private static volatile ChimeraConfigInfo[] _emptyArray;
        /**
         * Public and mutable; it may hold null slots, which writeTo and computeSerializedSize
         * skip.
         */
        public ChimeraModuleSetInfo[] moduleSets;

        public static ChimeraConfigInfo[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ChimeraConfigInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        public ChimeraConfigInfo()
        {
            clear();
        }

        public ChimeraConfigInfo clear()
        {
            // Resets to the shared empty array rather than to null, although writeTo and
            // computeSerializedSize accept null as well.
            moduleSets = ChimeraModuleSetInfo.emptyArray();
            cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            // Each non-null record is written as its own field-1 entry (tag, then length, then
            // body), so the output is a series of repeated entries, not one packed block.
            if (this.moduleSets != null && this.moduleSets.length > 0)
            {
                for (int i = 0; i < this.moduleSets.length; i++)
                {
                    ChimeraModuleSetInfo element = this.moduleSets[i];
                    if (element != null)
                    {
                        output.writeMessage(1, element);
                    }
                }
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.moduleSets != null && this.moduleSets.length > 0)
            {
                for (int i = 0; i < this.moduleSets.length; i++)
                {
                    ChimeraModuleSetInfo element = this.moduleSets[i];
                    if (element != null)
                    {
                        // computeMessageSize calls the element's getSerializedSize, which stores
                        // its size in cachedSize. Writing a nested record takes its length from
                        // that stored size, so a record changed after it was sized must be sized
                        // again before writeTo.
                        size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }

        public ChimeraConfigInfo mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        // Counts how many tag-10 entries follow back to back, including the one
                        // whose tag was just read, without consuming them.
                        int length1 = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        // New records are appended after any already present, so merging twice
                        // concatenates the lists. For example, 2 existing and 3 incoming records
                        // give a 5-slot array: 2 are copied, then 3 are parsed.
                        int i1 = this.moduleSets == null ? 0 : this.moduleSets.length;
                        ChimeraModuleSetInfo[] array1 = new ChimeraModuleSetInfo[i1 + length1];
                        if (i1 != 0)
                        {
                            System.arraycopy(this.moduleSets, 0, array1, 0, i1);
                        }
                        // Every record but the last is followed by a read of the next tag, which
                        // the count guarantees is another 10; the tag after the last record is
                        // left for the outer loop's readTag.
                        while (i1 < array1.length - 1)
                        {
                            array1[i1] = new ChimeraModuleSetInfo();
                            input.readMessage(array1[i1]);
                            input.readTag();
                            i1++;
                        }
                        // length1 is at least 1 here, because the tag just read is counted, so
                        // this last slot always exists.
                        array1[i1] = new ChimeraModuleSetInfo();
                        input.readMessage(array1[i1]);
                        this.moduleSets = array1;
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static ChimeraConfigInfo parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            // Parses the whole array into a fresh message; malformed or truncated bytes raise
            // InvalidProtocolBufferNanoException.
            return MessageNano.mergeFrom(new ChimeraConfigInfo(), data);
        }
    }
}
