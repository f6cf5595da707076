/*
 * Defines two protobuf-nano messages for a named, versioned feature: Feature adds two boolean
 * flags, and FeatureDescriptor carries only the name and version. Each class keeps one presence
 * bit per field in bitField0_. The setters and mergeFrom set these bits, and only clear() turns
 * them off. writeTo and computeSerializedSize emit a field only while its bit is on. The
 * constructor calls clear(), so a new message starts with no fields present and a size of -1,
 * which the library reads as not yet computed. Both classes use fields 1 and 2 for name and
 * version, so Feature bytes parse as a FeatureDescriptor, which skips fields 3 and 4 as unknown.
 */
package com.google.android.chimera.container.internal.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public interface Features
{
    /**
     * Named, versioned feature with optional and container flags.
     */
    public static final class Feature extends MessageNano
    {
        /**
         * Shared zero-length array built lazily by emptyArray(). It is volatile so that a thread
         * which sees it non-null also sees the finished array.
         */
        private static volatile Feature[] _emptyArray;
        private String name_;
        private long version_;
        private boolean isOptional_;
        private boolean isContainer_;
        /**
         * Presence bits: 0x1 name, 0x2 version, 0x4 isOptional, 0x8 isContainer. A bit stays on
         * once set, even if the value is later set back to its default.
         */
        private int bitField0_;

        /**
         * Double-checked locking on the library's shared lock, so only one array is ever created.
         * The inner null test covers a thread that lost the race. Every caller gets the same
         * instance, which has no slots to change.
         */
        public static Feature[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new Feature[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String getName()
        {
            return name_;
        }

        /**
         * Null is rejected before any state changes, so a failed call leaves the name and its bit
         * as they were. Setting "" still marks the field present, and writeTo then emits an empty
         * string.
         */
        public Feature setName(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            name_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasName() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public long getVersion()
        {
            return version_;
        }

        /**
         * Any long is accepted. Setting 0 still marks the field present, so it is written. A
         * negative version costs ten bytes as an int64 varint.
         */
        public Feature setVersion(long newValue)
        {
            version_ = newValue;
            bitField0_ |= 0x2;
            return this;
        }

        public boolean hasVersion() {
            return (bitField0_ & 0x2) != 0x0;
        }

        public boolean getIsOptional()
        {
            return isOptional_;
        }

        public Feature setIsOptional(boolean newValue)
        {
            isOptional_ = newValue;
            bitField0_ |= 0x4;
            return this;
        }

        public boolean hasIsOptional() {
            return (bitField0_ & 0x4) != 0x0;
        }

        public boolean getIsContainer()
        {
            return isContainer_;
        }

        public Feature setIsContainer(boolean newValue)
        {
            isContainer_ = newValue;
            bitField0_ |= 0x8;
            return this;
        }

        public boolean hasIsContainer() {
            return (bitField0_ & 0x8) != 0x0;
        }

        public Feature()
        {
            clear();
        }

        /**
         * Resets every value and every presence bit, so a cleared Feature serializes to zero
         * bytes. cachedSize goes back to -1 so that a size cached before the reset is not reused.
         */
        public Feature clear()
        {
            bitField0_ = 0;
            name_ = "";
            version_ = 0;
            isOptional_ = false;
            isContainer_ = false;
            cachedSize = -1;
            return this;
        }

        /**
         * Fields go out in number order, and each is gated by its bit rather than its value.
         * computeSerializedSize must test the same bits, or the length prefix of an enclosing
         * message would not match the bytes written here.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeString(1, name_);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                output.writeInt64(2, version_);
            }
            if ((bitField0_ & 0x4) != 0x0)
            {
                output.writeBool(3, isOptional_);
            }
            if ((bitField0_ & 0x8) != 0x0)
            {
                output.writeBool(4, isContainer_);
            }
            super.writeTo(output);
        }

        /**
         * Mirrors writeTo bit for bit. Example: with only name "ab" set, the size is 1 tag byte +
         * 1 length byte + 2 data bytes = 4.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, name_);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt64Size(2, version_);
            }
            if ((bitField0_ & 0x4) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeBoolSize(3, isOptional_);
            }
            if ((bitField0_ & 0x8) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeBoolSize(4, isContainer_);
            }
            return size;
        }

        /**
         * Loops until readTag() returns 0 at the end of input. Each scalar takes the last value
         * read, so merging two encodings keeps the later one. A tag is (field number << 3) | wire
         * type: 10 is field 1, length-delimited; 16, 24 and 32 are fields 2, 3 and 4 as varints.
         */
        public Feature mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        name_ = input.readString();
                        bitField0_ |= 0x1;
                        break;
                    case 16:
                        version_ = input.readInt64();
                        bitField0_ |= 0x2;
                        break;
                    case 24:
                        isOptional_ = input.readBool();
                        bitField0_ |= 0x4;
                        break;
                    case 32:
                        isContainer_ = input.readBool();
                        bitField0_ |= 0x8;
                        break;
                    default:
                        // Any other tag, including a known field number with an unexpected wire
                        // type, is skipped and not stored, so re-serializing drops it. A false
                        // return stops the parse at that point.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Feature name and version as declared by a module.
     */
    public static final class FeatureDescriptor extends MessageNano
    {
        private static volatile FeatureDescriptor[] _emptyArray;
        private String name_;
        private long version_;
        /**
         * Presence bits: 0x1 name, 0x2 version.
         */
        private int bitField0_;

        /**
         * Same lazy shared empty array as in Feature; ModuleManifest.clear() uses it as the
         * default for its features field.
         */
        public static FeatureDescriptor[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new FeatureDescriptor[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String getName()
        {
            return name_;
        }

        public FeatureDescriptor setName(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            name_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasName() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public long getVersion()
        {
            return version_;
        }

        public FeatureDescriptor setVersion(long newValue)
        {
            version_ = newValue;
            bitField0_ |= 0x2;
            return this;
        }

        public boolean hasVersion() {
            return (bitField0_ & 0x2) != 0x0;
        }

        public FeatureDescriptor()
        {
            clear();
        }

        public FeatureDescriptor clear()
        {
            bitField0_ = 0;
            name_ = "";
            version_ = 0;
            cachedSize = -1;
            return this;
        }

        /**
         * Uses the same field numbers and encodings as Feature's first two fields, so these bytes
         * also parse as a Feature with both flags absent.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeString(1, name_);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                output.writeInt64(2, version_);
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, name_);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt64Size(2, version_);
            }
            return size;
        }

        /**
         * Tags 24 and 32, Feature's flag fields, reach the default branch here and are skipped.
         */
        public FeatureDescriptor mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        name_ = input.readString();
                        bitField0_ |= 0x1;
                        break;
                    case 16:
                        version_ = input.readInt64();
                        bitField0_ |= 0x2;
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }
}
