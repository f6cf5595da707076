/*
 * Protobuf-nano message classes for the container configuration and for the staged-APK list, each
 * with its own serialization code. clear sets every field to its default, writeTo emits set fields
 * in field-number order and skips defaults, and computeSerializedSize counts exactly those bytes.
 * mergeFrom dispatches on wire tags and appends repeated elements to those already present. Some
 * fields keep explicit presence through private values whose setters raise a bit in bitField0_, so
 * an explicit zero or empty string is still written. InstalledModules and StagedApks are the
 * top-level types with parseFrom.
 */
package com.google.android.chimera.container.internal.nano;

import com.google.android.chimera.manifest.nano.Manifest;
import com.google.common.logging.nano.ChimeraModulesProto;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

/**
 * Only a namespace: the message types are its nested static classes and refer to each other by
 * simple name.
 */
public interface Configuration
{
    /**
     * Container configuration: modules, APKs, APIs, merged manifest and features.
     */
    public static final class InstalledModules extends MessageNano
    {
        /**
         * One zero-length array shared by every request for an empty InstalledModules[]; volatile
         * so the double-checked locking in emptyArray hands a fully built array to other threads.
         */
        private static volatile InstalledModules[] _emptyArray;
        public int version;
        public String configChangePermission;
        public String contentProviderAuthority;
        public String[] blacklistedModules;
        public ModuleDescriptor[] moduleDescriptors;
        public ApkDescriptor[] apkDescriptors;
        public ApiInfo[] apiInfos;
        public ChimeraModulesProto.ChimeraModuleSetInfo[] moduleSetInfos;
        public Manifest.ModuleManifest mergedManifest;
        public Features.Feature[] features;

