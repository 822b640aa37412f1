/*
 * Protocol buffer lite message with three optional fields: an int32 at field 1 kept in e, a
 * fixed64 at field 2 kept in f, and a string at field 3 kept in g. Presence bits in d record which
 * fields were set. Serialization and size both emit only present fields plus any unknown fields.
 * dynamicMethod answers the runtime's requests to create instances and builders, merge and parse.
 * One immutable default instance, h, backs the builder and the lazily made parser.
 */
package com.google.firebase.remoteconfig.m;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class g_2 extends
    GeneratedMessageLite<g_2, g_2.a_2> implements
    MessageLiteOrBuilder {
  private g_2() {
    g = "";
  }
  /**
   * Bit 0x1 marks e present, 0x2 marks f and 0x4 marks g. Parsing sets the bits and merging ORs in
   * the other message's bits.
   */
  private int d;
  private int e;
  private long f;
  private String g;
  /**
   * Returns the parser that GET_PARSER builds once from the default instance.
   */
  public static Parser<g_2> F() {
    return h.getParserForType();
  }

  public boolean C() {
    return ((d & 0x00000002) == 0x00000002);
  }

  public boolean D() {
    return ((d & 0x00000004) == 0x00000004);
  }

  public boolean E() {
    return ((d & 0x00000001) == 0x00000001);
  }

  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (((d & 0x00000001) == 0x00000001)) {
      output.writeInt32(1, e);
    }
    if (((d & 0x00000002) == 0x00000002)) {
      output.writeFixed64(2, f);
    }
    if (((d & 0x00000004) == 0x00000004)) {
      output.writeString(3, g);
    }
    unknownFields.writeTo(output);
  }

  /**
   * The result is cached in memoizedSerializedSize, where -1 means not yet computed. With only e =
   * 150 set, the size is 1 tag byte plus 2 varint bytes, 3 in all. A present f always adds 9
   * bytes: 1 tag byte plus 8 fixed bytes.
   */
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (((d & 0x00000001) == 0x00000001)) {
      size += CodedOutputStream
        .computeInt32Size(1, e);
    }
    if (((d & 0x00000002) == 0x00000002)) {
      size += CodedOutputStream
        .computeFixed64Size(2, f);
    }
    if (((d & 0x00000004) == 0x00000004)) {
      size += CodedOutputStream
        .computeStringSize(3, g);
    }
    size += unknownFields.getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new g_2();
      }
      case IS_INITIALIZED: {
        return h;
      }
      case MAKE_IMMUTABLE: {
        return null;
      }
      case NEW_BUILDER: {
        return new a_2();
      }
      // Each field takes the other message's value according to the visitor and both presence
      // flags. The presence bits are combined only for the merge visitor.
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        g_2 other = (g_2) arg1;
        e = visitor.visitInt(E(), e,
            other.E(), other.e);
        f = visitor.visitLong(C(), f,
            other.C(), other.f);
        g = visitor.visitString(D(), g,
            other.D(), other.g);
        if (visitor == MergeFromVisitor.INSTANCE) {
          d |= other.d;
        }
        return this;
      }
      case MERGE_FROM_STREAM: {
        CodedInputStream input =
            (CodedInputStream) arg0;
        ExtensionRegistryLite extensionRegistry =
            (ExtensionRegistryLite) arg1;
        boolean done = false;
        while (!done) {
          try {
            int tag = input.readTag();
            // A tag holds the field number and wire type: 8 = field 1 varint,
            // 17 = field 2 fixed 64-bit, 26 = field 3 length-delimited.
            switch (tag) {
              // A tag of 0 marks the end of the input.
              case 0:
                done = true;
                break;
              default: {
                // Unrecognized tags are kept in unknownFields. Parsing stops when
                // parseUnknownField returns false.
                if (!parseUnknownField(tag, input)) {
                  done = true;
                }
                break;
              }
              case 8: {
                d |= 0x00000001;
                e = input.readInt32();
                break;
              }
              case 17: {
                d |= 0x00000002;
                f = input.readFixed64();
                break;
              }
              case 26: {
                // The string is read before its presence bit is set, so a read that throws leaves
                // field 3 marked absent.
                String s = input.readString();
                d |= 0x00000004;
                g = s;
                break;
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // Parse failures are rethrown unchecked and carry the partly filled message.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this));
          }
        }
        break;
      }
      case GET_DEFAULT_INSTANCE: {
        return h;
      }
      case GET_PARSER: {
        // Double-checked locking on the volatile field i creates the parser only once, even across
        // threads.
        if (g_2.i == null) {
          synchronized (g_2.class) {
            if (g_2.i == null) {
              g_2.i = new DefaultInstanceBasedParser<>(h);
            }
          }
        }
        return g_2.i;
      }
      default:
        throw new UnsupportedOperationException();
    }
    return h;
  }
  /**
   * Created and made immutable in the static block; it is the prototype for builders and the
   * parser.
   */
  private static final g_2 h;
  private static volatile Parser<g_2> i;
  public static final class a_2 extends
      GeneratedMessageLite.Builder<
        g_2, a_2> implements
      MessageLiteOrBuilder {
    private a_2() {
      super(h);
    }

  }
  static {
    h = new g_2();
    h.makeImmutable();
  }
}
