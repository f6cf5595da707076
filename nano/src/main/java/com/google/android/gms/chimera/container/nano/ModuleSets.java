/*
 * Encodes and decodes a family of nested module-set messages in the protobuf wire format, using
 * the nano runtime's CodedOutputByteBufferNano and CodedInputByteBufferNano. ModuleSetRecords sits
 * at the top and holds ModuleSetRecord and ModuleSetHistory entries; each HistoryItem inside a
 * history wraps one ChimeraModuleSet, ChimeraModuleSetList holds ChimeraModuleSets, and
 * ModuleSetJournal holds ModuleSetJournalEntry rows. ChimeraModuleSet and ModuleSetRecord in turn
 * hold lists of ZappModuleApkEntry, and ChimeraModuleSet also holds HttpModuleApkEntry. Every
 * class follows the same cycle: the constructor calls clear(), callers set fields,
 * computeSerializedSize() sizes the message for MessageNano before writeTo() emits it, and
 * parseFrom() or mergeFrom() rebuilds it tag by tag. Scalar fields record that they are present in
 * a private bitField0_ mask, and only present scalars are written back.
 */
package com.google.android.gms.chimera.container.nano;

import com.google.android.chimera.container.internal.nano.Configuration;
import com.google.android.chimera.container.internal.nano.Features;
import com.google.common.logging.nano.ChimeraModulesProto;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

/**
 * Acts only as a namespace: it declares no methods, and every member is a nested public static
 * final class extending MessageNano.
 */
public interface ModuleSets
{
    /**
     * Groups module set infos, zapp and HTTP APK lists, a flag and features into one message with
     * fields 1 to 5. HistoryItem and ChimeraModuleSetList embed it.
     */
    public static final class ChimeraModuleSet extends MessageNano
    {
        /**
         * Holds the shared zero-length array from emptyArray(). It is volatile so that the
         * double-checked initialization publishes the finished array to other threads.
         */
        private static volatile ChimeraModuleSet[] _emptyArray;
        /**
         * Repeated field 3. clear() resets it to a shared empty array instead of null, but
         * writeTo() and mergeFrom() also accept null here.
         */
        public HttpModuleApkEntry[] httpApks;
        /**
         * Repeated field 1, the first field written by writeTo().
         */
        public ChimeraModulesProto.ChimeraModuleSetInfo[] moduleSets;
        /**
         * Repeated field 5, written after the noOp flag.
         */
        public Features.Feature[] features;
        /**
         * Field 4. Its value only reaches the wire while bit 0x1 of bitField0_ is set.
         */
        private boolean noOp_;
        /**
         * Presence mask. Bit 0x1 is the only bit used in this class, and it tracks noOp_.
         */
        private int bitField0_;
        /**
         * Repeated field 2, holding zapp APK entries.
         */
        public ZappModuleApkEntry[] zappApks;