        public static InstalledModules[] emptyArray()
        {
            // The unlocked check skips the lock on every call once the array exists. The second
            // check, under the lock shared by the nano types, keeps two threads that both saw null
            // from creating two arrays.
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new InstalledModules[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Calling clear here gives a new message the same state as a cleared one: empty strings,
         * zero numbers, empty arrays and a null mergedManifest.
         */
        public InstalledModules()
        {
            clear();
        }

        public InstalledModules clear()
        {
            version = 0;
            configChangePermission = "";
            contentProviderAuthority = "";
            // Repeated fields start as shared empty arrays, not null, so the loops in writeTo and
            // computeSerializedSize simply do nothing; their null checks matter only if a caller
            // assigns null.
            blacklistedModules = WireFormatNano.EMPTY_STRING_ARRAY;
            moduleDescriptors = ModuleDescriptor.emptyArray();
            apkDescriptors = ApkDescriptor.emptyArray();
            apiInfos = ApiInfo.emptyArray();
            moduleSetInfos = ChimeraModulesProto.ChimeraModuleSetInfo.emptyArray();
            // mergedManifest alone defaults to null, which writeTo takes as absent.
            mergedManifest = null;
            features = Features.Feature.emptyArray();
            // -1 marks the cached serialized size as unknown, so the next size request recomputes
            // it instead of using a stale value.
            cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            // Scalars are written only when they differ from their defaults, so once read back, a
            // zero version or an empty string cannot be told from an absent field.
            if (this.version != 0)
            {
                output.writeInt32(1, this.version);
            }
            if (this.configChangePermission != null && !this.configChangePermission.isEmpty())
            {
                // writeString emits tag 18, the UTF-8 byte length as a varint, then the bytes.
                output.writeString(2, this.configChangePermission);
            }
            if (this.contentProviderAuthority != null && !this.contentProviderAuthority.isEmpty())
            {
                output.writeString(3, this.contentProviderAuthority);
            }
            if (this.blacklistedModules != null && this.blacklistedModules.length > 0)
            {
                for (int i = 0; i < this.blacklistedModules.length; i++)
                {
                    String element = this.blacklistedModules[i];
                    // Null entries are skipped here and in computeSerializedSize alike, which
                    // keeps the computed size equal to what is written.
                    if (element != null)
                    {
                        output.writeString(4, element);
                    }
                }
            }
            if (this.moduleDescriptors != null && this.moduleDescriptors.length > 0)
            {
                for (int i = 0; i < this.moduleDescriptors.length; i++)
                {
                    ModuleDescriptor element = this.moduleDescriptors[i];
                    if (element != null)
                    {
                        // Each descriptor becomes tag 42, a varint of its serialized size and its
                        // bytes, in array order; mergeFrom appends them in the same order, so
                        // indexes survive a round trip.
                        output.writeMessage(5, element);
                    }
                }
            }
            if (this.apkDescriptors != null && this.apkDescriptors.length > 0)
            {
                for (int i = 0; i < this.apkDescriptors.length; i++)
                {
                    ApkDescriptor element = this.apkDescriptors[i];
                    if (element != null)
                    {
                        output.writeMessage(6, element);
                    }
                }
            }
            if (this.apiInfos != null && this.apiInfos.length > 0)
            {
                for (int i = 0; i < this.apiInfos.length; i++)
                {
                    ApiInfo element = this.apiInfos[i];
                    if (element != null)
                    {
                        output.writeMessage(7, element);
                    }
                }
            }
            // Field 8, one length-delimited ChimeraModuleSetInfo per non-null element.
            if (this.moduleSetInfos != null && this.moduleSetInfos.length > 0)
            {
                for (int i = 0; i < this.moduleSetInfos.length; i++)
                {
                    ChimeraModulesProto.ChimeraModuleSetInfo element = this.moduleSetInfos[i];
                    if (element != null)
                    {
                        output.writeMessage(8, element);
                    }
                }
            }
            // A non-null but empty manifest is still written as tag 74 and a zero length; only
            // null leaves field 9 out.
            if (this.mergedManifest != null)
            {
                output.writeMessage(9, this.mergedManifest);
            }
            if (this.features != null && this.features.length > 0)
            {
                for (int i = 0; i < this.features.length; i++)
                {
                    Features.Feature element = this.features[i];
                    if (element != null)
                    {
                        output.writeMessage(10, element);
                    }
                }
            }
            // Fields go out in ascending field-number order, ahead of whatever the base class
            // adds.
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            // Must count exactly the bytes writeTo produces, under the same conditions, because
            // this size sets the output buffer and every enclosing length prefix.
            int size = super.computeSerializedSize();
            if (this.version != 0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(1, this.version);
            }
            if (this.configChangePermission != null && !this.configChangePermission.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(2, this.configChangePermission);
            }
            if (this.contentProviderAuthority != null && !this.contentProviderAuthority.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(3, this.contentProviderAuthority);
            }
            if (this.blacklistedModules != null && this.blacklistedModules.length > 0)
            {
                int dataCount = 0;
                int dataSize = 0;
                for (int i = 0; i < this.blacklistedModules.length; i++)
                {
                    String element = this.blacklistedModules[i];
                    if (element != null)
                    {
                        dataCount++;
                        dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);
                    }
                }
                size += dataSize;
                // One tag byte per non-null string: field 4 with wire type 2 is (4 << 3) | 2 = 34,
                // below 128, so its varint takes one byte. dataSize already holds each length
                // prefix and the UTF-8 bytes.
                size += 1 * dataCount;
            }
            if (this.moduleDescriptors != null && this.moduleDescriptors.length > 0)
            {
                for (int i = 0; i < this.moduleDescriptors.length; i++)
                {
                    ModuleDescriptor element = this.moduleDescriptors[i];
                    if (element != null)
                    {
                        // computeMessageSize adds the tag, a varint of the descriptor's size and
                        // the size itself; a 20-byte descriptor costs 1 + 1 + 20 = 22 bytes.
                        size += CodedOutputByteBufferNano.computeMessageSize(5, element);
                    }
                }
            }
            if (this.apkDescriptors != null && this.apkDescriptors.length > 0)
            {
                for (int i = 0; i < this.apkDescriptors.length; i++)
                {
                    ApkDescriptor element = this.apkDescriptors[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(6, element);
                    }
                }
            }
            if (this.apiInfos != null && this.apiInfos.length > 0)
            {
                for (int i = 0; i < this.apiInfos.length; i++)
                {
                    ApiInfo element = this.apiInfos[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(7, element);
                    }
                }
            }
            if (this.moduleSetInfos != null && this.moduleSetInfos.length > 0)
            {
                for (int i = 0; i < this.moduleSetInfos.length; i++)
                {
                    ChimeraModulesProto.ChimeraModuleSetInfo element = this.moduleSetInfos[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(8, element);
                    }
                }
            }
            if (this.mergedManifest != null)
            {
                // A manifest larger than 127 bytes needs a two-byte length prefix, which
                // computeMessageSize accounts for.
                size += CodedOutputByteBufferNano.computeMessageSize(9, this.mergedManifest);
            }
            if (this.features != null && this.features.length > 0)
            {
                for (int i = 0; i < this.features.length; i++)
                {
                    Features.Feature element = this.features[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(10, element);
                    }
                }
            }
            return size;
        }

        public InstalledModules mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                // A tag is the field number shifted left by three plus the wire type, so 8 is
                // field 1 as a varint and 18 is field 2 with a length prefix; readTag returns 0 at
                // the end of the input.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        // A scalar field that appears twice is overwritten, so the last value read
                        // wins.
                        this.version = input.readInt32();
                        break;
                    case 18:
                        this.configChangePermission = input.readString();
                        break;
                    case 26:
                        this.contentProviderAuthority = input.readString();
                        break;
                    case 34:
                        // The tag for the first element is already consumed.
                        // getRepeatedFieldArrayLength skips ahead over every directly following
                        // element with tag 34, counts them, and rewinds to the first one's data.
                        int length4 = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                        // New elements go after any already present, so merging two inputs
                        // concatenates repeated fields.
                        int i4 = this.blacklistedModules == null ? 0 : this.blacklistedModules.length;
                        String[] array4 = new String[i4 + length4];
                        if (i4 != 0)
                        {
                            System.arraycopy(this.blacklistedModules, 0, array4, 0, i4);
                        }
                        // With 2 existing and 3 new entries, array4 has 5 slots: this loop fills
                        // indexes 2 and 3, each followed by readTag to step over the next
                        // element's tag, and index 4 is filled after it.
                        while (i4 < array4.length - 1)
                        {
                            array4[i4] = input.readString();
                            input.readTag();
                            i4++;
                        }
                        // The last element is read without the tag after it, which the outer
                        // readTag then picks up.
                        array4[i4] = input.readString();
                        this.blacklistedModules = array4;
                        break;
                    case 42:
                        int length5 = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                        int i5 = this.moduleDescriptors == null ? 0 : this.moduleDescriptors.length;
                        ModuleDescriptor[] array5 = new ModuleDescriptor[i5 + length5];
                        if (i5 != 0)
                        {
                            System.arraycopy(this.moduleDescriptors, 0, array5, 0, i5);
                        }
                        while (i5 < array5.length - 1)
                        {
                            // readMessage reads the length prefix, limits the input to that many
                            // bytes and merges them into the fresh element.
                            array5[i5] = new ModuleDescriptor();
                            input.readMessage(array5[i5]);
                            input.readTag();
                            i5++;
                        }
                        array5[i5] = new ModuleDescriptor();
                        input.readMessage(array5[i5]);
                        this.moduleDescriptors = array5;
                        break;
                    case 50:
                        int length6 = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                        int i6 = this.apkDescriptors == null ? 0 : this.apkDescriptors.length;
                        ApkDescriptor[] array6 = new ApkDescriptor[i6 + length6];
                        if (i6 != 0)
                        {
                            System.arraycopy(this.apkDescriptors, 0, array6, 0, i6);
                        }
                        while (i6 < array6.length - 1)
                        {
                            array6[i6] = new ApkDescriptor();
                            input.readMessage(array6[i6]);
                            input.readTag();
                            i6++;
                        }
                        array6[i6] = new ApkDescriptor();
                        input.readMessage(array6[i6]);
                        this.apkDescriptors = array6;
                        break;
                    case 58:
                        int length7 = WireFormatNano.getRepeatedFieldArrayLength(input, 58);
                        int i7 = this.apiInfos == null ? 0 : this.apiInfos.length;
                        ApiInfo[] array7 = new ApiInfo[i7 + length7];
                        if (i7 != 0)
                        {
                            System.arraycopy(this.apiInfos, 0, array7, 0, i7);
                        }
                        while (i7 < array7.length - 1)
                        {
                            array7[i7] = new ApiInfo();
                            input.readMessage(array7[i7]);
                            input.readTag();
                            i7++;
                        }
                        array7[i7] = new ApiInfo();
                        input.readMessage(array7[i7]);
                        this.apiInfos = array7;
                        break;
                    case 66:
                        int length8 = WireFormatNano.getRepeatedFieldArrayLength(input, 66);
                        int i8 = this.moduleSetInfos == null ? 0 : this.moduleSetInfos.length;
                        ChimeraModulesProto.ChimeraModuleSetInfo[] array8 = new ChimeraModulesProto.ChimeraModuleSetInfo[i8 + length8];
                        if (i8 != 0)
                        {
                            System.arraycopy(this.moduleSetInfos, 0, array8, 0, i8);
                        }
                        while (i8 < array8.length - 1)
                        {
                            array8[i8] = new ChimeraModulesProto.ChimeraModuleSetInfo();
                            input.readMessage(array8[i8]);
                            input.readTag();
                            i8++;
                        }
                        array8[i8] = new ChimeraModulesProto.ChimeraModuleSetInfo();
                        input.readMessage(array8[i8]);
                        this.moduleSetInfos = array8;
                        break;
                    case 74:
                        // A second occurrence of field 9 merges into the existing manifest rather
                        // than replacing it, as protobuf defines for singular messages.
                        if (this.mergedManifest == null)
                        {
                            this.mergedManifest = new Manifest.ModuleManifest();
                        }
                        input.readMessage(this.mergedManifest);
                        break;
                    case 82:
                        int length10 = WireFormatNano.getRepeatedFieldArrayLength(input, 82);
                        int i10 = this.features == null ? 0 : this.features.length;
                        Features.Feature[] array10 = new Features.Feature[i10 + length10];
                        if (i10 != 0)
                        {
                            System.arraycopy(this.features, 0, array10, 0, i10);
                        }
                        while (i10 < array10.length - 1)
                        {
                            array10[i10] = new Features.Feature();
                            input.readMessage(array10[i10]);
                            input.readTag();
                            i10++;
                        }
                        array10[i10] = new Features.Feature();
                        input.readMessage(array10[i10]);
                        this.features = array10;
                        break;
                    default:
                        // Unknown fields are skipped, so newer writers can add fields.
                        // parseUnknownField returns false only for an end-group tag, and that ends
                        // this message.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        /**
         * Merges the whole array into a cleared message; bytes that do not parse end in
         * InvalidProtocolBufferNanoException.
         */
        public static InstalledModules parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            return MessageNano.mergeFrom(new InstalledModules(), data);
        }
    }

