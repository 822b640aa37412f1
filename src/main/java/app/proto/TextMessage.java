/*
 * Wraps one string in a protobuf-lite message: a non-empty value is written as field 1, and
 * parsing reads field 1 back while skipping any other field. A single frozen default instance,
 * built in the static block, backs the builder, the lazily created parser and the fallback value
 * that dynamicMethod returns. GeneratedMessageLite drives the class through dynamicMethod, which
 * creates instances, merges through a visitor and reads from a CodedInputStream. writeTo and
 * getSerializedSize must apply the same test so that the reported size matches the bytes written.
 * TripRecord holds these messages as its repeated field 13.
 */
package app.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class TextMessage extends GeneratedMessageLite<TextMessage, TextMessage.Builder> implements MessageLiteOrBuilder {
    private static final TextMessage DEFAULT_INSTANCE;
    /**
     * Built lazily in GET_PARSER under double-checked locking; volatile, so a thread that sees it
     * non-null also sees it fully constructed.
     */
    private static volatile Parser<TextMessage> parser;
    private String value_ = "";

    public static final class Builder extends GeneratedMessageLite.Builder<TextMessage, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(TextMessage.DEFAULT_INSTANCE);
        }
    }

    static {
        TextMessage textMessage = new TextMessage();
        DEFAULT_INSTANCE = textMessage;
        textMessage.makeImmutable();
    }

    private TextMessage() {
    }

    public static Parser<TextMessage> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * A default value is omitted: an empty string writes nothing, so a message holding only an
     * empty value serializes to zero bytes.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        if (!this.value_.isEmpty()) {
            output.writeString(1, this.value_);
        }
    }

    public int getSerializedSize() {
        // memoizedSerializedSize starts at -1 in GeneratedMessageLite, meaning not yet computed;
        // any other value is returned as is.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (!this.value_.isEmpty()) {
            // Example: "abc" costs 1 tag byte, 1 length byte and 3 data bytes, giving 5.
            size += CodedOutputStream.computeStringSize(1, this.value_);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new TextMessage();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                TextMessage other = (TextMessage) arg1;
                // Presence is tested as non-emptiness, so an empty string counts as unset on
                // either side.
                this.value_ = visitor.visitString(!this.value_.isEmpty(), this.value_, !other.value_.isEmpty(), other.value_);
                MergeFromVisitor mergeFromVisitor = MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        // readTag returns 0 at end of input; tag 10 is field 1 with wire type 2,
                        // length-delimited (1 << 3 | 2).
                        int tag = ((CodedInputStream) arg0).readTag();
                        if (tag != 0) {
                            if (tag == 10) {
                                this.value_ = ((CodedInputStream) arg0).readStringRequireUtf8();
                                continue;
                            } else if (((CodedInputStream) arg0).skipField(tag)) {
                                continue;
                            }
                        }
                        // Reached on tag 0, or when skipField returns false; either case ends the
                        // loop.
                        done = true;
                    } catch (InvalidProtocolBufferException e) {
                        // The partly filled message is attached before wrapping, so whoever
                        // unwraps the cause can see what was read before the failure.
                        e.setUnfinishedMessage(this);
                        throw new RuntimeException(e);
                    } catch (IOException e2) {
                        InvalidProtocolBufferException invalidProtocolBufferException = new InvalidProtocolBufferException(e2.getMessage());
                        invalidProtocolBufferException.setUnfinishedMessage(this);
                        throw new RuntimeException(invalidProtocolBufferException);
                    }
                }
                break;
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                if (parser == null) {
                    synchronized (TextMessage.class) {
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
        return DEFAULT_INSTANCE;
    }
}