        /**
         * Hands out one shared zero-length array, so clear() and callers can represent an empty
         * repeated field without allocating. A zero-length array has no slots to write into, so
         * sharing it across instances cannot leak data between them.
         */
        public static ChimeraModuleSet[] emptyArray()
        {
            // The first check avoids the lock once the array exists. The second check, under
            // InternalNano.LAZY_INIT_LOCK, stops two threads that both saw null from each creating
            // an array.
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ChimeraModuleSet[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Returns false both when the field was never set and when it was set to false. hasNoOp()
         * tells the two cases apart.
         */
        public boolean getNoOp()
        {
            return noOp_;
        }

        /**
         * Sets bit 0x1 whatever the value, so writeTo() emits field 4 even for false and an
         * explicit false survives a round trip. Returns this so calls can be chained.
         */
        public ChimeraModuleSet setNoOp(boolean newValue)
        {
            noOp_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        /**
         * Reports whether bit 0x1 is set, meaning setNoOp() was called or field 4 was read since
         * the last clear.
         */
        public boolean hasNoOp() {
            return (bitField0_ & 0x1) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFE keeps every bit except bit 0. Starting from bitField0_ = 1, the
         * result is 0 and writeTo() stops emitting field 4.
         */
        public ChimeraModuleSet clearNoOp() {
            noOp_ = false;
            bitField0_ = (bitField0_ & 0xFFFFFFFE);
            return this;
        }

        /**
         * Delegates to clear(), so a new instance and a cleared one start in the same state.
         */
        public ChimeraModuleSet()
        {
            clear();
        }

        /**
         * Returns the message to its freshly built state and returns this. All four repeated
         * fields get shared empty arrays, so a cleared message holds no null arrays.
         */
        public ChimeraModuleSet clear()
        {
            bitField0_ = 0;
            moduleSets = ChimeraModulesProto.ChimeraModuleSetInfo.emptyArray();
            zappApks = ZappModuleApkEntry.emptyArray();
            httpApks = HttpModuleApkEntry.emptyArray();
            noOp_ = false;
            features = Features.Feature.emptyArray();
            // -1 marks the cached serialized size as not yet computed. The next size query then
            // recomputes it instead of reusing a size from before the reset.
            cachedSize = -1;
            return this;
        }

        /**
         * Emits fields in ascending field-number order, 1 to 5, and then MessageNano.writeTo()
         * adds whatever the base class writes. An enclosing message prefixes this body with the
         * size most recently computed for it, so fields must not change between sizing and
         * writing.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            // A null array, which a caller may assign, is skipped in the same way as an empty one.
            if (this.moduleSets != null && this.moduleSets.length > 0)
            {
                for (int i = 0; i < this.moduleSets.length; i++)
                {
                    ChimeraModulesProto.ChimeraModuleSetInfo element = this.moduleSets[i];
                    // Null slots are skipped, so {a, null, b} is written as two entries with tag
                    // 1. computeSerializedSize() skips the same slots, which keeps the two counts
                    // equal.
                    if (element != null)
                    {
                        output.writeMessage(1, element);
                    }
                }
            }
            if (this.zappApks != null && this.zappApks.length > 0)
            {
                for (int i = 0; i < this.zappApks.length; i++)
                {
                    ZappModuleApkEntry element = this.zappApks[i];
                    if (element != null)
                    {
                        output.writeMessage(2, element);
                    }
                }
            }
            if (this.httpApks != null && this.httpApks.length > 0)
            {
                for (int i = 0; i < this.httpApks.length; i++)
                {
                    HttpModuleApkEntry element = this.httpApks[i];
                    if (element != null)
                    {
                        output.writeMessage(3, element);
                    }
                }
            }
            // The presence bit decides whether field 4 is written; the value itself does not. With
            // the bit set, false is written as a varint 0.
            if (((bitField0_ & 0x1) != 0x0))
            {
                output.writeBool(4, noOp_);
            }
            if (this.features != null && this.features.length > 0)
            {
                for (int i = 0; i < this.features.length; i++)
                {
                    Features.Feature element = this.features[i];
                    if (element != null)
                    {
                        output.writeMessage(5, element);
                    }
                }
            }
            super.writeTo(output);
        }

        /**
         * Adds up the bytes writeTo() emits. The terms are summed in a different order from the
         * write order, which does not change the total. Each term must copy writeTo()'s null
         * checks and presence bits, or the length prefix written by an enclosing message would not
         * match the body.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                // A bool costs one tag byte plus one value byte, so this adds 2 whenever bit 0x1
                // is set.
                size += CodedOutputByteBufferNano.computeBoolSize(4, this.noOp_);
            }
            if (this.moduleSets != null && this.moduleSets.length > 0)
            {
                for (int i = 0; i < this.moduleSets.length; i++)
                {
                    ChimeraModulesProto.ChimeraModuleSetInfo element = this.moduleSets[i];
                    if (element != null)
                    {
                        // computeMessageSize counts the tag, the varint length prefix and the
                        // element's own size. A 300-byte element, for example, costs 1 + 2 + 300 =
                        // 303 bytes.
                        size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            if (this.httpApks != null && this.httpApks.length > 0)
            {
                for (int i = 0; i < this.httpApks.length; i++)
                {
                    HttpModuleApkEntry element = this.httpApks[i];
                    if (element != null)
                    {
                        // Field 3 is added here, before field 2. The order differs from writeTo(),
                        // but a sum does not depend on order.
                        size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                    }
                }
            }
            if (this.zappApks != null && this.zappApks.length > 0)
            {
                for (int i = 0; i < this.zappApks.length; i++)
                {
                    ZappModuleApkEntry element = this.zappApks[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                    }
                }
            }
            if (this.features != null && this.features.length > 0)
            {
                for (int i = 0; i < this.features.length; i++)
                {
                    Features.Feature element = this.features[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(5, element);
                    }
                }
            }
            return size;
        }

        /**
         * Reads tags until the input ends (tag 0) or an end-group tag ends the message. It merges
         * into this instance rather than replacing it: repeated fields append to the arrays
         * already present, and scalars overwrite the old value and set their bit. Each tag is the
         * field number times 8 plus the wire type, so 10 is field 1 length-delimited and 32 is
         * field 4 varint.
         */
        public ChimeraModuleSet mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        // getRepeatedFieldArrayLength counts the consecutive entries that carry
                        // tag 10, starting with the one just read. It then rewinds the input, so
                        // the loop below reads those same entries again.
                        int length = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        // Existing elements are kept. With 2 present and 3 incoming, the new array
                        // has 5 slots, slots 0 and 1 are copied, and slots 2 to 4 are read.
                        int i = this.moduleSets == null ? 0 : this.moduleSets.length;
                        ChimeraModulesProto.ChimeraModuleSetInfo[] array = new ChimeraModulesProto.ChimeraModuleSetInfo[i + length];
                        if (i != 0)
                        {
                            System.arraycopy(this.moduleSets, 0, array, 0, i);
                        }
                        // Each element except the last is followed by readTag(), which consumes
                        // the next tag 10. The count above guarantees that this tag is present.
                        while (i < array.length - 1)
                        {
                            array[i] = new ChimeraModulesProto.ChimeraModuleSetInfo();
                            input.readMessage(array[i]);
                            input.readTag();
                            i++;
                        }
                        // The last element is read without consuming a tag, because the tag that
                        // follows belongs to the outer loop's readTag().
                        array[i] = new ChimeraModulesProto.ChimeraModuleSetInfo();
                        input.readMessage(array[i]);
                        this.moduleSets = array;
                        break;
                    // Field 2, the zapp APK list, uses the same count, copy and append steps as
                    // field 1.
                    case 18:
                        int length2 = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int i2 = this.zappApks == null ? 0 : this.zappApks.length;
                        ZappModuleApkEntry[] array2 = new ZappModuleApkEntry[i2 + length2];
                        if (i2 != 0)
                        {
                            System.arraycopy(this.zappApks, 0, array2, 0, i2);
                        }
                        while (i2 < array2.length - 1)
                        {
                            array2[i2] = new ZappModuleApkEntry();
                            input.readMessage(array2[i2]);
                            input.readTag();
                            i2++;
                        }
                        array2[i2] = new ZappModuleApkEntry();
                        input.readMessage(array2[i2]);
                        this.zappApks = array2;
                        break;
                    // Field 3, the HTTP APK list, appended in the same way.
                    case 26:
                        int length3 = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int i3 = this.httpApks == null ? 0 : this.httpApks.length;
                        HttpModuleApkEntry[] array3 = new HttpModuleApkEntry[i3 + length3];
                        if (i3 != 0)
                        {
                            System.arraycopy(this.httpApks, 0, array3, 0, i3);
                        }
                        while (i3 < array3.length - 1)
                        {
                            array3[i3] = new HttpModuleApkEntry();
                            input.readMessage(array3[i3]);
                            input.readTag();
                            i3++;
                        }
                        array3[i3] = new HttpModuleApkEntry();
                        input.readMessage(array3[i3]);
                        this.httpApks = array3;
                        break;
                    // Field 4 is a varint bool. A repeated occurrence overwrites the earlier
                    // value, and setting bit 0x1 makes later writes include it.
                    case 32:
                        this.noOp_ = input.readBool();
                        this.bitField0_ |= 0x1;
                        break;
                    // Field 5, the feature list, appended in the same way.
                    case 42:
                        int length4 = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                        int i4 = this.features == null ? 0 : this.features.length;
                        Features.Feature[] array4 = new Features.Feature[i4 + length4];
                        if (i4 != 0)
                        {
                            System.arraycopy(this.features, 0, array4, 0, i4);
                        }
                        while (i4 < array4.length - 1)
                        {
                            array4[i4] = new Features.Feature();
                            input.readMessage(array4[i4]);
                            input.readTag();
                            i4++;
                        }
                        array4[i4] = new Features.Feature();
                        input.readMessage(array4[i4]);
                        this.features = array4;
                        break;
                    // parseUnknownField skips unknown tags, and also known field numbers that
                    // arrive with an unexpected wire type. Nothing in this class keeps them, so a
                    // later writeTo() leaves them out. It returns false on an end-group tag, which
                    // ends this message.
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
            }
        }

        /**
         * Parses a whole byte array into a fresh instance. MessageNano.mergeFrom reports malformed
         * or truncated data as InvalidProtocolBufferNanoException.
         */
        public static ChimeraModuleSet parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            return MessageNano.mergeFrom(new ChimeraModuleSet(), data);
        }

        /**
         * Reads from the input's current position until its end or its current limit. For a nested
         * message, readMessage sets that limit around the length-prefixed bytes.
         */
        public static ChimeraModuleSet parseFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            return new ChimeraModuleSet().mergeFrom(input);
        }
    }

    /**
     * Describes one module APK entry by a name, an int version prefix and a URL root string, plus
     * a list of feature descriptors. The three scalars use presence bits 0x1, 0x2 and 0x4, in
     * field order 1 to 3.
     */
    public static final class HttpModuleApkEntry extends MessageNano
    {
        /**
         * Shared zero-length array from emptyArray(), published through volatile as in
         * ChimeraModuleSet.
         */
        private static volatile HttpModuleApkEntry[] _emptyArray;
        /**
         * Field 3, a string guarded by bit 0x4.
         */
        private String downloadUrlRoot_;
        /**
         * Field 2, an int32 guarded by bit 0x2.
         */
        private int apkVersionPrefix_;
        /**
         * Presence mask: 0x1 is the name, 0x2 the prefix and 0x4 the URL root. A value of 7 means
         * all three are set.
         */
        private int bitField0_;
        /**
         * Field 1, a string guarded by bit 0x1.
         */
        private String moduleApkName_;
        /**
         * Repeated field 4. Only non-null elements are written.
         */
        public Features.FeatureDescriptor[] featureDescriptors;

