/*
 * Encodes a trip record as a protobuf-lite message with twelve scalar fields numbered 1 to 12
 * (eight strings, three int64 values and one int32), plus field 13, a repeated list of TextMessage
 * entries. parseFrom hands bytes to GeneratedMessageLite, which calls dynamicMethod to make a
 * fresh instance and then fills it in MERGE_FROM_STREAM. writeTo and getSerializedSize walk the
 * same fields in the same order with the same skip-if-default tests. A frozen default instance
 * from the static block is shared by the builder, the lazily built parser and the fallback return
 * of dynamicMethod. Six of the fields have getters.
 */
package app.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class TripRecord extends GeneratedMessageLite<TripRecord, TripRecord.Builder> implements MessageLiteOrBuilder {
    private static final TripRecord DEFAULT_INSTANCE;
    private static volatile Parser<TripRecord> parser;
    private String address_ = "";
    private String code_ = "";
    private int bitField0_;
    private int count_;
    /**
     * Holds the shared empty list until an entry is parsed; MAKE_IMMUTABLE freezes whichever list
     * is held at that point.
     */
    private Internal.ProtobufList<TextMessage> entries_ = GeneratedMessageLite.emptyProtobufList();
    private long endTime_;
    private String kind_ = "";
    private String label_ = "";
    private String notes_ = "";
    private String ownerId_ = "";
    private String source_ = "";
    private long startTime_;
    private String target_ = "";
    private long timestamp_;

    public static final class Builder extends GeneratedMessageLite.Builder<TripRecord, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(TripRecord.DEFAULT_INSTANCE);
        }
    }

    static {
        TripRecord tripRecord = new TripRecord();
        DEFAULT_INSTANCE = tripRecord;
        tripRecord.makeImmutable();
    }

    private TripRecord() {
    }

    /**
     * Empty input yields a message with every field at its default: empty strings, zeros and no
     * entries, since the first readTag returns 0.
     */
    public static TripRecord parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public String getOwnerId() {
        return this.ownerId_;
    }

    public String getLabel() {
        return this.label_;
    }

    public long getTimestamp() {
        return this.timestamp_;
    }

    public String getAddress() {
        return this.address_;
    }

    public long getStartTime() {
        return this.startTime_;
    }

    public long getEndTime() {
        return this.endTime_;
    }

    /**
     * Fields go out in field-number order, and a field equal to its default (empty string or 0) is
     * not written, so a default-valued field reads back the same as an absent one.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        if (!this.ownerId_.isEmpty()) {
            output.writeString(1, this.ownerId_);
        }
        if (!this.label_.isEmpty()) {
            output.writeString(2, this.label_);
        }
        if (this.timestamp_ != 0) {
            // int64 is written as a varint: with its tag byte a timestamp of 1000 costs 3 bytes,
            // and any negative value costs 11.
            output.writeInt64(3, this.timestamp_);
        }
        if (!this.address_.isEmpty()) {
            output.writeString(4, this.address_);
        }
        if (this.startTime_ != 0) {
            output.writeInt64(5, this.startTime_);
        }
        if (this.endTime_ != 0) {
            output.writeInt64(6, this.endTime_);
        }
        if (!this.code_.isEmpty()) {
            output.writeString(7, this.code_);
        }
        if (!this.kind_.isEmpty()) {
            output.writeString(8, this.kind_);
        }
        if (!this.source_.isEmpty()) {
            output.writeString(9, this.source_);
        }
        if (!this.target_.isEmpty()) {
            output.writeString(10, this.target_);
        }
        if (!this.notes_.isEmpty()) {
            output.writeString(11, this.notes_);
        }
        if (this.count_ != 0) {
            // A negative int32 is sign-extended to 64 bits, so a negative count also takes 10
            // bytes after the tag.
            output.writeInt32(12, this.count_);
        }
        // Each entry becomes its own field-13 record, a length followed by the nested bytes; an
        // empty list writes nothing.
        for (int i = 0; i < this.entries_.size(); i++) {
            output.writeMessage(13, this.entries_.get(i));
        }
    }

    /**
     * Same tests and order as writeTo; a change to one has to be mirrored in the other, or the
     * cached size will not match the bytes written.
     */
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (!this.ownerId_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(1, this.ownerId_);
        }
        if (!this.label_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(2, this.label_);
        }
        if (this.timestamp_ != 0) {
            size += CodedOutputStream.computeInt64Size(3, this.timestamp_);
        }
        if (!this.address_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(4, this.address_);
        }
        if (this.startTime_ != 0) {
            size += CodedOutputStream.computeInt64Size(5, this.startTime_);
        }
        if (this.endTime_ != 0) {
            size += CodedOutputStream.computeInt64Size(6, this.endTime_);
        }
        if (!this.code_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(7, this.code_);
        }
        if (!this.kind_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(8, this.kind_);
        }
        if (!this.source_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(9, this.source_);
        }
        if (!this.target_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(10, this.target_);
        }
        if (!this.notes_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(11, this.notes_);
        }
        if (this.count_ != 0) {
            size += CodedOutputStream.computeInt32Size(12, this.count_);
        }
        for (int i = 0; i < this.entries_.size(); i++) {
            // Example: an entry whose value is "ab" serializes to 4 bytes, so here it adds 1 tag
            // byte, 1 length byte and those 4, giving 6.
            size += CodedOutputStream.computeMessageSize(13, this.entries_.get(i));
        }
        // Cached in memoizedSerializedSize, which later calls return at once.
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        MethodToInvoke method = methodToInvoke;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new TripRecord();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // Freezes the entries list so this message cannot gain entries afterwards; the
                // scalar fields need no freezing.
                this.entries_.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                Object obj = arg0;
                boolean have = true;
                Visitor visitor = (Visitor) obj;
                TripRecord other = (TripRecord) arg1;
                // The flags passed to the visitor treat an empty string or zero as unset; the
                // visitor picks each result from those flags and both values.
                this.ownerId_ = visitor.visitString(!this.ownerId_.isEmpty(), this.ownerId_, !other.ownerId_.isEmpty(), other.ownerId_);
                this.label_ = visitor.visitString(!this.label_.isEmpty(), this.label_, !other.label_.isEmpty(), other.label_);
                this.timestamp_ = visitor.visitLong(this.timestamp_ != 0, this.timestamp_, other.timestamp_ != 0, other.timestamp_);
                this.address_ = visitor.visitString(!this.address_.isEmpty(), this.address_, !other.address_.isEmpty(), other.address_);
                this.startTime_ = visitor.visitLong(this.startTime_ != 0, this.startTime_, other.startTime_ != 0, other.startTime_);
                this.endTime_ = visitor.visitLong(this.endTime_ != 0, this.endTime_, other.endTime_ != 0, other.endTime_);
                this.code_ = visitor.visitString(!this.code_.isEmpty(), this.code_, !other.code_.isEmpty(), other.code_);
                this.kind_ = visitor.visitString(!this.kind_.isEmpty(), this.kind_, !other.kind_.isEmpty(), other.kind_);
                this.source_ = visitor.visitString(!this.source_.isEmpty(), this.source_, !other.source_.isEmpty(), other.source_);
                this.target_ = visitor.visitString(!this.target_.isEmpty(), this.target_, !other.target_.isEmpty(), other.target_);
                this.notes_ = visitor.visitString(!this.notes_.isEmpty(), this.notes_, !other.notes_.isEmpty(), other.notes_);
                // have ends up equal to count_ != 0, the same test the other fields make inline.
                int i = this.count_;
                if (i == 0) {
                    have = false;
                }
                this.count_ = visitor.visitInt(have, i, other.count_ != 0, other.count_);
                // The lists are combined by the visitor alone, without the presence tests used
                // above.
                this.entries_ = visitor.visitList(this.entries_, other.entries_);
                // Presence bits are OR-ed in only for the MergeFromVisitor.INSTANCE visitor; any other
                // visitor leaves bitField0_ unchanged.
                if (visitor == MergeFromVisitor.INSTANCE) {
                    this.bitField0_ |= other.bitField0_;
                }
                return this;
            case MERGE_FROM_STREAM:
                // Used only when reading nested TextMessage entries under tag 106.
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        // Each tag is the field number shifted left 3 bits, OR-ed with the wire
                        // type: 24 is field 3 as a varint (3 << 3 | 0), and 106 is field 13,
                        // length-delimited (13 << 3 | 2).
                        int tag = ((CodedInputStream) arg0).readTag();
                        switch (tag) {
                            case 0:
                                // Tag 0 marks the end of input.
                                done = true;
                                break;
                            case 10:
                                // readStringRequireUtf8 rejects bytes that are not valid UTF-8
                                // with InvalidProtocolBufferException, handled below; when a
                                // scalar tag repeats, the last occurrence wins.
                                this.ownerId_ = ((CodedInputStream) arg0).readStringRequireUtf8();
                                break;
                            case 18:
                                this.label_ = ((CodedInputStream) arg0).readStringRequireUtf8();
                                break;
                            case 24:
                                this.timestamp_ = ((CodedInputStream) arg0).readInt64();
                                break;
                            case 34:
                                this.address_ = ((CodedInputStream) arg0).readStringRequireUtf8();
                                break;
                            case 40:
                                this.startTime_ = ((CodedInputStream) arg0).readInt64();
                                break;
                            case 48:
                                this.endTime_ = ((CodedInputStream) arg0).readInt64();
                                break;
                            case 58:
                                this.code_ = ((CodedInputStream) arg0).readStringRequireUtf8();
                                break;
                            case 66:
                                this.kind_ = ((CodedInputStream) arg0).readStringRequireUtf8();
                                break;
                            case 74:
                                this.source_ = ((CodedInputStream) arg0).readStringRequireUtf8();
                                break;
                            case 82:
                                this.target_ = ((CodedInputStream) arg0).readStringRequireUtf8();
                                break;
                            case 90:
                                this.notes_ = ((CodedInputStream) arg0).readStringRequireUtf8();
                                break;
                            case 96:
                                this.count_ = ((CodedInputStream) arg0).readInt32();
                                break;
                            case 106:
                                // When isModifiable() is false the list is first swapped for a mutableCopy,
                                // so the add lands on a list this message holds. Each tag 106
                                // appends one entry, in arrival order.
                                if (!this.entries_.isModifiable()) {
                                    this.entries_ = GeneratedMessageLite.mutableCopy(this.entries_);
                                }
                                // readMessage parses only the length-prefixed bytes with the
                                // TextMessage parser and returns a new entry.
                                this.entries_.add(((CodedInputStream) arg0).readMessage(TextMessage.getParser(), extensionRegistry));
                                break;
                            default:
                                // Unknown fields are skipped and not kept; skipField returns false
                                // on an end-group tag, which stops the loop.
                                if (((CodedInputStream) arg0).skipField(tag)) {
                                    break;
                                } else {
                                    done = true;
                                    break;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The partly filled message is attached before wrapping, so fields read
                        // before the failure remain visible through the cause.
                        e.setUnfinishedMessage(this);
                        throw new RuntimeException(e);
                    } catch (IOException e2) {
                        // Plain I/O errors are converted to InvalidProtocolBufferException first,
                        // so every failure reaches the caller in the same form.
                        InvalidProtocolBufferException invalidProtocolBufferException = new InvalidProtocolBufferException(e2.getMessage());
                        invalidProtocolBufferException.setUnfinishedMessage(this);
                        throw new RuntimeException(invalidProtocolBufferException);
                    }
                }
                // The parsed values stay in this instance; control falls through to return
                // DEFAULT_INSTANCE below.
                break;
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // Double-checked locking: the volatile read skips the lock once the parser exists,
                // and the second check stops two threads from both creating one.
                if (parser == null) {
                    synchronized (TripRecord.class) {
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            default:
                // Any MethodToInvoke not listed above is rejected.
                throw new UnsupportedOperationException();
        }
        return DEFAULT_INSTANCE;
    }
}
