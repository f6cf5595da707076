/*
 * Describes a list of module manifests as protobuf-nano messages. Each ModuleManifest holds
 * identity strings, a version, and repeated entries: features, provided and required APIs,
 * container activity, provider, receiver and service proxies, bound services, metadata and intent
 * operations, most of which carry a module index. ManifestList.parseFrom turns bytes into objects.
 * Each mergeFrom then reads tags until the input ends, appends runs of a repeated field to the
 * existing array, and gives each nested element its own length-limited read. Singular fields track
 * presence in a per-instance bitField0_, except the container name strings, which count as present
 * when non-empty. writeTo prefixes nested messages with sizes cached by computeSerializedSize, so
 * the two must agree field by field.
 */
package com.google.android.chimera.manifest.nano;

import com.google.android.chimera.container.internal.nano.Features;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public interface Manifest
{
    /**
     * Repeated module manifests (1).
     */
    public static final class ManifestList extends MessageNano
    {
        /**
         * Lazily created shared empty array. It is returned by emptyArray() and never filled.
         */
        private static volatile ManifestList[] _emptyArray;
        /**
         * Public, so callers may replace it or set it to null. writeTo and computeSerializedSize
         * skip both a null array and null elements.
         */
        public ModuleManifest[] manifests;

        /**
         * Double-checked locking on the library lock, so concurrent first calls still share one
         * array. The volatile field publishes it safely.
         */
        public static ManifestList[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ManifestList[0];
                    }
                }
            }
            return _emptyArray;
        }

        public ManifestList()
        {
            clear();
        }

        /**
         * Points manifests at a shared empty array instead of null, so callers can read length
         * directly. mergeFrom always builds a new array, so the shared one is never written into.
         */
        public ManifestList clear()
        {
            manifests = ModuleManifest.emptyArray();
            cachedSize = -1;
            return this;
        }

        /**
         * Each non-null element becomes one length-delimited field 1. Null slots are skipped, so
         * an array with a gap encodes like the same array without it.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.manifests != null && this.manifests.length > 0)
            {
                for (int i = 0; i < this.manifests.length; i++)
                {
                    ModuleManifest element = this.manifests[i];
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
            // Starts from the base message size, which is 0 because unknown fields are never
            // stored.
            int size = super.computeSerializedSize();
            if (this.manifests != null && this.manifests.length > 0)
            {
                for (int i = 0; i < this.manifests.length; i++)
                {
                    ModuleManifest element = this.manifests[i];
                    if (element != null)
                    {
                        // computeMessageSize counts the tag, the length prefix and the element's
                        // own size. The element's size is cached in it, and writeMessage reuses it
                        // as the length prefix in writeTo.
                        size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }

        /**
         * Only field 1 is recognized. Consecutive field-1 entries are read in one pass and
         * appended to whatever manifests already holds.
         */
        public ManifestList mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        // Counts how many consecutive tag-10 fields start at the current one,
                        // including it, without moving the read position. The result is at least
                        // 1, so the slot filled after the loop always exists.
                        int length1 = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        int i1 = this.manifests == null ? 0 : this.manifests.length;
                        // Appends rather than replaces. Example: 2 existing manifests and a run of
                        // 3 give an array of 5, where slots 0 and 1 are copied and slots 2, 3 and
                        // 4 are parsed.
                        ModuleManifest[] array1 = new ModuleManifest[i1 + length1];
                        if (i1 != 0)
                        {
                            System.arraycopy(this.manifests, 0, array1, 0, i1);
                        }
                        // Every element but the last is followed by readTag(), which consumes the
                        // next tag of the run, already known to be 10. The last element is read
                        // without it, so the outer readTag() sees the first tag after the run.
                        while (i1 < array1.length - 1)
                        {
                            array1[i1] = new ModuleManifest();
                            // readMessage reads the length prefix and limits the nested mergeFrom
                            // to that many bytes, so the element cannot read into its neighbours.
                            input.readMessage(array1[i1]);
                            input.readTag();
                            i1++;
                        }
                        array1[i1] = new ModuleManifest();
                        input.readMessage(array1[i1]);
                        // The field is replaced only after the whole run has been read. If a read
                        // throws, manifests keeps its old array.
                        this.manifests = array1;
                        break;
                    default:
                        // Unknown fields are skipped without being kept, so they are lost on
                        // re-serialization.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        /**
         * Entry point for raw bytes. It parses a new ManifestList from the whole array, and
         * malformed input surfaces as InvalidProtocolBufferNanoException.
         */
        public static ManifestList parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            return MessageNano.mergeFrom(new ManifestList(), data);
        }
    }

    /**
     * Module identity, provided and required APIs, and its components.
     */
    public static final class ModuleManifest extends MessageNano
    {
        /**
         * Shared empty array, also used by ManifestList.clear() as its default.
         */
        private static volatile ModuleManifest[] _emptyArray;
        /**
         * Repeated fields are public arrays numbered 5 to 15 in declaration order. clear() sets
         * each to an empty array, and writeTo tolerates nulls at both the array and the element
         * level.
         */
        public String[] moduleAliases;
        public Features.FeatureDescriptor[] features;
        public ProvidedApi[] providedApis;
        public String[] requiredApis;
        public Activity[] activityProxies;
        public Provider[] providerProxies;
        public Receiver[] receiverProxies;
        public Service[] serviceProxies;
        public BoundService[] boundServices;
        public Metadata[] metadata;
        public IntentOperationV2[] intentOperationsV2;
        /**
         * Singular fields 1 to 4 with presence bits in bitField0_: 0x1 moduleId, 0x2
         * moduleApiName, 0x4 packagePrefix, 0x8 moduleVersion.
         */
        private String moduleId_;
        private String moduleApiName_;
        private String packagePrefix_;
        private int moduleVersion_;
        private int bitField0_;

        /**
         * Lazy, lock-guarded creation, as in ManifestList. The result is safe to share because it
         * has no slots.
         */
        public static ModuleManifest[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ModuleManifest[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String getModuleId()
        {
            return moduleId_;
        }

        /**
         * Null is rejected before the field or its bit changes. An empty id is accepted, marked
         * present and written.
         */
        public ModuleManifest setModuleId(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            moduleId_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasModuleId() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public String getModuleApiName()
        {
            return moduleApiName_;
        }

        /**
         * Same null rule as setModuleId. The presence bit is 0x2.
         */
        public ModuleManifest setModuleApiName(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            moduleApiName_ = newValue;
            bitField0_ |= 0x2;
            return this;
        }

        public boolean hasModuleApiName() {
            return (bitField0_ & 0x2) != 0x0;
        }

        public String getPackagePrefix()
        {
            return packagePrefix_;
        }

        /**
         * Same null rule. The presence bit is 0x4, which writeTo checks before writing field 3.
         */
        public ModuleManifest setPackagePrefix(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            packagePrefix_ = newValue;
            bitField0_ |= 0x4;
            return this;
        }

        public boolean hasPackagePrefix() {
            return (bitField0_ & 0x4) != 0x0;
        }

        public int getModuleVersion()
        {
            return moduleVersion_;
        }

        /**
         * Any int is accepted. Zero is still written once set, and a negative value costs ten
         * bytes because int32 varints are sign-extended.
         */
        public ModuleManifest setModuleVersion(int newValue)
        {
            moduleVersion_ = newValue;
            bitField0_ |= 0x8;
            return this;
        }

        public boolean hasModuleVersion() {
            return (bitField0_ & 0x8) != 0x0;
        }

        public ModuleManifest()
        {
            clear();
        }

        /**
         * Resets the four singular fields and all their bits, and points every repeated field at a
         * shared empty array, so a cleared manifest writes nothing.
         */
        public ModuleManifest clear()
        {
            bitField0_ = 0;
            moduleId_ = "";
            moduleApiName_ = "";
            packagePrefix_ = "";
            moduleVersion_ = 0;
            // String arrays use the library's shared empty array. Message arrays use each type's
            // own emptyArray().
            moduleAliases = WireFormatNano.EMPTY_STRING_ARRAY;
            features = Features.FeatureDescriptor.emptyArray();
            providedApis = ProvidedApi.emptyArray();
            requiredApis = WireFormatNano.EMPTY_STRING_ARRAY;
            activityProxies = Activity.emptyArray();
            providerProxies = Provider.emptyArray();
            receiverProxies = Receiver.emptyArray();
            serviceProxies = Service.emptyArray();
            boundServices = BoundService.emptyArray();
            metadata = Metadata.emptyArray();
            intentOperationsV2 = IntentOperationV2.emptyArray();
            // Forces the size to be recomputed, since every field just changed.
            cachedSize = -1;
            return this;
        }

        /**
         * Writes fields 1 to 15 in number order: the four singular fields when their bits are set,
         * then each repeated field element by element, with a separate tag before every element.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeString(1, moduleId_);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                output.writeString(2, moduleApiName_);
            }
            if ((bitField0_ & 0x4) != 0x0)
            {
                output.writeString(3, packagePrefix_);
            }
            if ((bitField0_ & 0x8) != 0x0)
            {
                output.writeInt32(4, moduleVersion_);
            }
            // A null alias is skipped instead of causing a failure, so the encoded list has one
            // entry fewer than the array.
            if (this.moduleAliases != null && this.moduleAliases.length > 0)
            {
                for (int i = 0; i < this.moduleAliases.length; i++)
                {
                    String element = this.moduleAliases[i];
                    if (element != null)
                    {
                        output.writeString(5, element);
                    }
                }
            }
            // Each FeatureDescriptor is written as a nested, length-prefixed field 6. Its length
            // comes from the size cached by computeSerializedSize.
            if (this.features != null && this.features.length > 0)
            {
                for (int i = 0; i < this.features.length; i++)
                {
                    Features.FeatureDescriptor element = this.features[i];
                    if (element != null)
                    {
                        output.writeMessage(6, element);
                    }
                }
            }
            if (this.providedApis != null && this.providedApis.length > 0)
            {
                for (int i = 0; i < this.providedApis.length; i++)
                {
                    ProvidedApi element = this.providedApis[i];
                    if (element != null)
                    {
                        output.writeMessage(7, element);
                    }
                }
            }
            // Required API names are written like aliases, one field 8 per non-null string.
            if (this.requiredApis != null && this.requiredApis.length > 0)
            {
                for (int i = 0; i < this.requiredApis.length; i++)
                {
                    String element = this.requiredApis[i];
                    if (element != null)
                    {
                        output.writeString(8, element);
                    }
                }
            }
            // Fields 9 to 15 repeat this loop for each message type. Array order is wire order,
            // and mergeFrom appends in the order read, so a round trip keeps the order.
            if (this.activityProxies != null && this.activityProxies.length > 0)
            {
                for (int i = 0; i < this.activityProxies.length; i++)
                {
                    Activity element = this.activityProxies[i];
                    if (element != null)
                    {
                        output.writeMessage(9, element);
                    }
                }
            }
            if (this.providerProxies != null && this.providerProxies.length > 0)
            {
                for (int i = 0; i < this.providerProxies.length; i++)
                {
                    Provider element = this.providerProxies[i];
                    if (element != null)
                    {
                        output.writeMessage(10, element);
                    }
                }
            }
            if (this.receiverProxies != null && this.receiverProxies.length > 0)
            {
                for (int i = 0; i < this.receiverProxies.length; i++)
                {
                    Receiver element = this.receiverProxies[i];
                    if (element != null)
                    {
                        output.writeMessage(11, element);
                    }
                }
            }
            if (this.serviceProxies != null && this.serviceProxies.length > 0)
            {
                for (int i = 0; i < this.serviceProxies.length; i++)
                {
                    Service element = this.serviceProxies[i];
                    if (element != null)
                    {
                        output.writeMessage(12, element);
                    }
                }
            }
            if (this.boundServices != null && this.boundServices.length > 0)
            {
                for (int i = 0; i < this.boundServices.length; i++)
                {
                    BoundService element = this.boundServices[i];
                    if (element != null)
                    {
                        output.writeMessage(13, element);
                    }
                }
            }
            if (this.metadata != null && this.metadata.length > 0)
            {
                for (int i = 0; i < this.metadata.length; i++)
                {
                    Metadata element = this.metadata[i];
                    if (element != null)
                    {
                        output.writeMessage(14, element);
                    }
                }
            }
            if (this.intentOperationsV2 != null && this.intentOperationsV2.length > 0)
            {
                for (int i = 0; i < this.intentOperationsV2.length; i++)
                {
                    IntentOperationV2 element = this.intentOperationsV2[i];
                    if (element != null)
                    {
                        output.writeMessage(15, element);
                    }
                }
            }
            // The base writeTo adds nothing, because parsing skips unknown fields instead of
            // storing them.
            super.writeTo(output);
        }

        /**
         * Must add exactly what writeTo emits. Any field or null check added to one method has to
         * be added to the other, or length prefixes written by an enclosing ManifestList will be
         * wrong.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, moduleId_);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(2, moduleApiName_);
            }
            if ((bitField0_ & 0x4) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(3, packagePrefix_);
            }
            if ((bitField0_ & 0x8) != 0x0)
            {
                // A negative moduleVersion counts as ten bytes here, matching writeInt32.
                size += CodedOutputByteBufferNano.computeInt32Size(4, moduleVersion_);
            }
            // For repeated strings, the sizes are summed without tags, and then one byte per
            // present element is added for the tag. The tag of field 5 is 42, which fits in one
            // varint byte. Example: aliases "ab" and "c" give 3 + 2 = 5 data bytes plus 2 tag
            // bytes, 7 in all.
            if (this.moduleAliases != null && this.moduleAliases.length > 0)
            {
                int dataCount = 0;
                int dataSize = 0;
                for (int i = 0; i < this.moduleAliases.length; i++)
                {
                    String element = this.moduleAliases[i];
                    if (element != null)
                    {
                        dataCount++;
                        dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);
                    }
                }
                size += dataSize;
                // The factor 1 is the tag width. It holds because field numbers up to 15 encode
                // their tag in one byte.
                size += 1 * dataCount;
            }
            if (this.features != null && this.features.length > 0)
            {
                for (int i = 0; i < this.features.length; i++)
                {
                    Features.FeatureDescriptor element = this.features[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(6, element);
                    }
                }
            }
            if (this.providedApis != null && this.providedApis.length > 0)
            {
                for (int i = 0; i < this.providedApis.length; i++)
                {
                    ProvidedApi element = this.providedApis[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(7, element);
                    }
                }
            }
            // Same counting for requiredApis. Tag 66 is also a single byte, and null elements add
            // neither data nor a tag byte.
            if (this.requiredApis != null && this.requiredApis.length > 0)
            {
                int dataCount = 0;
                int dataSize = 0;
                for (int i = 0; i < this.requiredApis.length; i++)
                {
                    String element = this.requiredApis[i];
                    if (element != null)
                    {
                        dataCount++;
                        dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);
                    }
                }
                size += dataSize;
                size += 1 * dataCount;
            }
            // For message fields, computeMessageSize already includes the tag and length prefix,
            // so no separate tag count is kept.
            if (this.activityProxies != null && this.activityProxies.length > 0)
            {
                for (int i = 0; i < this.activityProxies.length; i++)
                {
                    Activity element = this.activityProxies[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(9, element);
                    }
                }
            }
            if (this.providerProxies != null && this.providerProxies.length > 0)
            {
                for (int i = 0; i < this.providerProxies.length; i++)
                {
                    Provider element = this.providerProxies[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(10, element);
                    }
                }
            }
            if (this.receiverProxies != null && this.receiverProxies.length > 0)
            {
                for (int i = 0; i < this.receiverProxies.length; i++)
                {
                    Receiver element = this.receiverProxies[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(11, element);
                    }
                }
            }
            if (this.serviceProxies != null && this.serviceProxies.length > 0)
            {
                for (int i = 0; i < this.serviceProxies.length; i++)
                {
                    Service element = this.serviceProxies[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(12, element);
                    }
                }
            }
            if (this.boundServices != null && this.boundServices.length > 0)
            {
                for (int i = 0; i < this.boundServices.length; i++)
                {
                    BoundService element = this.boundServices[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(13, element);
                    }
                }
            }
            if (this.metadata != null && this.metadata.length > 0)
            {
                for (int i = 0; i < this.metadata.length; i++)
                {
                    Metadata element = this.metadata[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(14, element);
                    }
                }
            }
            if (this.intentOperationsV2 != null && this.intentOperationsV2.length > 0)
            {
                for (int i = 0; i < this.intentOperationsV2.length; i++)
                {
                    IntentOperationV2 element = this.intentOperationsV2[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(15, element);
                    }
                }
            }
            return size;
        }

        /**
         * Scalar fields take the last value read. Each repeated field's case appends a whole run
         * of equal tags in one pass. A run broken by other fields simply enters the same case
         * again and appends again.
         */
        public ModuleManifest mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Tags 10, 18 and 26 are string fields 1 to 3, and 32 is varint field 4. The
                    // repeated cases below use tags 42 to 122 in steps of 8, which are fields 5 to
                    // 15 with the length-delimited wire type.
                    case 10:
                        moduleId_ = input.readString();
                        bitField0_ |= 0x1;
                        break;
                    case 18:
                        moduleApiName_ = input.readString();
                        bitField0_ |= 0x2;
                        break;
                    case 26:
                        packagePrefix_ = input.readString();
                        bitField0_ |= 0x4;
                        break;
                    case 32:
                        moduleVersion_ = input.readInt32();
                        bitField0_ |= 0x8;
                        break;
                    case 42:
                        // Strings are stored directly, with no wrapper object. Existing aliases
                        // are copied first, so earlier occurrences are kept ahead of these.
                        int length5 = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                        int i5 = this.moduleAliases == null ? 0 : this.moduleAliases.length;
                        String[] array5 = new String[i5 + length5];
                        if (i5 != 0)
                        {
                            System.arraycopy(this.moduleAliases, 0, array5, 0, i5);
                        }
                        // As in the message cases, readTag() between strings consumes the repeated
                        // tag 42. The last string leaves the next tag for the outer loop.
                        while (i5 < array5.length - 1)
                        {
                            array5[i5] = input.readString();
                            input.readTag();
                            i5++;
                        }
                        array5[i5] = input.readString();
                        this.moduleAliases = array5;
                        break;
                    case 50:
                        // Each FeatureDescriptor is parsed into a freshly constructed, cleared
                        // instance, so no element starts with leftover fields.
                        int length6 = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                        int i6 = this.features == null ? 0 : this.features.length;
                        Features.FeatureDescriptor[] array6 = new Features.FeatureDescriptor[i6 + length6];
                        if (i6 != 0)
                        {
                            System.arraycopy(this.features, 0, array6, 0, i6);
                        }
                        while (i6 < array6.length - 1)
                        {
                            array6[i6] = new Features.FeatureDescriptor();
                            input.readMessage(array6[i6]);
                            input.readTag();
                            i6++;
                        }
                        array6[i6] = new Features.FeatureDescriptor();
                        input.readMessage(array6[i6]);
                        this.features = array6;
                        break;
                    case 58:
                        // Provided APIs are appended in wire order. Each one's nested filterRules
                        // are read inside its own readMessage limit.
                        int length7 = WireFormatNano.getRepeatedFieldArrayLength(input, 58);
                        int i7 = this.providedApis == null ? 0 : this.providedApis.length;
                        ProvidedApi[] array7 = new ProvidedApi[i7 + length7];
                        if (i7 != 0)
                        {
                            System.arraycopy(this.providedApis, 0, array7, 0, i7);
                        }
                        while (i7 < array7.length - 1)
                        {
                            array7[i7] = new ProvidedApi();
                            input.readMessage(array7[i7]);
                            input.readTag();
                            i7++;
                        }
                        array7[i7] = new ProvidedApi();
                        input.readMessage(array7[i7]);
                        this.providedApis = array7;
                        break;
                    case 66:
                        // Required API strings are appended exactly like aliases, under tag 66.
                        int length8 = WireFormatNano.getRepeatedFieldArrayLength(input, 66);
                        int i8 = this.requiredApis == null ? 0 : this.requiredApis.length;
                        String[] array8 = new String[i8 + length8];
                        if (i8 != 0)
                        {
                            System.arraycopy(this.requiredApis, 0, array8, 0, i8);
                        }
                        while (i8 < array8.length - 1)
                        {
                            array8[i8] = input.readString();
                            input.readTag();
                            i8++;
                        }
                        array8[i8] = input.readString();
                        this.requiredApis = array8;
                        break;
                    case 74:
                        // Same append pattern for activity proxies. Each slot gets a new Activity,
                        // so no element is shared between manifests.
                        int length9 = WireFormatNano.getRepeatedFieldArrayLength(input, 74);
                        int i9 = this.activityProxies == null ? 0 : this.activityProxies.length;
                        Activity[] array9 = new Activity[i9 + length9];
                        if (i9 != 0)
                        {
                            System.arraycopy(this.activityProxies, 0, array9, 0, i9);
                        }
                        while (i9 < array9.length - 1)
                        {
                            array9[i9] = new Activity();
                            input.readMessage(array9[i9]);
                            input.readTag();
                            i9++;
                        }
                        array9[i9] = new Activity();
                        input.readMessage(array9[i9]);
                        this.activityProxies = array9;
                        break;
                    case 82:
                        // Provider proxies, tag 82. Existing entries keep their positions at the
                        // front.
                        int length10 = WireFormatNano.getRepeatedFieldArrayLength(input, 82);
                        int i10 = this.providerProxies == null ? 0 : this.providerProxies.length;
                        Provider[] array10 = new Provider[i10 + length10];
                        if (i10 != 0)
                        {
                            System.arraycopy(this.providerProxies, 0, array10, 0, i10);
                        }
                        while (i10 < array10.length - 1)
                        {
                            array10[i10] = new Provider();
                            input.readMessage(array10[i10]);
                            input.readTag();
                            i10++;
                        }
                        array10[i10] = new Provider();
                        input.readMessage(array10[i10]);
                        this.providerProxies = array10;
                        break;
                    case 90:
                        // Receiver proxies, tag 90, handled the same way.
                        int length11 = WireFormatNano.getRepeatedFieldArrayLength(input, 90);
                        int i11 = this.receiverProxies == null ? 0 : this.receiverProxies.length;
                        Receiver[] array11 = new Receiver[i11 + length11];
                        if (i11 != 0)
                        {
                            System.arraycopy(this.receiverProxies, 0, array11, 0, i11);
                        }
                        while (i11 < array11.length - 1)
                        {
                            array11[i11] = new Receiver();
                            input.readMessage(array11[i11]);
                            input.readTag();
                            i11++;
                        }
                        array11[i11] = new Receiver();
                        input.readMessage(array11[i11]);
                        this.receiverProxies = array11;
                        break;
                    case 98:
                        // Service proxies, tag 98. The array grows by the length of the run just
                        // counted.
                        int length12 = WireFormatNano.getRepeatedFieldArrayLength(input, 98);
                        int i12 = this.serviceProxies == null ? 0 : this.serviceProxies.length;
                        Service[] array12 = new Service[i12 + length12];
                        if (i12 != 0)
                        {
                            System.arraycopy(this.serviceProxies, 0, array12, 0, i12);
                        }
                        while (i12 < array12.length - 1)
                        {
                            array12[i12] = new Service();
                            input.readMessage(array12[i12]);
                            input.readTag();
                            i12++;
                        }
                        array12[i12] = new Service();
                        input.readMessage(array12[i12]);
                        this.serviceProxies = array12;
                        break;
                    case 106:
                        // Bound services, tag 106. Each element's own presence bits come from its
                        // own mergeFrom.
                        int length13 = WireFormatNano.getRepeatedFieldArrayLength(input, 106);
                        int i13 = this.boundServices == null ? 0 : this.boundServices.length;
                        BoundService[] array13 = new BoundService[i13 + length13];
                        if (i13 != 0)
                        {
                            System.arraycopy(this.boundServices, 0, array13, 0, i13);
                        }
                        while (i13 < array13.length - 1)
                        {
                            array13[i13] = new BoundService();
                            input.readMessage(array13[i13]);
                            input.readTag();
                            i13++;
                        }
                        array13[i13] = new BoundService();
                        input.readMessage(array13[i13]);
                        this.boundServices = array13;
                        break;
                    case 114:
                        // Metadata entries, tag 114. Each holds at most a module index.
                        int length14 = WireFormatNano.getRepeatedFieldArrayLength(input, 114);
                        int i14 = this.metadata == null ? 0 : this.metadata.length;
                        Metadata[] array14 = new Metadata[i14 + length14];
                        if (i14 != 0)
                        {
                            System.arraycopy(this.metadata, 0, array14, 0, i14);
                        }
                        while (i14 < array14.length - 1)
                        {
                            array14[i14] = new Metadata();
                            input.readMessage(array14[i14]);
                            input.readTag();
                            i14++;
                        }
                        array14[i14] = new Metadata();
                        input.readMessage(array14[i14]);
                        this.metadata = array14;
                        break;
                    case 122:
                        // Intent operations, tag 122. Each element's nested actions and operations
                        // are parsed recursively within its length limit.
                        int length15 = WireFormatNano.getRepeatedFieldArrayLength(input, 122);
                        int i15 = this.intentOperationsV2 == null ? 0 : this.intentOperationsV2.length;
                        IntentOperationV2[] array15 = new IntentOperationV2[i15 + length15];
                        if (i15 != 0)
                        {
                            System.arraycopy(this.intentOperationsV2, 0, array15, 0, i15);
                        }
                        while (i15 < array15.length - 1)
                        {
                            array15[i15] = new IntentOperationV2();
                            input.readMessage(array15[i15]);
                            input.readTag();
                            i15++;
                        }
                        array15[i15] = new IntentOperationV2();
                        input.readMessage(array15[i15]);
                        this.intentOperationsV2 = array15;
                        break;
                    default:
                        // Unrecognized tags are skipped. A false return ends the parse of this
                        // manifest.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Container activity name and owning module index.
     */
    public static final class Activity extends MessageNano
    {
        private static volatile Activity[] _emptyArray;
        /**
         * Has no presence bit. writeTo emits it only when it is non-null and non-empty, so null,
         * "" and a missing field all look the same after a round trip.
         */
        public String containerActivity;
        private int moduleIndex_;
        /**
         * Only moduleIndex uses a bit here: 0x1.
         */
        private int bitField0_;

        /**
         * Lazily created shared empty array, used by ModuleManifest.clear() for activityProxies.
         */
        public static Activity[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new Activity[0];
                    }
                }
            }
            return _emptyArray;
        }

        public int getModuleIndex()
        {
            return moduleIndex_;
        }

        /**
         * Setting 0 still marks the index present and writes it. An empty container name, by
         * contrast, is dropped.
         */
        public Activity setModuleIndex(int newValue)
        {
            moduleIndex_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasModuleIndex() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public Activity()
        {
            clear();
        }

        /**
         * Leaves containerActivity as "", which writeTo treats as absent.
         */
        public Activity clear()
        {
            bitField0_ = 0;
            containerActivity = "";
            moduleIndex_ = 0;
            cachedSize = -1;
            return this;
        }

        /**
         * The container name is gated by its value and the module index by its bit. Both are
         * written in field order.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.containerActivity != null && !this.containerActivity.isEmpty())
            {
                output.writeString(1, this.containerActivity);
            }
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeInt32(2, moduleIndex_);
            }
            super.writeTo(output);
        }

        /**
         * Example: containerActivity "ab" with moduleIndex 3 set gives (1 + 1 + 2) + (1 + 1) = 6
         * bytes.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.containerActivity != null && !this.containerActivity.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.containerActivity);
            }
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(2, moduleIndex_);
            }
            return size;
        }

        public Activity mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        // No bit is set here. An explicitly encoded empty string leaves the field
                        // looking absent.
                        this.containerActivity = input.readString();
                        break;
                    case 16:
                        // Tag 16 is field 2 as a varint. A repeated occurrence overwrites the
                        // earlier index.
                        moduleIndex_ = input.readInt32();
                        bitField0_ |= 0x1;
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

    /**
     * Container provider name and owning module index.
     */
    public static final class Provider extends MessageNano
    {
        private static volatile Provider[] _emptyArray;
        /**
         * Presence follows the value, as for Activity.containerActivity: it is written only when
         * non-null and non-empty.
         */
        public String containerProvider;
        private int moduleIndex_;
        private int bitField0_;

        public static Provider[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new Provider[0];
                    }
                }
            }
            return _emptyArray;
        }

        public int getModuleIndex()
        {
            return moduleIndex_;
        }

        /**
         * Bit 0x1 makes the index part of the output even when it is 0.
         */
        public Provider setModuleIndex(int newValue)
        {
            moduleIndex_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasModuleIndex() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public Provider()
        {
            clear();
        }

        /**
         * A cleared Provider serializes to zero bytes.
         */
        public Provider clear()
        {
            bitField0_ = 0;
            containerProvider = "";
            moduleIndex_ = 0;
            cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.containerProvider != null && !this.containerProvider.isEmpty())
            {
                output.writeString(1, this.containerProvider);
            }
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeInt32(2, moduleIndex_);
            }
            super.writeTo(output);
        }

        /**
         * Must match writeTo, which checks the same non-empty condition for field 1 and the same
         * bit for field 2.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.containerProvider != null && !this.containerProvider.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.containerProvider);
            }
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(2, moduleIndex_);
            }
            return size;
        }

        /**
         * Tag 10 is the provider name and tag 16 the index. Other tags are skipped.
         */
        public Provider mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        this.containerProvider = input.readString();
                        break;
                    case 16:
                        moduleIndex_ = input.readInt32();
                        bitField0_ |= 0x1;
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

    /**
     * Container receiver name and owning module index.
     */
    public static final class Receiver extends MessageNano
    {
        private static volatile Receiver[] _emptyArray;
        /**
         * No presence bit. The value counts as present only when non-empty.
         */
        public String containerReceiver;
        private int moduleIndex_;
        private int bitField0_;

        public static Receiver[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new Receiver[0];
                    }
                }
            }
            return _emptyArray;
        }

        public int getModuleIndex()
        {
            return moduleIndex_;
        }

        /**
         * Any int, including negative, is stored, and it is encoded as a ten-byte varint when
         * negative.
         */
        public Receiver setModuleIndex(int newValue)
        {
            moduleIndex_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasModuleIndex() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public Receiver()
        {
            clear();
        }

        public Receiver clear()
        {
            bitField0_ = 0;
            containerReceiver = "";
            moduleIndex_ = 0;
            cachedSize = -1;
            return this;
        }

        /**
         * Same gating as Provider: value-based for the name, bit-based for the index.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.containerReceiver != null && !this.containerReceiver.isEmpty())
            {
                output.writeString(1, this.containerReceiver);
            }
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeInt32(2, moduleIndex_);
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.containerReceiver != null && !this.containerReceiver.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.containerReceiver);
            }
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(2, moduleIndex_);
            }
            return size;
        }

        /**
         * Later occurrences of either field overwrite earlier ones.
         */
        public Receiver mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        this.containerReceiver = input.readString();
                        break;
                    case 16:
                        moduleIndex_ = input.readInt32();
                        bitField0_ |= 0x1;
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

    /**
     * Container service name and owning module index.
     */
    public static final class Service extends MessageNano
    {
        private static volatile Service[] _emptyArray;
        /**
         * Written only when non-null and non-empty, so "" and null never reach the wire.
         */
        public String containerService;
        private int moduleIndex_;
        private int bitField0_;

        public static Service[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new Service[0];
                    }
                }
            }
            return _emptyArray;
        }

        public int getModuleIndex()
        {
            return moduleIndex_;
        }

        public Service setModuleIndex(int newValue)
        {
            moduleIndex_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasModuleIndex() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public Service()
        {
            clear();
        }

        /**
         * Resets the name to "" and drops the index bit.
         */
        public Service clear()
        {
            bitField0_ = 0;
            containerService = "";
            moduleIndex_ = 0;
            cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.containerService != null && !this.containerService.isEmpty())
            {
                output.writeString(1, this.containerService);
            }
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeInt32(2, moduleIndex_);
            }
            super.writeTo(output);
        }

        /**
         * Example: an empty containerService with moduleIndex 0 set gives 0 + 2 = 2 bytes.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.containerService != null && !this.containerService.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.containerService);
            }
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(2, moduleIndex_);
            }
            return size;
        }

        /**
         * Tags 10 and 16 are the only recognized fields. Anything else is skipped.
         */
        public Service mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        this.containerService = input.readString();
                        break;
                    case 16:
                        moduleIndex_ = input.readInt32();
                        bitField0_ |= 0x1;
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

    /**
     * Bound service action and owning module index.
     */
    public static final class BoundService extends MessageNano
    {
        private static volatile BoundService[] _emptyArray;
        /**
         * Unlike the container name strings, action_ has a presence bit, so an empty action is
         * written once set. Bits: 0x1 action, 0x2 moduleIndex.
         */
        private String action_;
        private int moduleIndex_;
        private int bitField0_;

        public static BoundService[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new BoundService[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String getAction()
        {
            return action_;
        }

        /**
         * Null is rejected with no state change. "" is accepted and marked present.
         */
        public BoundService setAction(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            action_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasAction() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public int getModuleIndex()
        {
            return moduleIndex_;
        }

        public BoundService setModuleIndex(int newValue)
        {
            moduleIndex_ = newValue;
            bitField0_ |= 0x2;
            return this;
        }

        public boolean hasModuleIndex() {
            return (bitField0_ & 0x2) != 0x0;
        }

        public BoundService()
        {
            clear();
        }

        public BoundService clear()
        {
            bitField0_ = 0;
            action_ = "";
            moduleIndex_ = 0;
            cachedSize = -1;
            return this;
        }

        /**
         * Both fields are gated only by their bits, so explicitly set defaults are kept on the
         * wire.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeString(1, action_);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                output.writeInt32(2, moduleIndex_);
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            // Mirrors writeTo. Example: action "x" with index 1 gives (1 + 1 + 1) + (1 + 1) = 5
            // bytes.
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, action_);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(2, moduleIndex_);
            }
            return size;
        }

        /**
         * Reading a field also sets its bit, so hasAction() and hasModuleIndex() reflect what was
         * present in the input.
         */
        public BoundService mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        action_ = input.readString();
                        bitField0_ |= 0x1;
                        break;
                    case 16:
                        moduleIndex_ = input.readInt32();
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

    /**
     * Owning module index of a metadata entry.
     */
    public static final class Metadata extends MessageNano
    {
        private static volatile Metadata[] _emptyArray;
        /**
         * Field 1 varint, with presence bit 0x1. A Metadata without it encodes as zero bytes.
         */
        private int moduleIndex_;
        private int bitField0_;

        public static Metadata[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new Metadata[0];
                    }
                }
            }
            return _emptyArray;
        }

        public int getModuleIndex()
        {
            return moduleIndex_;
        }

        /**
         * Setting any value, including 0, makes the field present for writeTo.
         */
        public Metadata setModuleIndex(int newValue)
        {
            moduleIndex_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasModuleIndex() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public Metadata()
        {
            clear();
        }

        public Metadata clear()
        {
            bitField0_ = 0;
            moduleIndex_ = 0;
            cachedSize = -1;
            return this;
        }

        /**
         * Only the module index is written, as field 1.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeInt32(1, moduleIndex_);
            }
            super.writeTo(output);
        }

        /**
         * Example: moduleIndex 5 gives 1 + 1 = 2 bytes, while -1 gives 1 + 10 = 11 bytes.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(1, moduleIndex_);
            }
            return size;
        }

        /**
         * Tag 8 is field 1 as a varint. Every other tag is skipped.
         */
        public Metadata mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        moduleIndex_ = input.readInt32();
                        bitField0_ |= 0x1;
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

    /**
     * API name with its filter rules.
     */
    public static final class ProvidedApi extends MessageNano
    {
        private static volatile ProvidedApi[] _emptyArray;
        /**
         * Repeated strings for field 2. clear() makes them an empty array, and null elements are
         * skipped on write.
         */
        public String[] filterRules;
        /**
         * Field 1 with presence bit 0x1.
         */
        private String apiName_;
        private int bitField0_;

        public static ProvidedApi[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ProvidedApi[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String getApiName()
        {
            return apiName_;
        }

        /**
         * Null is rejected. "" is accepted and marked present.
         */
        public ProvidedApi setApiName(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            apiName_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasApiName() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public ProvidedApi()
        {
            clear();
        }

        /**
         * Resets the name, its bit and the rules, so a cleared ProvidedApi encodes as zero bytes.
         */
        public ProvidedApi clear()
        {
            bitField0_ = 0;
            apiName_ = "";
            filterRules = WireFormatNano.EMPTY_STRING_ARRAY;
            cachedSize = -1;
            return this;
        }

        /**
         * The name comes first, then one field-2 entry per non-null rule, in array order.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeString(1, apiName_);
            }
            if (this.filterRules != null && this.filterRules.length > 0)
            {
                for (int i = 0; i < this.filterRules.length; i++)
                {
                    String element = this.filterRules[i];
                    if (element != null)
                    {
                        output.writeString(2, element);
                    }
                }
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, apiName_);
            }
            // Rule tags are 18, a single byte each. Example: rules "a" and "bc" give (2 + 3) data
            // bytes + 2 tag bytes = 7.
            if (this.filterRules != null && this.filterRules.length > 0)
            {
                int dataCount = 0;
                int dataSize = 0;
                for (int i = 0; i < this.filterRules.length; i++)
                {
                    String element = this.filterRules[i];
                    if (element != null)
                    {
                        dataCount++;
                        dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);
                    }
                }
                size += dataSize;
                size += 1 * dataCount;
            }
            return size;
        }

        /**
         * The name takes the last value seen. Rules accumulate across every run of tag 18.
         */
        public ProvidedApi mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        apiName_ = input.readString();
                        bitField0_ |= 0x1;
                        break;
                    case 18:
                        // Counts the run of tag 18 ahead and appends that many strings after the
                        // existing rules.
                        int length2 = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int i2 = this.filterRules == null ? 0 : this.filterRules.length;
                        String[] array2 = new String[i2 + length2];
                        if (i2 != 0)
                        {
                            System.arraycopy(this.filterRules, 0, array2, 0, i2);
                        }
                        // The readTag() between rules consumes the repeated tag. The final rule
                        // leaves the next tag for the outer loop.
                        while (i2 < array2.length - 1)
                        {
                            array2[i2] = input.readString();
                            input.readTag();
                            i2++;
                        }
                        array2[i2] = input.readString();
                        this.filterRules = array2;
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

    /**
     * Container service with the actions it dispatches.
     */
    public static final class IntentOperationV2 extends MessageNano
    {
        private static volatile IntentOperationV2[] _emptyArray;
        /**
         * Field 2, repeated messages, each holding an action name and its operations.
         */
        public Action[] actions;
        /**
         * Field 1 with presence bit 0x1. It is a plain field with a bit, unlike
         * Service.containerService.
         */
        private String containerService_;
        private int bitField0_;

        /**
         * Action name with the module intent operations handling it.
         */
        public static final class Action extends MessageNano
        {
            private static volatile Action[] _emptyArray;
            /**
             * Field 2, repeated. Each entry is parsed in its own length-limited read.
             */
            public ModuleIntentOperation[] moduleIntentOperations;
            /**
             * Field 1 with presence bit 0x1.
             */
            private String actionName_;
            private int bitField0_;

            /**
             * Operation name, priority and owning module index.
             */
            public static final class ModuleIntentOperation extends MessageNano
            {
                private static volatile ModuleIntentOperation[] _emptyArray;
                private String moduleIntentOperationName_;
                private int priority_;
                private int moduleIndex_;
                /**
                 * Presence bits: 0x1 name, 0x2 priority, 0x4 moduleIndex.
                 */
                private int bitField0_;

                /**
                 * Shared empty array, which Action.clear() uses as the default for
                 * moduleIntentOperations.
                 */
                public static ModuleIntentOperation[] emptyArray()
                {
                    if (_emptyArray == null)
                    {
                        synchronized(InternalNano.LAZY_INIT_LOCK)
                        {
                            if (_emptyArray == null)
                            {
                                _emptyArray = new ModuleIntentOperation[0];
                            }
                        }
                    }
                    return _emptyArray;
                }

                public String getModuleIntentOperationName()
                {
                    return moduleIntentOperationName_;
                }

                /**
                 * Null is rejected before any change. An empty name is marked present and written.
                 */
                public ModuleIntentOperation setModuleIntentOperationName(String newValue)
                {
                    if (newValue == null) throw new NullPointerException();
                    moduleIntentOperationName_ = newValue;
                    bitField0_ |= 0x1;
                    return this;
                }

                public boolean hasModuleIntentOperationName() {
                    return (bitField0_ & 0x1) != 0x0;
                }

                public int getPriority()
                {
                    return priority_;
                }

                /**
                 * Any int is stored. A negative priority costs ten bytes on the wire.
                 */
                public ModuleIntentOperation setPriority(int newValue)
                {
                    priority_ = newValue;
                    bitField0_ |= 0x2;
                    return this;
                }

                public boolean hasPriority() {
                    return (bitField0_ & 0x2) != 0x0;
                }

                public int getModuleIndex()
                {
                    return moduleIndex_;
                }

                public ModuleIntentOperation setModuleIndex(int newValue)
                {
                    moduleIndex_ = newValue;
                    bitField0_ |= 0x4;
                    return this;
                }

                public boolean hasModuleIndex() {
                    return (bitField0_ & 0x4) != 0x0;
                }

                public ModuleIntentOperation()
                {
                    clear();
                }

                /**
                 * Resets all three fields and their bits.
                 */
                public ModuleIntentOperation clear()
                {
                    bitField0_ = 0;
                    moduleIntentOperationName_ = "";
                    priority_ = 0;
                    moduleIndex_ = 0;
                    cachedSize = -1;
                    return this;
                }

                /**
                 * Writes fields 1, 2 and 3 only when their bits are set, in that order.
                 */
                public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
                {
                    if ((bitField0_ & 0x1) != 0x0)
                    {
                        output.writeString(1, moduleIntentOperationName_);
                    }
                    if ((bitField0_ & 0x2) != 0x0)
                    {
                        output.writeInt32(2, priority_);
                    }
                    if ((bitField0_ & 0x4) != 0x0)
                    {
                        output.writeInt32(3, moduleIndex_);
                    }
                    super.writeTo(output);
                }

                /**
                 * Example: name "op", priority 2 and index 0, all set, give (1 + 1 + 2) + 2 + 2 =
                 * 8 bytes.
                 */
                protected int computeSerializedSize()
                {
                    int size = super.computeSerializedSize();
                    if ((bitField0_ & 0x1) != 0x0)
                    {
                        size += CodedOutputByteBufferNano.computeStringSize(1, moduleIntentOperationName_);
                    }
                    if ((bitField0_ & 0x2) != 0x0)
                    {
                        size += CodedOutputByteBufferNano.computeInt32Size(2, priority_);
                    }
                    if ((bitField0_ & 0x4) != 0x0)
                    {
                        size += CodedOutputByteBufferNano.computeInt32Size(3, moduleIndex_);
                    }
                    return size;
                }

                /**
                 * Tag 10 is the name, and tags 16 and 24 are fields 2 and 3 as varints. Each read
                 * sets its bit.
                 */
                public ModuleIntentOperation mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
                {
                    while (true)
                    {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                return this;
                            case 10:
                                moduleIntentOperationName_ = input.readString();
                                bitField0_ |= 0x1;
                                break;
                            case 16:
                                priority_ = input.readInt32();
                                bitField0_ |= 0x2;
                                break;
                            case 24:
                                moduleIndex_ = input.readInt32();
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
            }

            /**
             * Lazily created shared empty array, used by IntentOperationV2.clear().
             */
            public static Action[] emptyArray()
            {
                if (_emptyArray == null)
                {
                    synchronized(InternalNano.LAZY_INIT_LOCK)
                    {
                        if (_emptyArray == null)
                        {
                            _emptyArray = new Action[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public String getActionName()
            {
                return actionName_;
            }

            /**
             * Null is rejected. The bit 0x1 marks the name present even when it is "".
             */
            public Action setActionName(String newValue)
            {
                if (newValue == null) throw new NullPointerException();
                actionName_ = newValue;
                bitField0_ |= 0x1;
                return this;
            }

            public boolean hasActionName() {
                return (bitField0_ & 0x1) != 0x0;
            }

            public Action()
            {
                clear();
            }

            /**
             * Resets the name and its bit, and points the operation list at the shared empty
             * array.
             */
            public Action clear()
            {
                bitField0_ = 0;
                actionName_ = "";
                moduleIntentOperations = ModuleIntentOperation.emptyArray();
                cachedSize = -1;
                return this;
            }

            /**
             * The name comes first, then each non-null operation as a nested field 2 whose length
             * prefix comes from its cached size.
             */
            public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
            {
                if ((bitField0_ & 0x1) != 0x0)
                {
                    output.writeString(1, actionName_);
                }
                if (this.moduleIntentOperations != null && this.moduleIntentOperations.length > 0)
                {
                    for (int i = 0; i < this.moduleIntentOperations.length; i++)
                    {
                        ModuleIntentOperation element = this.moduleIntentOperations[i];
                        if (element != null)
                        {
                            output.writeMessage(2, element);
                        }
                    }
                }
                super.writeTo(output);
            }

            /**
             * Must match writeTo. Each operation's size computed here is the one writeTo reuses as
             * its length prefix.
             */
            protected int computeSerializedSize()
            {
                int size = super.computeSerializedSize();
                if ((bitField0_ & 0x1) != 0x0)
                {
                    size += CodedOutputByteBufferNano.computeStringSize(1, actionName_);
                }
                if (this.moduleIntentOperations != null && this.moduleIntentOperations.length > 0)
                {
                    for (int i = 0; i < this.moduleIntentOperations.length; i++)
                    {
                        ModuleIntentOperation element = this.moduleIntentOperations[i];
                        if (element != null)
                        {
                            size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                        }
                    }
                }
                return size;
            }

            /**
             * The name takes the last value seen. Operations are appended run by run.
             */
            public Action mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
            {
                while (true)
                {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10:
                            actionName_ = input.readString();
                            bitField0_ |= 0x1;
                            break;
                        case 18:
                            // Counts the run of tag 18 and appends that many new
                            // ModuleIntentOperation instances after any existing ones.
                            int length2 = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                            int i2 = this.moduleIntentOperations == null ? 0 : this.moduleIntentOperations.length;
                            ModuleIntentOperation[] array2 = new ModuleIntentOperation[i2 + length2];
                            if (i2 != 0)
                            {
                                System.arraycopy(this.moduleIntentOperations, 0, array2, 0, i2);
                            }
                            // All but the last element are followed by readTag(), which consumes
                            // the known tag 18. The last leaves the next tag for the outer loop.
                            while (i2 < array2.length - 1)
                            {
                                array2[i2] = new ModuleIntentOperation();
                                input.readMessage(array2[i2]);
                                input.readTag();
                                i2++;
                            }
                            array2[i2] = new ModuleIntentOperation();
                            input.readMessage(array2[i2]);
                            this.moduleIntentOperations = array2;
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

        /**
         * Lazily created shared empty array, used by ModuleManifest.clear() for
         * intentOperationsV2.
         */
        public static IntentOperationV2[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new IntentOperationV2[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String getContainerService()
        {
            return containerService_;
        }

        /**
         * Null is rejected. Any other value, including "", marks field 1 present.
         */
        public IntentOperationV2 setContainerService(String newValue)
        {
            if (newValue == null) throw new NullPointerException();
            containerService_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasContainerService() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public IntentOperationV2()
        {
            clear();
        }

        /**
         * Resets containerService and its bit, and points actions at Action's shared empty array.
         */
        public IntentOperationV2 clear()
        {
            bitField0_ = 0;
            containerService_ = "";
            actions = Action.emptyArray();
            cachedSize = -1;
            return this;
        }

        /**
         * Nested three levels deep: every Action's length prefix depends on sizes cached for its
         * operations by the preceding computeSerializedSize pass.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeString(1, containerService_);
            }
            if (this.actions != null && this.actions.length > 0)
            {
                for (int i = 0; i < this.actions.length; i++)
                {
                    Action element = this.actions[i];
                    if (element != null)
                    {
                        output.writeMessage(2, element);
                    }
                }
            }
            super.writeTo(output);
        }

        /**
         * Sums the name when its bit is set and each non-null action with its tag and length. Null
         * actions add nothing.
         */
        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, containerService_);
            }
            if (this.actions != null && this.actions.length > 0)
            {
                for (int i = 0; i < this.actions.length; i++)
                {
                    Action element = this.actions[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                    }
                }
            }
            return size;
        }

        /**
         * Tag 10 sets containerService and its bit. Runs of tag 18 are appended to actions.
         */
        public IntentOperationV2 mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        containerService_ = input.readString();
                        bitField0_ |= 0x1;
                        break;
                    case 18:
                        // Counts the consecutive tag-18 actions ahead, which is at least 1, and
                        // appends them after the actions already held.
                        int length2 = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int i2 = this.actions == null ? 0 : this.actions.length;
                        Action[] array2 = new Action[i2 + length2];
                        if (i2 != 0)
                        {
                            System.arraycopy(this.actions, 0, array2, 0, i2);
                        }
                        while (i2 < array2.length - 1)
                        {
                            array2[i2] = new Action();
                            input.readMessage(array2[i2]);
                            input.readTag();
                            i2++;
                        }
                        array2[i2] = new Action();
                        input.readMessage(array2[i2]);
                        // Assigned only after every action in the run has been read, so a failure
                        // partway through leaves the old array in place.
                        this.actions = array2;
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