        /**
         * Returns the one shared zero-length array, created lazily under the library lock with a
         * second check.
         */
        public static HttpModuleApkEntry[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new HttpModuleApkEntry[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Returns the empty string that clear() stores when the name is unset, which an explicit
         * empty name also yields. hasModuleApkName() separates the two cases.
         */
        public String getModuleApkName()
        {
            return moduleApkName_;
        }

        /**
         * Throws NullPointerException before touching any state, so a rejected call leaves both
         * the value and bit 0x1 as they were.
         */
        public HttpModuleApkEntry setModuleApkName(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            moduleApkName_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasModuleApkName() {
            return (bitField0_ & 0x1) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFE clears only bit 0. From 7, with all three set, it leaves 6, so the
         * prefix and URL root are still written.
         */
        public HttpModuleApkEntry clearModuleApkName() {
            moduleApkName_ = "";
            bitField0_ = (bitField0_ & 0xFFFFFFFE);
            return this;
        }

        public int getApkVersionPrefix()
        {
            return apkVersionPrefix_;
        }

        /**
         * Accepts any int. A negative value is still written as an int32 varint, which the wire
         * format sign-extends to 10 bytes.
         */
        public HttpModuleApkEntry setApkVersionPrefix(int newValue)
        {
            apkVersionPrefix_ = newValue;
            bitField0_ |= 0x2;
            return this;
        }

        public boolean hasApkVersionPrefix() {
            return (bitField0_ & 0x2) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFD clears only bit 1. From 7 it leaves 5, so the name and URL root stay
         * present.
         */
        public HttpModuleApkEntry clearApkVersionPrefix() {
            apkVersionPrefix_ = 0;
            bitField0_ = (bitField0_ & 0xFFFFFFFD);
            return this;
        }

        public String getDownloadUrlRoot()
        {
            return downloadUrlRoot_;
        }

        /**
         * Null is rejected as in setModuleApkName(). A non-null value sets bit 0x4, so field 3 is
         * written.
         */
        public HttpModuleApkEntry setDownloadUrlRoot(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            downloadUrlRoot_ = newValue;
            bitField0_ |= 0x4;
            return this;
        }

        public boolean hasDownloadUrlRoot() {
            return (bitField0_ & 0x4) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFB clears only bit 2. From 7 it leaves 3.
         */
        public HttpModuleApkEntry clearDownloadUrlRoot() {
            downloadUrlRoot_ = "";
            bitField0_ = (bitField0_ & 0xFFFFFFFB);
            return this;
        }

        public HttpModuleApkEntry()
        {
            clear();
        }

        /**
         * Resets all four fields and the presence mask. Strings return to the empty string rather
         * than null, so getters never return null after a clear.
         */
        public HttpModuleApkEntry clear()
        {
            bitField0_ = 0;
            moduleApkName_ = "";
            apkVersionPrefix_ = 0;
            downloadUrlRoot_ = "";
            featureDescriptors = Features.FeatureDescriptor.emptyArray();
            cachedSize = -1;
            return this;
        }

        /**
         * Writes each scalar only if its bit is set, in field order 1 to 3, then each non-null
         * descriptor under field 4.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (((bitField0_ & 0x1) != 0x0))
            {
                output.writeString(1, moduleApkName_);
            }
            if (((bitField0_ & 0x2) != 0x0))
            {
                output.writeInt32(2, apkVersionPrefix_);
            }
            if (((bitField0_ & 0x4) != 0x0))
            {
                output.writeString(3, downloadUrlRoot_);
            }
            if (this.featureDescriptors != null && this.featureDescriptors.length > 0)
            {
                for (int i = 0; i < this.featureDescriptors.length; i++)
                {
                    Features.FeatureDescriptor element = this.featureDescriptors[i];
                    if (element != null)
                    {
                        output.writeMessage(4, element);
                    }
                }
            }
            super.writeTo(output);
        }

        /**
         * Mirrors writeTo() term by term. A name of "abc" costs 1 tag + 1 length + 3 bytes = 5, a
         * prefix of 300 costs 1 + 2 = 3, and a negative prefix costs 1 + 10 = 11.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.moduleApkName_);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(2, this.apkVersionPrefix_);
            }
            if ((bitField0_ & 0x4) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(3, this.downloadUrlRoot_);
            }
            if (this.featureDescriptors != null && this.featureDescriptors.length > 0)
            {
                for (int i = 0; i < this.featureDescriptors.length; i++)
                {
                    Features.FeatureDescriptor element = this.featureDescriptors[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                    }
                }
            }
            return size;
        }

        /**
         * Maps tag 10 to the name, 16 to the varint prefix, 26 to the URL root and 34 to
         * descriptors. Repeated scalar tags overwrite earlier values, while descriptors append to
         * the existing array.
         */
        public HttpModuleApkEntry mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        // readString decodes UTF-8 bytes. A second tag 10 replaces the earlier
                        // name rather than adding to it.
                        this.moduleApkName_ = input.readString();
                        this.bitField0_ |= 0x1;
                        break;
                    case 16:
                        this.apkVersionPrefix_ = input.readInt32();
                        this.bitField0_ |= 0x2;
                        break;
                    case 26:
                        this.downloadUrlRoot_ = input.readString();
                        this.bitField0_ |= 0x4;
                        break;
                    case 34:
                        // Counts the consecutive tag-34 descriptors, then extends the array,
                        // reading a tag between elements but not after the last.
                        int length = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                        int i = this.featureDescriptors == null ? 0 : this.featureDescriptors.length;
                        Features.FeatureDescriptor[] array = new Features.FeatureDescriptor[i + length];
                        if (i != 0)
                        {
                            System.arraycopy(this.featureDescriptors, 0, array, 0, i);
                        }
                        while (i < array.length - 1)
                        {
                            array[i] = new Features.FeatureDescriptor();
                            input.readMessage(array[i]);
                            input.readTag();
                            i++;
                        }
                        array[i] = new Features.FeatureDescriptor();
                        input.readMessage(array[i]);
                        this.featureDescriptors = array;
                        break;
                    default:
                        // An end-group tag stops the parse here. Other unknown fields are skipped
                        // and dropped.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
            }
        }

        /**
         * Parses a complete byte array, or throws InvalidProtocolBufferNanoException on bad data.
         */
        public static HttpModuleApkEntry parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            return MessageNano.mergeFrom(new HttpModuleApkEntry(), data);
        }

        public static HttpModuleApkEntry parseFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            return new HttpModuleApkEntry().mergeFrom(input);
        }
    }

    /**
     * Holds an ordered list of HistoryItems as repeated field 1. The order read from the input is
     * kept as written.
     */
    public static final class ModuleSetHistory extends MessageNano
    {
        /**
         * Shared empty array for ModuleSetHistory itself; HistoryItem keeps its own.
         */
        private static volatile ModuleSetHistory[] _emptyArray;
        /**
         * Repeated field 1. The wire format keeps element order.
         */
        public HistoryItem[] historyItems;

        /**
         * Wraps one optional ChimeraModuleSet in field 1. Presence is shown by moduleSet being
         * non-null rather than by a bit mask.
         */
        public static final class HistoryItem extends MessageNano
        {
            private static volatile HistoryItem[] _emptyArray;
            /**
             * Null means absent: writeTo() then writes nothing for field 1.
             */
            public ChimeraModuleSet moduleSet;

            /**
             * Lazily creates the shared zero-length HistoryItem array under
             * InternalNano.LAZY_INIT_LOCK, checking null again inside the lock.
             */
            public static HistoryItem[] emptyArray()
            {
                if (_emptyArray == null)
                {
                    synchronized(InternalNano.LAZY_INIT_LOCK)
                    {
                        if (_emptyArray == null)
                        {
                            _emptyArray = new HistoryItem[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public HistoryItem()
            {
                clear();
            }

            /**
             * Drops the reference instead of clearing the nested message. An object a caller still
             * holds keeps its contents.
             */
            public HistoryItem clear()
            {
                moduleSet = null;
                cachedSize = -1;
                return this;
            }

            /**
             * Writes field 1 only when moduleSet is non-null. writeMessage prefixes the nested
             * bytes with their size.
             */
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
            {
                if (this.moduleSet != null)
                {
                    output.writeMessage(1, moduleSet);
                }
                super.writeTo(output);
            }

            /**
             * Counts field 1 only when present, matching writeTo(). A nested set of 40 bytes costs
             * 1 + 1 + 40 = 42.
             */
            protected int computeSerializedSize()
            {
                int size = super.computeSerializedSize();
                if (this.moduleSet != null)
                {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, moduleSet);
                }
                return size;
            }

            /**
             * Reads tag 10, field 1 length-delimited, into moduleSet. An end tag or end-group tag
             * stops the loop, and other tags are skipped.
             */
            public HistoryItem mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
            {
                while (true)
                {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10:
                            // An existing moduleSet is reused, so a second field-1 entry merges
                            // into it: both entries' lists are concatenated and the later noOp
                            // value wins.
                            if (this.moduleSet == null)
                            {
                                this.moduleSet = new ChimeraModuleSet();
                            }
                            input.readMessage(moduleSet);
                            break;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                    }
                }
            }

            /**
             * Parses a complete byte array into a new HistoryItem, or throws
             * InvalidProtocolBufferNanoException.
             */
            public static HistoryItem parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
            {
                return MessageNano.mergeFrom(new HistoryItem(), data);
            }

            public static HistoryItem parseFrom(CodedInputByteBufferNano input) throws java.io.IOException
            {
                return new HistoryItem().mergeFrom(input);
            }
        }

        /**
         * Returns the shared zero-length ModuleSetHistory array, used by ModuleSetRecords.clear().
         */
        public static ModuleSetHistory[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ModuleSetHistory[0];
                    }
                }
            }
            return _emptyArray;
        }

        public ModuleSetHistory()
        {
            clear();
        }

        /**
         * Resets the list to the shared empty HistoryItem array and marks the cached size stale.
         */
        public ModuleSetHistory clear()
        {
            historyItems = HistoryItem.emptyArray();
            cachedSize = -1;
            return this;
        }

        /**
         * Writes each non-null item under field 1 in array order, then calls the base class
         * writer.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.historyItems != null && this.historyItems.length > 0)
            {
                for (int i = 0; i < this.historyItems.length; i++)
                {
                    HistoryItem element = this.historyItems[i];
                    if (element != null)
                    {
                        output.writeMessage(1, element);
                    }
                }
            }
            super.writeTo(output);
        }

        /**
         * Sums computeMessageSize for each non-null item, skipping the same null slots that
         * writeTo() skips.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.historyItems != null && this.historyItems.length > 0)
            {
                for (int i = 0; i < this.historyItems.length; i++)
                {
                    HistoryItem element = this.historyItems[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }

        /**
         * Appends each run of consecutive tag-10 items to historyItems, using the count returned
         * by getRepeatedFieldArrayLength.
         */
        public ModuleSetHistory mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        int length10 = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        int i10 = this.historyItems == null ? 0 : this.historyItems.length;
                        HistoryItem[] array10 = new HistoryItem[i10 + length10];
                        if (i10 != 0)
                        {
                            System.arraycopy(this.historyItems, 0, array10, 0, i10);
                        }
                        while (i10 < array10.length - 1)
                        {
                            array10[i10] = new HistoryItem();
                            input.readMessage(array10[i10]);
                            // Consumes the tag before the next item. The last item, read below,
                            // leaves its following tag for the outer loop.
                            input.readTag();
                            i10++;
                        }
                        array10[i10] = new HistoryItem();
                        input.readMessage(array10[i10]);
                        this.historyItems = array10;
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
            }
        }