    /**
     * Module id and version with the index of its APK.
     */
    public static final class ModuleDescriptor extends MessageNano
    {
        private static volatile ModuleDescriptor[] _emptyArray;
        /**
         * No presence bits here: an empty moduleId or a zero version or index is never written and
         * reads back as the default.
         */
        public String moduleId;
        public int moduleVersion;
        public int apkIndex;

        public static ModuleDescriptor[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ModuleDescriptor[0];
                    }
                }
            }
            return _emptyArray;
        }

        public ModuleDescriptor()
        {
            clear();
        }

        public ModuleDescriptor clear()
        {
            moduleId = "";
            moduleVersion = 0;
            apkIndex = 0;
            cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.moduleId != null && !this.moduleId.isEmpty())
            {
                output.writeString(1, this.moduleId);
            }
            if (this.moduleVersion != 0)
            {
                output.writeInt32(2, this.moduleVersion);
            }
            if (this.apkIndex != 0)
            {
                output.writeInt32(3, this.apkIndex);
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.moduleId != null && !this.moduleId.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.moduleId);
            }
            if (this.moduleVersion != 0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(2, this.moduleVersion);
            }
            if (this.apkIndex != 0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(3, this.apkIndex);
            }
            return size;
        }

        public ModuleDescriptor mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Tag 10 is (1 << 3) | 2 for the string, while 16 and 24 are fields 2 and 3
                    // with wire type 0.
                    case 10:
                        this.moduleId = input.readString();
                        break;
                    case 16:
                        this.moduleVersion = input.readInt32();
                        break;
                    case 24:
                        this.apkIndex = input.readInt32();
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
     * One installed APK: identity, versions, type, path and required APKs.
     */
    public static final class ApkDescriptor extends MessageNano
    {
        private static volatile ApkDescriptor[] _emptyArray;
        public String apkPackageName;
        public int apkVersionCode;
        public int apkType;
        public String moduleApiName;
        public String apkPath;
        public long apkTimestamp;
        public RequiredApkInfo[] requiredApkInfos;
        /**
         * apkVersionName_, fileApkSourceType_ and configUse_ carry presence. Each setter raises
         * its bit in bitField0_ (0x1, 0x2, 0x4), and writeTo writes the field whenever its bit is
         * set, even for "" or 0.
         */
        private String apkVersionName_;
        private int fileApkSourceType_;
        private int configUse_;
        private int bitField0_;

        public static ApkDescriptor[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ApkDescriptor[0];
                    }
                }
            }
            return _emptyArray;
        }

        public String getApkVersionName()
        {
            return apkVersionName_;
        }

        public ApkDescriptor setApkVersionName(String newValue)
        {
            // Null is refused because, once bit 0x1 is set, the stored value goes straight to
            // writeString.
            if (newValue == null) throw new NullPointerException();
            apkVersionName_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasApkVersionName() {
            // True after setApkVersionName or after mergeFrom read field 2, until clear resets the
            // bits.
            return (bitField0_ & 0x1) != 0x0;
        }

        public int getFileApkSourceType()
        {
            return fileApkSourceType_;
        }

        public ApkDescriptor setFileApkSourceType(int newValue)
        {
            fileApkSourceType_ = newValue;
            bitField0_ |= 0x2;
            return this;
        }

        public boolean hasFileApkSourceType() {
            return (bitField0_ & 0x2) != 0x0;
        }

        public int getConfigUse()
        {
            return configUse_;
        }

        public ApkDescriptor setConfigUse(int newValue)
        {
            configUse_ = newValue;
            bitField0_ |= 0x4;
            return this;
        }

        public boolean hasConfigUse() {
            return (bitField0_ & 0x4) != 0x0;
        }

        public ApkDescriptor()
        {
            clear();
        }

        public ApkDescriptor clear()
        {
            // Resetting bitField0_ drops presence of all three optional fields, so writeTo omits
            // them until they are set again.
            bitField0_ = 0;
            apkPackageName = "";
            apkVersionName_ = "";
            apkVersionCode = 0;
            apkType = 0;
            fileApkSourceType_ = 0;
            configUse_ = 0;
            moduleApiName = "";
            apkPath = "";
            apkTimestamp = 0;
            requiredApkInfos = RequiredApkInfo.emptyArray();
            cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.apkPackageName != null && !this.apkPackageName.isEmpty())
            {
                output.writeString(1, this.apkPackageName);
            }
            // Written by presence, not by value: a version name set to "" still produces tag 18
            // with length 0.
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeString(2, apkVersionName_);
            }
            if (this.apkVersionCode != 0)
            {
                output.writeInt32(3, this.apkVersionCode);
            }
            if (this.apkType != 0)
            {
                output.writeInt32(4, this.apkType);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                // An explicit source type of 0 is written as tag 40 followed by a 0 byte.
                output.writeInt32(5, fileApkSourceType_);
            }
            if ((bitField0_ & 0x4) != 0x0)
            {
                output.writeInt32(6, configUse_);
            }
            if (this.moduleApiName != null && !this.moduleApiName.isEmpty())
            {
                output.writeString(7, this.moduleApiName);
            }
            if (this.apkPath != null && !this.apkPath.isEmpty())
            {
                output.writeString(8, this.apkPath);
            }
            if (this.apkTimestamp != 0)
            {
                // A 64-bit varint under tag 72, which is (9 << 3) | 0.
                output.writeInt64(9, this.apkTimestamp);
            }
            if (this.requiredApkInfos != null && this.requiredApkInfos.length > 0)
            {
                for (int i = 0; i < this.requiredApkInfos.length; i++)
                {
                    RequiredApkInfo element = this.requiredApkInfos[i];
                    if (element != null)
                    {
                        output.writeMessage(10, element);
                    }
                }
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.apkPackageName != null && !this.apkPackageName.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.apkPackageName);
            }
            // The same presence tests as in writeTo, so the optional fields are counted exactly
            // when they are written.
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeStringSize(2, apkVersionName_);
            }
            if (this.apkVersionCode != 0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(3, this.apkVersionCode);
            }
            if (this.apkType != 0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(4, this.apkType);
            }
            if ((bitField0_ & 0x2) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(5, fileApkSourceType_);
            }
            if ((bitField0_ & 0x4) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(6, configUse_);
            }
            if (this.moduleApiName != null && !this.moduleApiName.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(7, this.moduleApiName);
            }
            if (this.apkPath != null && !this.apkPath.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(8, this.apkPath);
            }
            if (this.apkTimestamp != 0)
            {
                size += CodedOutputByteBufferNano.computeInt64Size(9, this.apkTimestamp);
            }
            if (this.requiredApkInfos != null && this.requiredApkInfos.length > 0)
            {
                for (int i = 0; i < this.requiredApkInfos.length; i++)
                {
                    RequiredApkInfo element = this.requiredApkInfos[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(10, element);
                    }
                }
            }
            return size;
        }

        public ApkDescriptor mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        this.apkPackageName = input.readString();
                        break;
                    case 18:
                        apkVersionName_ = input.readString();
                        // Reading field 2 marks it present, so a message that carried an empty
                        // version name writes it out again.
                        bitField0_ |= 0x1;
                        break;
                    case 24:
                        this.apkVersionCode = input.readInt32();
                        break;
                    case 32:
                        this.apkType = input.readInt32();
                        break;
                    case 40:
                        fileApkSourceType_ = input.readInt32();
                        bitField0_ |= 0x2;
                        break;
                    case 48:
                        configUse_ = input.readInt32();
                        bitField0_ |= 0x4;
                        break;
                    case 58:
                        this.moduleApiName = input.readString();
                        break;
                    case 66:
                        this.apkPath = input.readString();
                        break;
                    case 72:
                        this.apkTimestamp = input.readInt64();
                        break;
                    case 82:
                        // Tag 82 is (10 << 3) | 2; elements are appended like the other repeated
                        // messages.
                        int length10 = WireFormatNano.getRepeatedFieldArrayLength(input, 82);
                        int i10 = this.requiredApkInfos == null ? 0 : this.requiredApkInfos.length;
                        RequiredApkInfo[] array10 = new RequiredApkInfo[i10 + length10];
                        if (i10 != 0)
                        {
                            System.arraycopy(this.requiredApkInfos, 0, array10, 0, i10);
                        }
                        while (i10 < array10.length - 1)
                        {
                            array10[i10] = new RequiredApkInfo();
                            input.readMessage(array10[i10]);
                            input.readTag();
                            i10++;
                        }
                        array10[i10] = new RequiredApkInfo();
                        input.readMessage(array10[i10]);
                        this.requiredApkInfos = array10;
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
     * Providing APK index with indexes of the API infos used from it.
     */
    public static final class RequiredApkInfo extends MessageNano
    {
        private static volatile RequiredApkInfo[] _emptyArray;
        public int[] apiInfoIndexes;
        /**
         * apkIndex_ has presence bit 0x1, so an index of 0 set on purpose is still written, unlike
         * ModuleDescriptor.apkIndex.
         */
        private int apkIndex_;
        private int bitField0_;

        public static RequiredApkInfo[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new RequiredApkInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        public int getApkIndex()
        {
            return apkIndex_;
        }

        public RequiredApkInfo setApkIndex(int newValue)
        {
            apkIndex_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasApkIndex() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public RequiredApkInfo()
        {
            clear();
        }

        public RequiredApkInfo clear()
        {
            bitField0_ = 0;
            apkIndex_ = 0;
            apiInfoIndexes = WireFormatNano.EMPTY_INT_ARRAY;
            cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeInt32(1, apkIndex_);
            }
            if (this.apiInfoIndexes != null && this.apiInfoIndexes.length > 0)
            {
                for (int i = 0; i < this.apiInfoIndexes.length; i++)
                {
                    // Written unpacked, one tag 16 per value; mergeFrom also accepts the packed
                    // form under tag 18.
                    output.writeInt32(2, this.apiInfoIndexes[i]);
                }
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if ((bitField0_ & 0x1) != 0x0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(1, apkIndex_);
            }
            if (this.apiInfoIndexes != null && this.apiInfoIndexes.length > 0)
            {
                int dataSize = 0;
                for (int i = 0; i < this.apiInfoIndexes.length; i++)
                {
                    // int32 varints are sign-extended, so a negative index takes 10 bytes.
                    dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(this.apiInfoIndexes[i]);
                }
                size += dataSize;
                // Adds one tag byte per value, since 16 fits in one byte: values 5 and 300 take 1
                // + 2 data bytes plus 2 tag bytes, 5 in all.
                size += 1 * this.apiInfoIndexes.length;
            }
            return size;
        }

        public RequiredApkInfo mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        apkIndex_ = input.readInt32();
                        bitField0_ |= 0x1;
                        break;
                    case 16:
                        // Unpacked form: tag 16 is (2 << 3) | 0, one varint per tag, read with the
                        // same count-then-fill scheme as the repeated strings.
                        int length2 = WireFormatNano.getRepeatedFieldArrayLength(input, 16);
                        int i2 = this.apiInfoIndexes == null ? 0 : this.apiInfoIndexes.length;
                        int[] array2 = new int[i2 + length2];
                        if (i2 != 0)
                        {
                            System.arraycopy(this.apiInfoIndexes, 0, array2, 0, i2);
                        }
                        while (i2 < array2.length - 1)
                        {
                            array2[i2] = input.readInt32();
                            input.readTag();
                            i2++;
                        }
                        array2[i2] = input.readInt32();
                        this.apiInfoIndexes = array2;
                        break;
                    // Packed form of field 2.
                    case 18:
                        // Limits reading to the packed byte length and counts the varints in one
                        // pass. For a length of 3 followed by bytes 01 02 03, count2 is 3 and the
                        // values 1, 2, 3 are appended.
                        int limit2 = input.pushLimit(input.readRawVarint32());
                        int start2 = input.getPosition();
                        int count2 = 0;
                        while (input.getBytesUntilLimit() > 0)
                        {
                            input.readInt32();
                            count2++;
                        }
                        // Returns to the first value so the second pass reads the same bytes the
                        // count came from.
                        input.rewindToPosition(start2);
                        int j2 = this.apiInfoIndexes == null ? 0 : this.apiInfoIndexes.length;
                        int[] packed2 = new int[j2 + count2];
                        if (j2 != 0)
                        {
                            System.arraycopy(this.apiInfoIndexes, 0, packed2, 0, j2);
                        }
                        while (j2 < packed2.length)
                        {
                            packed2[j2++] = input.readInt32();
                        }
                        this.apiInfoIndexes = packed2;
                        // Restores the outer limit so parsing resumes right after the packed
                        // bytes.
                        input.popLimit(limit2);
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
     * Providing module index with the API's filter rules.
     */
    public static final class ApiInfo extends MessageNano
    {
        private static volatile ApiInfo[] _emptyArray;
        public String[] filterRules;
        /**
         * moduleIndex_ has presence bit 0x1, as in RequiredApkInfo, so an explicit 0 is written.
         */
        private int moduleIndex_;
        private int bitField0_;

        public static ApiInfo[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ApiInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        public int getModuleIndex()
        {
            return moduleIndex_;
        }

        public ApiInfo setModuleIndex(int newValue)
        {
            moduleIndex_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasModuleIndex() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public ApiInfo()
        {
            clear();
        }

        public ApiInfo clear()
        {
            bitField0_ = 0;
            moduleIndex_ = 0;
            filterRules = WireFormatNano.EMPTY_STRING_ARRAY;
            cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeInt32(1, moduleIndex_);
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
                size += CodedOutputByteBufferNano.computeInt32Size(1, moduleIndex_);
            }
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
                // One tag byte per non-null rule, since tag 18 fits in one byte.
                size += 1 * dataCount;
            }
            return size;
        }

        public ApiInfo mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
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
                    case 18:
                        // Repeated strings under tag 18, counted ahead and appended as in
                        // InstalledModules.
                        int length2 = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int i2 = this.filterRules == null ? 0 : this.filterRules.length;
                        String[] array2 = new String[i2 + length2];
                        if (i2 != 0)
                        {
                            System.arraycopy(this.filterRules, 0, array2, 0, i2);
                        }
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
     * Staged APK list with module digests.
     */
    public static final class StagedApks extends MessageNano
    {
        private static volatile StagedApks[] _emptyArray;
        /**
         * Top-level message with its own parseFrom; fields 1 and 2 are plain int32 with no
         * presence, and fields 3 and 4 are repeated messages.
         */
        public int version;
        public int nextModuleUniqueId;
        public ModuleDigest[] allModuleDigests;
        public StagedApk[] stagedApks;

        public static StagedApks[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new StagedApks[0];
                    }
                }
            }
            return _emptyArray;
        }

        public StagedApks()
        {
            clear();
        }

        public StagedApks clear()
        {
            version = 0;
            nextModuleUniqueId = 0;
            allModuleDigests = ModuleDigest.emptyArray();
            stagedApks = StagedApk.emptyArray();
            cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.version != 0)
            {
                output.writeInt32(1, this.version);
            }
            // Zero is the default and is not written, so a nextModuleUniqueId of 0 reads back the
            // same as an absent one.
            if (this.nextModuleUniqueId != 0)
            {
                output.writeInt32(2, this.nextModuleUniqueId);
            }
            if (this.allModuleDigests != null && this.allModuleDigests.length > 0)
            {
                for (int i = 0; i < this.allModuleDigests.length; i++)
                {
                    ModuleDigest element = this.allModuleDigests[i];
                    if (element != null)
                    {
                        output.writeMessage(3, element);
                    }
                }
            }
            if (this.stagedApks != null && this.stagedApks.length > 0)
            {
                for (int i = 0; i < this.stagedApks.length; i++)
                {
                    StagedApk element = this.stagedApks[i];
                    if (element != null)
                    {
                        output.writeMessage(4, element);
                    }
                }
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.version != 0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(1, this.version);
            }
            if (this.nextModuleUniqueId != 0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(2, this.nextModuleUniqueId);
            }
            if (this.allModuleDigests != null && this.allModuleDigests.length > 0)
            {
                for (int i = 0; i < this.allModuleDigests.length; i++)
                {
                    ModuleDigest element = this.allModuleDigests[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                    }
                }
            }
            if (this.stagedApks != null && this.stagedApks.length > 0)
            {
                for (int i = 0; i < this.stagedApks.length; i++)
                {
                    StagedApk element = this.stagedApks[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                    }
                }
            }
            return size;
        }

        public StagedApks mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        this.version = input.readInt32();
                        break;
                    case 16:
                        this.nextModuleUniqueId = input.readInt32();
                        break;
                    case 26:
                        // Tag 26 is (3 << 3) | 2 for allModuleDigests; stagedApks follows under
                        // 34.
                        int length3 = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int i3 = this.allModuleDigests == null ? 0 : this.allModuleDigests.length;
                        ModuleDigest[] array3 = new ModuleDigest[i3 + length3];
                        if (i3 != 0)
                        {
                            System.arraycopy(this.allModuleDigests, 0, array3, 0, i3);
                        }
                        while (i3 < array3.length - 1)
                        {
                            array3[i3] = new ModuleDigest();
                            input.readMessage(array3[i3]);
                            input.readTag();
                            i3++;
                        }
                        array3[i3] = new ModuleDigest();
                        input.readMessage(array3[i3]);
                        this.allModuleDigests = array3;
                        break;
                    case 34:
                        int length4 = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                        int i4 = this.stagedApks == null ? 0 : this.stagedApks.length;
                        StagedApk[] array4 = new StagedApk[i4 + length4];
                        if (i4 != 0)
                        {
                            System.arraycopy(this.stagedApks, 0, array4, 0, i4);
                        }
                        while (i4 < array4.length - 1)
                        {
                            array4[i4] = new StagedApk();
                            input.readMessage(array4[i4]);
                            input.readTag();
                            i4++;
                        }
                        array4[i4] = new StagedApk();
                        input.readMessage(array4[i4]);
                        this.stagedApks = array4;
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
         * Same contract as InstalledModules.parseFrom, for a StagedApks payload.
         */
        public static StagedApks parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
        {
            return MessageNano.mergeFrom(new StagedApks(), data);
        }
    }

    /**
     * One staged source APK and its module digests.
     */
    public static final class StagedApk extends MessageNano
    {
        private static volatile StagedApk[] _emptyArray;
        public String sourceUriString;
        public String sourcePackageName;
        /**
         * The two booleans have no presence: false is the default and is never written.
         */
        public boolean sourceIsInstalledApk;
        public long sourceTimestamp;
        public int sourceVersionCode;
        public int sourceType;
        public boolean stagingComplete;
        public ModuleDigest[] moduleDigests;

        public static StagedApk[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new StagedApk[0];
                    }
                }
            }
            return _emptyArray;
        }

        public StagedApk()
        {
            clear();
        }

        public StagedApk clear()
        {
            sourceUriString = "";
            sourcePackageName = "";
            sourceIsInstalledApk = false;
            sourceTimestamp = 0;
            sourceVersionCode = 0;
            sourceType = 0;
            stagingComplete = false;
            moduleDigests = ModuleDigest.emptyArray();
            cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.sourceUriString != null && !this.sourceUriString.isEmpty())
            {
                output.writeString(1, this.sourceUriString);
            }
            if (this.sourcePackageName != null && !this.sourcePackageName.isEmpty())
            {
                output.writeString(2, this.sourcePackageName);
            }
            // Written only when true, as tag 24 and a 1 byte.
            if (this.sourceIsInstalledApk)
            {
                output.writeBool(3, this.sourceIsInstalledApk);
            }
            if (this.sourceTimestamp != 0)
            {
                // Timestamps are 64-bit varints under tag 32, which is (4 << 3) | 0.
                output.writeInt64(4, this.sourceTimestamp);
            }
            if (this.sourceVersionCode != 0)
            {
                output.writeInt32(5, this.sourceVersionCode);
            }
            if (this.sourceType != 0)
            {
                output.writeInt32(6, this.sourceType);
            }
            if (this.stagingComplete)
            {
                output.writeBool(7, this.stagingComplete);
            }
            if (this.moduleDigests != null && this.moduleDigests.length > 0)
            {
                for (int i = 0; i < this.moduleDigests.length; i++)
                {
                    ModuleDigest element = this.moduleDigests[i];
                    if (element != null)
                    {
                        output.writeMessage(8, element);
                    }
                }
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.sourceUriString != null && !this.sourceUriString.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.sourceUriString);
            }
            if (this.sourcePackageName != null && !this.sourcePackageName.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(2, this.sourcePackageName);
            }
            if (this.sourceIsInstalledApk)
            {
                // computeBoolSize is one tag byte plus one value byte, so a true flag adds 2
                // bytes.
                size += CodedOutputByteBufferNano.computeBoolSize(3, this.sourceIsInstalledApk);
            }
            if (this.sourceTimestamp != 0)
            {
                size += CodedOutputByteBufferNano.computeInt64Size(4, this.sourceTimestamp);
            }
            if (this.sourceVersionCode != 0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(5, this.sourceVersionCode);
            }
            if (this.sourceType != 0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(6, this.sourceType);
            }
            if (this.stagingComplete)
            {
                size += CodedOutputByteBufferNano.computeBoolSize(7, this.stagingComplete);
            }
            if (this.moduleDigests != null && this.moduleDigests.length > 0)
            {
                for (int i = 0; i < this.moduleDigests.length; i++)
                {
                    ModuleDigest element = this.moduleDigests[i];
                    if (element != null)
                    {
                        size += CodedOutputByteBufferNano.computeMessageSize(8, element);
                    }
                }
            }
            return size;
        }

        public StagedApk mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        this.sourceUriString = input.readString();
                        break;
                    case 18:
                        this.sourcePackageName = input.readString();
                        break;
                    case 24:
                        // Bools arrive as varints, so tag 24 is (3 << 3) | 0.
                        this.sourceIsInstalledApk = input.readBool();
                        break;
                    case 32:
                        this.sourceTimestamp = input.readInt64();
                        break;
                    case 40:
                        this.sourceVersionCode = input.readInt32();
                        break;
                    case 48:
                        this.sourceType = input.readInt32();
                        break;
                    case 56:
                        this.stagingComplete = input.readBool();
                        break;
                    case 66:
                        // Per-APK digests under tag 66, (8 << 3) | 2, kept apart from
                        // StagedApks.allModuleDigests.
                        int length8 = WireFormatNano.getRepeatedFieldArrayLength(input, 66);
                        int i8 = this.moduleDigests == null ? 0 : this.moduleDigests.length;
                        ModuleDigest[] array8 = new ModuleDigest[i8 + length8];
                        if (i8 != 0)
                        {
                            System.arraycopy(this.moduleDigests, 0, array8, 0, i8);
                        }
                        while (i8 < array8.length - 1)
                        {
                            array8[i8] = new ModuleDigest();
                            input.readMessage(array8[i8]);
                            input.readTag();
                            i8++;
                        }
                        array8[i8] = new ModuleDigest();
                        input.readMessage(array8[i8]);
                        this.moduleDigests = array8;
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
     * Module APK name, unique id and digest.
     */
    public static final class ModuleDigest extends MessageNano
    {
        private static volatile ModuleDigest[] _emptyArray;
        public String apkName;
        public int uniqueId;
        public String digest;
        /**
         * isLegacy_ has presence bit 0x1, so an explicit false is written, unlike the plain
         * booleans in StagedApk.
         */
        private boolean isLegacy_;
        private int bitField0_;

        public static ModuleDigest[] emptyArray()
        {
            if (_emptyArray == null)
            {
                synchronized(InternalNano.LAZY_INIT_LOCK)
                {
                    if (_emptyArray == null)
                    {
                        _emptyArray = new ModuleDigest[0];
                    }
                }
            }
            return _emptyArray;
        }

        public boolean getIsLegacy()
        {
            return isLegacy_;
        }

        /**
         * Sets presence whatever the value, so setIsLegacy(false) makes hasIsLegacy true.
         */
        public ModuleDigest setIsLegacy(boolean newValue)
        {
            isLegacy_ = newValue;
            bitField0_ |= 0x1;
            return this;
        }

        public boolean hasIsLegacy() {
            return (bitField0_ & 0x1) != 0x0;
        }

        public ModuleDigest()
        {
            clear();
        }

        public ModuleDigest clear()
        {
            bitField0_ = 0;
            apkName = "";
            uniqueId = 0;
            digest = "";
            isLegacy_ = false;
            cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException
        {
            if (this.apkName != null && !this.apkName.isEmpty())
            {
                output.writeString(1, this.apkName);
            }
            if (this.uniqueId != 0)
            {
                output.writeInt32(2, this.uniqueId);
            }
            if (this.digest != null && !this.digest.isEmpty())
            {
                output.writeString(3, this.digest);
            }
            // When set to false this writes tag 32 followed by a 0 byte.
            if ((bitField0_ & 0x1) != 0x0)
            {
                output.writeBool(4, isLegacy_);
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize()
        {
            int size = super.computeSerializedSize();
            if (this.apkName != null && !this.apkName.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.apkName);
            }
            if (this.uniqueId != 0)
            {
                size += CodedOutputByteBufferNano.computeInt32Size(2, this.uniqueId);
            }
            if (this.digest != null && !this.digest.isEmpty())
            {
                size += CodedOutputByteBufferNano.computeStringSize(3, this.digest);
            }
            if ((bitField0_ & 0x1) != 0x0)
            {
                // Counted by presence, matching writeTo: 2 bytes whether the value is true or
                // false.
                size += CodedOutputByteBufferNano.computeBoolSize(4, isLegacy_);
            }
            return size;
        }

        public ModuleDigest mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            while (true)
            {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        this.apkName = input.readString();
                        break;
                    case 16:
                        this.uniqueId = input.readInt32();
                        break;
                    case 26:
                        this.digest = input.readString();
                        break;
                    case 32:
                        // Reading field 4 marks it present, so a false read from input is written
                        // back out.
                        isLegacy_ = input.readBool();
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
}