        /**
         * Parses a complete byte array into a new ModuleSetHistory, or throws
         * InvalidProtocolBufferNanoException.
         */
        public static ModuleSetHistory parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            return MessageNano.mergeFrom(new ModuleSetHistory(), data);
        }

        public static ModuleSetHistory parseFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            return new ModuleSetHistory().mergeFrom(input);
        }
    }

    /**
     * Holds a list of ModuleSetJournalEntry rows as repeated field 1.
     */
    public static final class ModuleSetJournal extends MessageNano
    {
        private static volatile ModuleSetJournal[] _emptyArray;
        /**
         * Repeated field 1. Null slots are skipped on write, so they do not survive a round trip.
         */
        public ModuleSetJournalEntry[] entries;

        public static ModuleSetJournal[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ModuleSetJournal[0];
                    }
                }
            }
            return _emptyArray;
        }

        public ModuleSetJournal()
        {
            clear();
        }

        /**
         * Resets entries to the shared empty array and invalidates the cached size.
         */
        public ModuleSetJournal clear()
        {
            entries = ModuleSetJournalEntry.emptyArray();
            cachedSize = -1;
            return this;
        }

        /**
         * Writes each non-null entry in array order under tag 10.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.entries != null && this.entries.length > 0)
            {
                for (int i = 0; i < this.entries.length; i++)
                {
                    ModuleSetJournalEntry element = this.entries[i];
                    if (element != null)
                    {
                        output.writeMessage(1, element);
                    }
                }
            }
            super.writeTo(output);
        }

        /**
         * Sums the size of each non-null entry, mirroring writeTo().
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.entries != null && this.entries.length > 0)
            {
                for (int i = 0; i < this.entries.length; i++)
                {
                    ModuleSetJournalEntry element = this.entries[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }

        /**
         * Appends runs of tag-10 entries to the existing array. Three entries on the wire with one
         * already present give four after the merge.
         */
        public ModuleSetJournal mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        int length10 = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        int i10 = this.entries == null ? 0 : this.entries.length;
                        ModuleSetJournalEntry[] array10 = new ModuleSetJournalEntry[i10 + length10];
                        if (i10 != 0)
                        {
                            System.arraycopy(this.entries, 0, array10, 0, i10);
                        }
                        while (i10 < array10.length - 1)
                        {
                            array10[i10] = new ModuleSetJournalEntry();
                            input.readMessage(array10[i10]);
                            input.readTag();
                            i10++;
                        }
                        array10[i10] = new ModuleSetJournalEntry();
                        input.readMessage(array10[i10]);
                        this.entries = array10;
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
            }
        }

        /**
         * Parses a complete byte array into a new journal, or throws
         * InvalidProtocolBufferNanoException.
         */
        public static ModuleSetJournal parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            return MessageNano.mergeFrom(new ModuleSetJournal(), data);
        }

        public static ModuleSetJournal parseFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            return new ModuleSetJournal().mergeFrom(input);
        }
    }

    /**
     * Records a module set id (field 1), an int variant (field 2) and a 64-bit status (field 3).
     * Apart from STATUS_UNKNOWN, each status constant is a distinct power of two, so each occupies
     * its own bit of status_.
     */
    public static final class ModuleSetJournalEntry extends MessageNano
    {
        /**
         * Zero is also the value that clear() and clearStatus() store.
         */
        public static final int STATUS_UNKNOWN = 0;
        public static final int STATUS_ACCEPTED = 1;
        public static final int STATUS_OFFERED = 2;
        public static final int STATUS_MERGE_ERROR = 4;
        public static final int STATUS_OVERRIDDEN = 8;
        public static final int STATUS_BLACKLISTED = 16;
        public static final int STATUS_DOWNLOAD_FAILED = 32;
        public static final int STATUS_ATTEMPTED = 64;
        public static final int STATUS_UNAVAILABLE = 128;
        private static volatile ModuleSetJournalEntry[] _emptyArray;
        /**
         * Written as an unsigned 64-bit varint under field 3 while bit 0x4 is set.
         */
        private long status_;
        /**
         * Presence mask: 0x1 is the id, 0x2 the variant and 0x4 the status.
         */
        private int bitField0_;
        private String moduleSetId_;
        private int moduleSetVariant_;

        public static ModuleSetJournalEntry[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ModuleSetJournalEntry[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String getModuleSetId()
        {
            return moduleSetId_;
        }

        /**
         * Throws NullPointerException on null, leaving the id and bit 0x1 unchanged.
         */
        public ModuleSetJournalEntry setModuleSetId(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            moduleSetId_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasModuleSetId() {
            return (bitField0_ & 0x1) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFE clears bit 0 only. With 5 set (id and status), 4 remains.
         */
        public ModuleSetJournalEntry clearModuleSetId() {
            moduleSetId_ = "";
            bitField0_ = (bitField0_ & 0xFFFFFFFE);
            return this;
        }

        public int getModuleSetVariant()
        {
            return moduleSetVariant_;
        }

        /**
         * Any int is stored. Negative variants cost 10 bytes on the wire as sign-extended int32
         * varints.
         */
        public ModuleSetJournalEntry setModuleSetVariant(int newValue)
        {
            moduleSetVariant_ = newValue;
            bitField0_ |= 0x2;
            return this;
        }

        public boolean hasModuleSetVariant() {
            return (bitField0_ & 0x2) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFD clears bit 1 only. From 7, 5 remains.
         */
        public ModuleSetJournalEntry clearModuleSetVariant() {
            moduleSetVariant_ = 0;
            bitField0_ = (bitField0_ & 0xFFFFFFFD);
            return this;
        }

        public long getStatus()
        {
            return status_;
        }

        /**
         * Stores the value as given. Encoded as uint64, STATUS_ATTEMPTED (64) fits in one byte
         * while STATUS_UNAVAILABLE (128) needs two, and a negative long takes ten.
         */
        public ModuleSetJournalEntry setStatus(long newValue)
        {
            status_ = newValue;
            bitField0_ |= 0x4;
            return this;
        }

        public boolean hasStatus() {
            return (bitField0_ & 0x4) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFB clears bit 2 only, so status is no longer written.
         */
        public ModuleSetJournalEntry clearStatus() {
            status_ = 0;
            bitField0_ = (bitField0_ & 0xFFFFFFFB);
            return this;
        }

        public ModuleSetJournalEntry()
        {
            clear();
        }

        /**
         * Resets every field and the mask. An entry that is cleared and then written produces no
         * field bytes of its own.
         */
        public ModuleSetJournalEntry clear()
        {
            bitField0_ = 0;
            moduleSetId_ = "";
            moduleSetVariant_ = 0;
            status_ = 0;
            cachedSize = -1;
            return this;
        }

        /**
         * Writes only the fields whose bits are set, in field order 1 to 3.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if ((bitField0_ & 0x1) != 0)
            {
                output.writeString(1, moduleSetId_);
            }
            if ((bitField0_ & 0x2) != 0)
            {
                output.writeInt32(2, moduleSetVariant_);
            }
            if ((bitField0_ & 0x4) != 0)
            {
                output.writeUInt64(3, status_);
            }
            super.writeTo(output);
        }

        /**
         * Sizes mirror writeTo(). For status 128 the term is 1 tag byte + 2 varint bytes = 3, and
         * for status 64 it is 2.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, moduleSetId_);
            }
            if ((bitField0_ & 0x2) != 0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(2, moduleSetVariant_);
            }
            if ((bitField0_ & 0x4) != 0)
            {
                size += CodedOutputByteBufferNano.computeUInt64Size(3, status_);
            }
            return size;
        }

        /**
         * Tag 10 is the id string, 16 the varint variant and 24 the varint status. Each overwrites
         * any earlier value and sets its bit.
         */
        public ModuleSetJournalEntry mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        moduleSetId_ = input.readString();
                        bitField0_ |= 0x1;
                        break;
                    case 16:
                        moduleSetVariant_ = input.readInt32();
                        bitField0_ |= 0x2;
                        break;
                    case 24:
                        // readUInt64 returns the raw 64 bits in a long, so wire values above
                        // Long.MAX_VALUE come back negative.
                        status_ = input.readUInt64();
                        bitField0_ |= 0x4;
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
            }
        }

        /**
         * Parses a complete byte array into a new entry, or throws
         * InvalidProtocolBufferNanoException.
         */
        public static ModuleSetJournalEntry parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            return MessageNano.mergeFrom(new ModuleSetJournalEntry(), data);
        }

        public static ModuleSetJournalEntry parseFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            return new ModuleSetJournalEntry().mergeFrom(input);
        }
    }

    /**
     * Holds one module set's infos, features, container and non-container zapp APK lists, staged
     * URI strings, an int flags value and an optional container descriptor, in fields 2 to 8.
     */
    public static final class ModuleSetRecord extends MessageNano
    {
        /**
         * The flag constants are plain ints 0, 1 and 2. This class only stores and serializes
         * moduleSetFlags_ and never checks it against them.
         */
        public static final int MODULE_SET_FLAG_DEFAULT = 0;
        public static final int MODULE_SET_FLAG_ACTIVE = 1;
        public static final int MODULE_SET_FLAG_DO_NOT_USE = 2;
        private static volatile ModuleSetRecord[] _emptyArray;
        /**
         * Repeated field 6.
         */
        public ZappModuleApkEntry[] containerZappApks;
        /**
         * Repeated field 7, separate from field 6 even though both hold ZappModuleApkEntry.
         */
        public ZappModuleApkEntry[] nonContainerZappApks;
        /**
         * Repeated field 4.
         */
        public ChimeraModulesProto.ChimeraModuleSetInfo[] moduleSetInfos;
        /**
         * Repeated field 5.
         */
        public Features.Feature[] features;
        /**
         * Field 3, an int32 guarded by bit 0x1.
         */
        private int moduleSetFlags_;
        private int bitField0_;
        /**
         * Field 8. Null means absent, and a non-null value is written even when it has no fields
         * set.
         */
        public Configuration.ApkDescriptor containerDesc;
        /**
         * Repeated string field 2. Each string carries its own tag on the wire.
         */
        public String[] stagedApkUriStrings;

        public static ModuleSetRecord[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ModuleSetRecord[0];
                    }
                }
            }
            return _emptyArray;
        }

        public int getModuleSetFlags()
        {
            return moduleSetFlags_;
        }

        /**
         * Sets bit 0x1 so field 3 is written, even for 0.
         */
        public ModuleSetRecord setModuleSetFlags(int newValue)
        {
            moduleSetFlags_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasModuleSetFlags() {
            return (bitField0_ & 0x1) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFE clears bit 0, and the value returns to 0.
         */
        public ModuleSetRecord clearModuleSetFlags() {
            moduleSetFlags_ = 0;
            bitField0_ = (bitField0_ & 0xFFFFFFFE);
            return this;
        }

        public ModuleSetRecord()
        {
            clear();
        }

        /**
         * Returns the record to its fresh state. The string list gets
         * WireFormatNano.EMPTY_STRING_ARRAY, and containerDesc is dropped rather than cleared.
         */
        public ModuleSetRecord clear()
        {
            bitField0_ = 0;
            moduleSetInfos = ChimeraModulesProto.ChimeraModuleSetInfo.emptyArray();
            features = Features.Feature.emptyArray();
            containerZappApks = ZappModuleApkEntry.emptyArray();
            nonContainerZappApks = ZappModuleApkEntry.emptyArray();
            stagedApkUriStrings = WireFormatNano.EMPTY_STRING_ARRAY;
            moduleSetFlags_ = 0;
            containerDesc = null;
            cachedSize = -1;
            return this;
        }

        /**
         * Writes fields in ascending order, 2 to 8: strings, flags if present, then the four
         * message lists, then containerDesc.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.stagedApkUriStrings != null && this.stagedApkUriStrings.length > 0)
            {
                for (int i = 0; i < this.stagedApkUriStrings.length; i++)
                {
                    String element = this.stagedApkUriStrings[i];
                    if (element != null)
                    {
                        // Each string goes under its own tag 2, and null slots are dropped. {"a",
                        // null, "b"} therefore reads back as {"a", "b"}.
                        output.writeString(2, element);
                    }
                }
            }
            // Field 3 is written only when bit 0x1 is set, whatever the value.
            if (((bitField0_ & 0x1) != 0x0))
            {
                output.writeInt32(3, moduleSetFlags_);
            }
            if (this.moduleSetInfos != null && this.moduleSetInfos.length > 0)
            {
                for (int i = 0; i < this.moduleSetInfos.length; i++)
                {
                    ChimeraModulesProto.ChimeraModuleSetInfo element = this.moduleSetInfos[i];
                    if (element != null)
                    {
                        output.writeMessage(4, element);
                    }
                }
            }
            if (this.features != null && this.features.length > 0)
            {
                for (int i = 0; i < this.features.length; i++)
                {
                    Features.Feature element = this.features[i];
                    if (element != null)
                    {
                        output.writeMessage(5, element);
                    }
                }
            }
            if (this.containerZappApks != null && this.containerZappApks.length > 0)
            {
                for (int i = 0; i < this.containerZappApks.length; i++)
                {
                    ZappModuleApkEntry element = this.containerZappApks[i];
                    if (element != null)
                    {
                        output.writeMessage(6, element);
                    }
                }
            }
            // Null and empty arrays are both skipped, as for the other lists.
            if (nonContainerZappApks != null && this.nonContainerZappApks.length > 0)
            {
                for (int i = 0; i < this.nonContainerZappApks.length; i++)
                {
                    ZappModuleApkEntry element = this.nonContainerZappApks[i];
                    if (element != null)
                    {
                        output.writeMessage(7, element);
                    }
                }
            }
            // containerDesc is written as a nested message whenever it is non-null.
            if (this.containerDesc != null)
            {
                output.writeMessage(8, containerDesc);
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            // Strings are sized without their tags, and the tags are added afterwards. Field 2
            // length-delimited encodes as tag 18, a single byte, hence 1 per counted string.
            // {"ab", null, "xyz"} gives (1+2)+(1+3) = 7 plus 2 tag bytes = 9.
            if (this.stagedApkUriStrings != null && this.stagedApkUriStrings.length > 0)
            {
                int dataCount = 0;
                int dataSize = 0;
                for (int i = 0; i < this.stagedApkUriStrings.length; i++)
                {
                    String element = this.stagedApkUriStrings[i];
                    if (element != null)
                    {
                        dataCount++;
                        dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);
                    }
                }
                size += dataSize;
                size += 1 * dataCount;
            }
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(3, moduleSetFlags_);
            }
            if (this.moduleSetInfos != null && this.moduleSetInfos.length > 0)
            {
                for (int i = 0; i < this.moduleSetInfos.length; i++)
                {
                    ChimeraModulesProto.ChimeraModuleSetInfo element = this.moduleSetInfos[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                    }
                }
            }
            if (this.features != null && this.features.length > 0)
            {
                for (int i = 0; i < this.features.length; i++)
                {
                    Features.Feature element = this.features[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(5, element);
                    }
                }
            }
            if (this.containerZappApks != null && this.containerZappApks.length > 0)
            {
                for (int i = 0; i < this.containerZappApks.length; i++)
                {
                    ZappModuleApkEntry element = this.containerZappApks[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(6, element);
                    }
                }
            }
            if (this.nonContainerZappApks != null && this.nonContainerZappApks.length > 0)
            {
                for (int i = 0; i < this.nonContainerZappApks.length; i++)
                {
                    ZappModuleApkEntry element = this.nonContainerZappApks[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(7, element);
                    }
                }
            }
            if (this.containerDesc != null)
            {
                size += CodedOutputByteBufferNano.computeMessageSize(8, containerDesc);
            }
            return size;
        }

        /**
         * Merges fields 2 to 8 into this record. Lists append, flags overwrite, and containerDesc
         * merges into any existing descriptor.
         */
        public ModuleSetRecord mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 18:
                        // Counts consecutive tag-18 strings, then rewinds so that the strings
                        // below can be read in one pass.
                        int length = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int i = this.stagedApkUriStrings == null ? 0 : this.stagedApkUriStrings.length;
                        String[] array = new String[i + length];
                        if (i != 0)
                        {
                            System.arraycopy(this.stagedApkUriStrings, 0, array, 0, i);
                        }
                        // Strings are read directly, without a holder object. Each is followed by
                        // readTag() to consume the next tag 18, except the last.
                        while (i < array.length - 1)
                        {
                            array[i] = input.readString();
                            input.readTag();
                            i++;
                        }
                        array[i] = input.readString();
                        this.stagedApkUriStrings = array;
                        break;
                    case 24:
                        // Tag 24 is field 3 as a varint. A later occurrence replaces the earlier
                        // flags value.
                        moduleSetFlags_ = input.readInt32();
                        bitField0_ |= 0x1;
                        break;
                    // Tag 34 is field 4. Infos are appended after any already present.
                    case 34:
                        int length2 = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                        int i2 = this.moduleSetInfos == null ? 0 : this.moduleSetInfos.length;
                        ChimeraModulesProto.ChimeraModuleSetInfo[] array2 = new ChimeraModulesProto.ChimeraModuleSetInfo[i2 + length2];
                        if (i2 != 0)
                        {
                            System.arraycopy(this.moduleSetInfos, 0, array2, 0, i2);
                        }
                        while (i2 < array2.length - 1)
                        {
                            array2[i2] = new ChimeraModulesProto.ChimeraModuleSetInfo();
                            input.readMessage(array2[i2]);
                            input.readTag();
                            i2++;
                        }
                        array2[i2] = new ChimeraModulesProto.ChimeraModuleSetInfo();
                        input.readMessage(array2[i2]);
                        this.moduleSetInfos = array2;
                        break;
                    // Tag 42 is field 5. Features are appended after any already present.
                    case 42:
                        int length3 = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                        int i3 = this.features == null ? 0 : this.features.length;
                        Features.Feature[] array3 = new Features.Feature[i3 + length3];
                        if (i3 != 0)
                        {
                            System.arraycopy(this.features, 0, array3, 0, i3);
                        }
                        while (i3 < array3.length - 1)
                        {
                            array3[i3] = new Features.Feature();
                            input.readMessage(array3[i3]);
                            input.readTag();
                            i3++;
                        }
                        array3[i3] = new Features.Feature();
                        input.readMessage(array3[i3]);
                        this.features = array3;
                        break;
                    // Tag 50 is field 6, the container zapp APK list.
                    case 50:
                        int length4 = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                        int i4 = this.containerZappApks == null ? 0 : this.containerZappApks.length;
                        ZappModuleApkEntry[] array4 = new ZappModuleApkEntry[i4 + length4];
                        if (i4 != 0)
                        {
                            System.arraycopy(this.containerZappApks, 0, array4, 0, i4);
                        }
                        while (i4 < array4.length - 1)
                        {
                            array4[i4] = new ZappModuleApkEntry();
                            input.readMessage(array4[i4]);
                            input.readTag();
                            i4++;
                        }
                        array4[i4] = new ZappModuleApkEntry();
                        input.readMessage(array4[i4]);
                        this.containerZappApks = array4;
                        break;
                    // Tag 58 is field 7, the non-container list, filled separately from field 6.
                    case 58:
                        int length5 = WireFormatNano.getRepeatedFieldArrayLength(input, 58);
                        int i5 = this.nonContainerZappApks == null ? 0 : this.nonContainerZappApks.length;
                        ZappModuleApkEntry[] array5 = new ZappModuleApkEntry[i5 + length5];
                        if (i5 != 0)
                        {
                            System.arraycopy(this.nonContainerZappApks, 0, array5, 0, i5);
                        }
                        while (i5 < array5.length - 1)
                        {
                            array5[i5] = new ZappModuleApkEntry();
                            input.readMessage(array5[i5]);
                            input.readTag();
                            i5++;
                        }
                        array5[i5] = new ZappModuleApkEntry();
                        input.readMessage(array5[i5]);
                        this.nonContainerZappApks = array5;
                        break;
                    // Tag 66 is field 8. An existing descriptor is reused, so repeated occurrences
                    // merge rather than replace.
                    case 66:
                        if (this.containerDesc == null)
                        {
                            this.containerDesc = new Configuration.ApkDescriptor();
                        }
                        input.readMessage(containerDesc);
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
            }
        }

        /**
         * Parses a complete byte array into a new record, or throws
         * InvalidProtocolBufferNanoException.
         */
        public static ModuleSetRecord parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            return MessageNano.mergeFrom(new ModuleSetRecord(), data);
        }

        public static ModuleSetRecord parseFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            return new ModuleSetRecord().mergeFrom(input);
        }
    }

    /**
     * Top-level container: an int version (field 1), records (field 2), histories (field 3) and a
     * bool (field 4). The two scalars use bits 0x1 and 0x2.
     */
    public static final class ModuleSetRecords extends MessageNano
    {
        /**
         * Repeated field 2. clear() sets it to the shared empty array.
         */
        public ModuleSetRecord[] moduleSetRecords;
        /**
         * Repeated field 3. Each element is a whole ModuleSetHistory list.
         */
        public ModuleSetHistory[] moduleSetHistory;
        private static volatile ModuleSetRecords[] _emptyArray;
        /**
         * Field 1, an int32 guarded by bit 0x1.
         */
        private int version_;
        /**
         * Field 4, a bool guarded by bit 0x2.
         */
        private boolean enableIndependentModuleSets_;
        /**
         * Presence mask. A value of 3 means both version and the bool are present.
         */
        private int bitField0_;

        public static ModuleSetRecords[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ModuleSetRecords[0];
                    }
                }
            }
            return _emptyArray;
        }

        public int getVersion()
        {
            return version_;
        }

        /**
         * Sets bit 0x1, so field 1 is written even for version 0.
         */
        public ModuleSetRecords setVersion(int newValue)
        {
            version_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasVersion() {
            return (bitField0_ & 0x1) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFE clears bit 0 only. From 3, 2 remains.
         */
        public ModuleSetRecords clearVersion() {
            version_ = 0;
            bitField0_ = (bitField0_ & 0xFFFFFFFE);
            return this;
        }

        /**
         * Returns false when unset or explicitly false. hasEnableIndependentModuleSets() tells
         * them apart.
         */
        public boolean getEnableIndependentModuleSets()
        {
            return enableIndependentModuleSets_;
        }

        /**
         * Sets bit 0x2 so that field 4 is written, including a value of false.
         */
        public ModuleSetRecords setEnableIndependentModuleSets(boolean newValue)
        {
            enableIndependentModuleSets_ = newValue;
            bitField0_ |= 0x2;
            return this;
        }

        public boolean hasEnableIndependentModuleSets() {
            return (bitField0_ & 0x2) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFD clears bit 1 only. From 3, 1 remains.
         */
        public ModuleSetRecords clearEnableIndependentModuleSets() {
            enableIndependentModuleSets_ = false;
            bitField0_ = (bitField0_ & 0xFFFFFFFD);
            return this;
        }

        public ModuleSetRecords()
        {
            clear();
        }

        /**
         * Resets the scalars and the mask and installs the shared empty arrays for both lists.
         */
        public ModuleSetRecords clear()
        {
            bitField0_ = 0;
            version_ = 0;
            moduleSetRecords = ModuleSetRecord.emptyArray();
            moduleSetHistory = ModuleSetHistory.emptyArray();
            enableIndependentModuleSets_ = false;
            cachedSize = -1;
            return this;
        }

        /**
         * Writes in ascending order: version if present, non-null records, non-null histories,
         * then the bool if present.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (((bitField0_ & 0x1) != 0x0))
            {
                output.writeInt32(1, version_);
            }
            if (this.moduleSetRecords != null && this.moduleSetRecords.length > 0)
            {
                for (int i = 0; i < this.moduleSetRecords.length; i++)
                {
                    ModuleSetRecord element = this.moduleSetRecords[i];
                    if (element != null)
                    {
                        output.writeMessage(2, element);
                    }
                }
            }
            if (this.moduleSetHistory != null && this.moduleSetHistory.length > 0)
            {
                for (int i = 0; i < this.moduleSetHistory.length; i++)
                {
                    ModuleSetHistory element = this.moduleSetHistory[i];
                    if (element != null)
                    {
                        output.writeMessage(3, element);
                    }
                }
            }
            if (((bitField0_ & 0x2) != 0x0))
            {
                output.writeBool(4, enableIndependentModuleSets_);
            }
            super.writeTo(output);
        }

        /**
         * Mirrors writeTo(). Version 1 costs 2 bytes, a set bool costs 2, and each record adds
         * tag, length prefix and body.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(1, this.version_);
            }
            if (this.moduleSetRecords != null && this.moduleSetRecords.length > 0)
            {
                for (int i = 0; i < this.moduleSetRecords.length; i++)
                {
                    ModuleSetRecord element = this.moduleSetRecords[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                    }
                }
            }
            if (this.moduleSetHistory != null && this.moduleSetHistory.length > 0)
            {
                for (int i = 0; i < this.moduleSetHistory.length; i++)
                {
                    ModuleSetHistory element = this.moduleSetHistory[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                    }
                }
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeBoolSize(4, enableIndependentModuleSets_);
            }
            return size;
        }

        /**
         * Tag 8 is version, 18 records, 26 histories and 32 the bool. Both lists append to
         * existing arrays.
         */
        public ModuleSetRecords mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        version_ = input.readInt32();
                        bitField0_ |= 0x1;
                        break;
                    case 18:
                        // Counts consecutive tag-18 records, then extends moduleSetRecords by that
                        // many slots.
                        int length2 = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int i2 = this.moduleSetRecords == null ? 0 : this.moduleSetRecords.length;
                        ModuleSetRecord[] array2 = new ModuleSetRecord[i2 + length2];
                        if (i2 != 0)
                        {
                            System.arraycopy(this.moduleSetRecords, 0, array2, 0, i2);
                        }
                        while (i2 < array2.length - 1)
                        {
                            array2[i2] = new ModuleSetRecord();
                            input.readMessage(array2[i2]);
                            input.readTag();
                            i2++;
                        }
                        array2[i2] = new ModuleSetRecord();
                        input.readMessage(array2[i2]);
                        this.moduleSetRecords = array2;
                        break;
                    case 26:
                        // Same pattern for tag-26 histories. Each history message holds its own
                        // nested item list.
                        int length3 = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int i3 = this.moduleSetHistory == null ? 0 : this.moduleSetHistory.length;
                        ModuleSetHistory[] array3 = new ModuleSetHistory[i3 + length3];
                        if (i3 != 0)
                        {
                            System.arraycopy(this.moduleSetHistory, 0, array3, 0, i3);
                        }
                        while (i3 < array3.length - 1)
                        {
                            array3[i3] = new ModuleSetHistory();
                            input.readMessage(array3[i3]);
                            input.readTag();
                            i3++;
                        }
                        array3[i3] = new ModuleSetHistory();
                        input.readMessage(array3[i3]);
                        this.moduleSetHistory = array3;
                        break;
                    case 32:
                        enableIndependentModuleSets_ = input.readBool();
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

        /**
         * Parses a complete byte array into a new ModuleSetRecords, or throws
         * InvalidProtocolBufferNanoException.
         */
        public static ModuleSetRecords parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            return MessageNano.mergeFrom(new ModuleSetRecords(), data);
        }

        public static ModuleSetRecords parseFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            return new ModuleSetRecords().mergeFrom(input);
        }
    }

    /**
     * Describes one zapp module APK by a name (field 1), an int64 version prefix (field 2),
     * descriptors (field 3) and a version string (field 4). The version string uses bit 0x4 even
     * though it is field 4.
     */
    public static final class ZappModuleApkEntry extends MessageNano
    {
        /**
         * Repeated field 3. On the wire it sits between the prefix and the version string.
         */
        public Features.FeatureDescriptor[] featureDescriptors;
        private static volatile ZappModuleApkEntry[] _emptyArray;
        private String zappVersion_;
        /**
         * Field 2, written as int64 while bit 0x2 is set.
         */
        private long zappVersionPrefix_;
        private String moduleApkName_;
        /**
         * Presence mask: 0x1 is the name, 0x2 the prefix and 0x4 the version string.
         */
        private int bitField0_;

        public static ZappModuleApkEntry[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ZappModuleApkEntry[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String getModuleApkName()
        {
            return moduleApkName_;
        }

        /**
         * Throws NullPointerException on null before changing state, so bit 0x1 stays as it was.
         */
        public ZappModuleApkEntry setModuleApkName(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            moduleApkName_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasModuleApkName() {
            return (bitField0_ & 0x1) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFE clears bit 0 only, and the name returns to the empty string.
         */
        public ZappModuleApkEntry clearModuleApkName() {
            moduleApkName_ = "";
            bitField0_ = (bitField0_ & 0xFFFFFFFE);
            return this;
        }

        public long getZappVersionPrefix()
        {
            return zappVersionPrefix_;
        }

        /**
         * Any long is stored. As an int64 varint, 300 costs 2 bytes, while a negative value costs
         * 10.
         */
        public ZappModuleApkEntry setZappVersionPrefix(long newValue)
        {
            zappVersionPrefix_ = newValue;
            bitField0_ |= 0x2;
            return this;
        }

        public boolean hasZappVersionPrefix() {
            return (bitField0_ & 0x2) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFD clears bit 1 only, so field 2 is no longer written.
         */
        public ZappModuleApkEntry clearZappVersionPrefix() {
            zappVersionPrefix_ = 0;
            bitField0_ = (bitField0_ & 0xFFFFFFFD);
            return this;
        }

        public String getZappVersion()
        {
            return zappVersion_;
        }

        /**
         * Rejects null as the name setter does, then sets bit 0x4 for field 4.
         */
        public ZappModuleApkEntry setZappVersion(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            zappVersion_ = newValue;
            bitField0_ |= 0x4;
            return this;
        }

        public boolean hasZappVersion() {
            return (bitField0_ & 0x4) != 0x0;
        }

        /**
         * The mask 0xFFFFFFFB clears bit 2 only. From 7, 3 remains.
         */
        public ZappModuleApkEntry clearZappVersion() {
            zappVersion_ = "";
            bitField0_ = (bitField0_ & 0xFFFFFFFB);
            return this;
        }

        public ZappModuleApkEntry()
        {
            clear();
        }

        /**
         * Resets the name, prefix, descriptors and version string, clears every presence bit and
         * invalidates the cached size.
         */
        public ZappModuleApkEntry clear()
        {
            bitField0_ = 0;
            moduleApkName_ = "";
            zappVersionPrefix_ = 0;
            featureDescriptors = Features.FeatureDescriptor.emptyArray();
            zappVersion_ = "";
            cachedSize = -1;
            return this;
        }

        /**
         * Follows field order, so the repeated descriptors are written between the prefix and the
         * version string.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (((bitField0_ & 0x1) != 0x0))
            {
                output.writeString(1, moduleApkName_);
            }
            if (((bitField0_ & 0x2) != 0x0))
            {
                output.writeInt64(2, zappVersionPrefix_);
            }
            if (this.featureDescriptors != null && this.featureDescriptors.length > 0)
            {
                for (int i = 0; i < this.featureDescriptors.length; i++)
                {
                    Features.FeatureDescriptor element = this.featureDescriptors[i];
                    if (element != null)
                    {
                        output.writeMessage(3, element);
                    }
                }
            }
            if (((bitField0_ & 0x4) != 0x0))
            {
                output.writeString(4, zappVersion_);
            }
            super.writeTo(output);
        }

        /**
         * Mirrors writeTo(). A prefix of 300 adds 1 + 2 = 3 bytes, and a version string "1.0" adds
         * 1 + 1 + 3 = 5.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.moduleApkName_);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt64Size(2, this.zappVersionPrefix_);
            }
            if (this.featureDescriptors != null && this.featureDescriptors.length > 0)
            {
                for (int i = 0; i < this.featureDescriptors.length; i++)
                {
                    Features.FeatureDescriptor element = this.featureDescriptors[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                    }
                }
            }
            if ((bitField0_ & 0x4) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(4, this.zappVersion_);
            }
            return size;
        }

        /**
         * Tag 10 is the name, 16 the int64 prefix, 26 descriptors and 34 the version string.
         * Scalars overwrite, and descriptors append.
         */
        public ZappModuleApkEntry mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        moduleApkName_ = input.readString();
                        bitField0_ |= 0x1;
                        break;
                    case 16:
                        zappVersionPrefix_ = input.readInt64();
                        bitField0_ |= 0x2;
                        break;
                    case 26:
                        int length = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int i = this.featureDescriptors == null ? 0 : this.featureDescriptors.length;
                        Features.FeatureDescriptor[] array = new Features.FeatureDescriptor[i + length];
                        if (i != 0)
                        {
                            System.arraycopy(this.featureDescriptors, 0, array, 0, i);
                        }
                        // Reads all counted descriptors except the last, consuming each following
                        // tag 26. The last is read below, leaving the next tag for the outer loop.
                        while (i < array.length - 1)
                        {
                            array[i] = new Features.FeatureDescriptor();
                            input.readMessage(array[i]);
                            input.readTag();
                            i++;
                        }
                        array[i] = new Features.FeatureDescriptor();
                        input.readMessage(array[i]);
                        this.featureDescriptors = array;
                        break;
                    case 34:
                        this.zappVersion_ = input.readString();
                        this.bitField0_ |= 0x4;
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
            }
        }

        /**
         * Parses a complete byte array into a new entry, or throws
         * InvalidProtocolBufferNanoException.
         */
        public static ZappModuleApkEntry parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            return MessageNano.mergeFrom(new ZappModuleApkEntry(), data);
        }

        public static ZappModuleApkEntry parseFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            return new ZappModuleApkEntry().mergeFrom(input);
        }
    }

    /**
     * Wraps a list of ChimeraModuleSet messages as repeated field 1. Its layout is the same as a
     * ModuleSetHistory except that no HistoryItem sits between the list and each set.
     */
    public static final class ChimeraModuleSetList extends MessageNano
    {
        private static volatile ChimeraModuleSetList[] _emptyArray;
        public ChimeraModuleSet[] moduleSets;

        public static ChimeraModuleSetList[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ChimeraModuleSetList[0];
                    }
                }
            }
            return _emptyArray;
        }

        public ChimeraModuleSetList()
        {
            clear();
        }

        /**
         * Resets moduleSets to ChimeraModuleSet's shared empty array and invalidates the cached
         * size.
         */
        public ChimeraModuleSetList clear()
        {
            moduleSets = ChimeraModuleSet.emptyArray();
            cachedSize = -1;
            return this;
        }

        /**
         * Writes each non-null set in array order under tag 10, each prefixed with its own cached
         * size.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.moduleSets != null && this.moduleSets.length > 0)
            {
                for (int i = 0; i < this.moduleSets.length; i++)
                {
                    ChimeraModuleSet element = this.moduleSets[i];
                    if (element != null)
                    {
                        output.writeMessage(1, element);
                    }
                }
            }
            super.writeTo(output);
        }

        /**
         * Sums the size of each non-null set. Null slots add nothing, just as writeTo() writes
         * nothing for them.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.moduleSets != null && this.moduleSets.length > 0)
            {
                for (int i = 0; i < this.moduleSets.length; i++)
                {
                    ChimeraModuleSet element = this.moduleSets[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }

        /**
         * Appends runs of tag-10 sets to moduleSets, reading each nested set through readMessage,
         * which bounds it by its length prefix.
         */
        public ChimeraModuleSetList mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        int length10 = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        int i10 = this.moduleSets == null ? 0 : this.moduleSets.length;
                        ChimeraModuleSet[] array10 = new ChimeraModuleSet[i10 + length10];
                        if (i10 != 0)
                        {
                            System.arraycopy(this.moduleSets, 0, array10, 0, i10);
                        }
                        while (i10 < array10.length - 1)
                        {
                            array10[i10] = new ChimeraModuleSet();
                            input.readMessage(array10[i10]);
                            input.readTag();
                            i10++;
                        }
                        array10[i10] = new ChimeraModuleSet();
                        input.readMessage(array10[i10]);
                        this.moduleSets = array10;
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
            }
        }

        /**
         * Parses a complete byte array into a new list, or throws
         * InvalidProtocolBufferNanoException.
         */
        public static ChimeraModuleSetList parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            return MessageNano.mergeFrom(new ChimeraModuleSetList(), data);
        }

        public static ChimeraModuleSetList parseFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            return new ChimeraModuleSetList().mergeFrom(input);
        }
    }
}
