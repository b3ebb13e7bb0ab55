/*
 * A protobuf-style message with a single repeated field 1 holding Track2 items, read from a stream
 * through PARSER and assembled or combined through Builder. Both parsing and buildPartial freeze
 * the items list with Collections.unmodifiableList. The builder copies its list only on the first
 * change after sharing it, which it tracks with bit 1 of bitField. Serialized size and
 * initialization state are each computed once and stored, with -1 meaning not yet known.
 */
package app.proto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.reflect.jvm.internal.impl.protobuf.CodedOutputStream;
import kotlin.reflect.jvm.internal.impl.protobuf.InvalidProtocolBufferException;

public final class PackageMessage extends kotlin.reflect.jvm.internal.impl.protobuf.h_2
        implements kotlin.reflect.jvm.internal.impl.protobuf.o_2 {
    /**
     * Each parse constructs a new PackageMessage directly from the input stream.
     */
    public static kotlin.reflect.jvm.internal.impl.protobuf.p_2 PARSER = new kotlin.reflect.jvm.internal.impl.protobuf.b_2() {
        @Override
        public PackageMessage b(kotlin.reflect.jvm.internal.impl.protobuf.e input,
                kotlin.reflect.jvm.internal.impl.protobuf.f extensionRegistry) throws InvalidProtocolBufferException {
            return new PackageMessage(input, extensionRegistry);
        }
    };
    /**
     * Created in the static block with an empty list; mergeFrom matches it by identity and skips
     * it.
     */
    private static final PackageMessage defaultInstance;
    private List<Track2> items;
    /**
     * -1 means unknown, 1 means initialized and 0 means not initialized.
     */
    private byte memoizedIsInitialized;
    private int memoizedSerializedSize;
    private final kotlin.reflect.jvm.internal.impl.protobuf.d_2 unknownFields;

    private PackageMessage(kotlin.reflect.jvm.internal.impl.protobuf.e input,
            kotlin.reflect.jvm.internal.impl.protobuf.f extensionRegistry) throws InvalidProtocolBufferException {
        this.memoizedIsInitialized = (byte) -1;
        this.memoizedSerializedSize = -1;
        initFields();
        kotlin.reflect.jvm.internal.impl.protobuf.d_2.b_2 unknownFieldsOutput = kotlin.reflect.jvm.internal.impl.protobuf.d_2.m();
        CodedOutputStream unknownFieldsStream = CodedOutputStream.I(unknownFieldsOutput, 1);
        boolean done = false;
        // Bit 1 is set once items has been replaced by a fresh ArrayList, so the list is created
        // only when the first item arrives.
        int mutableBits = 0;
        while (!done) {
            try {
                try {
                    int tag = input.J();
                    // A tag of 0 ends the loop.
                    if (tag != 0) {
                        // field 1, length-delimited: one item
                        if (tag == 10) {
                            if ((mutableBits & 1) != 1) {
                                this.items = new ArrayList<>();
                                mutableBits |= 1;
                            }
                            this.items.add((Track2) input.t(Track2.PARSER, extensionRegistry));
                            continue;
                        }
                        // Any tag other than 10 goes to k along with the stream that collects
                        // unknown fields; true continues reading, and false ends the loop.
                        if (k(input, unknownFieldsStream, extensionRegistry, tag)) {
                            continue;
                        }
                    }
                    done = true;
                } catch (InvalidProtocolBufferException e) {
                    throw e.i(this);
                } catch (IOException e) {
                    // Other I/O failures are turned into InvalidProtocolBufferException with the
                    // same message.
                    throw new InvalidProtocolBufferException(e.getMessage()).i(this);
                }
            } catch (Throwable e) {
                // On any failure the same finishing steps as the normal path run, freezing items
                // and closing the unknown-field output, before the throwable is rethrown.
                if ((mutableBits & 1) == 1) {
                    this.items = Collections.unmodifiableList(this.items);
                }
                try {
                    unknownFieldsStream.H();
                } catch (IOException ignored) {
                } finally {
                    this.unknownFields = unknownFieldsOutput.l();
                }
                g();
                throw e;
            }
        }
        if ((mutableBits & 1) == 1) {
            this.items = Collections.unmodifiableList(this.items);
        }
        try {
            unknownFieldsStream.H();
        } catch (IOException ignored) {
        } finally {
            this.unknownFields = unknownFieldsOutput.l();
        }
        g();
    }

    public static final class Builder extends kotlin.reflect.jvm.internal.impl.protobuf.h_2.b_2
            implements kotlin.reflect.jvm.internal.impl.protobuf.o_2 {
        /**
         * Bit 1 means items is the builder's own mutable ArrayList. Masking with -2 (binary
         * ...11111110) clears only that bit.
         */
        private int bitField;
        private List<Track2> items;

        private Builder() {
            this.items = Collections.emptyList();
            maybeForceBuilderInitialization();
        }

        private static Builder create() {
            return new Builder();
        }

        /**
         * Copies the list on the first change after it was shared or frozen, so a list handed to a
         * message is never modified.
         */
        private void ensureItemsMutable() {
            if ((this.bitField & 1) != 1) {
                this.items = new ArrayList<>(this.items);
                this.bitField |= 1;
            }
        }

        private void maybeForceBuilderInitialization() {
        }

        @Override
        public kotlin.reflect.jvm.internal.impl.protobuf.h_2.b_2 f(kotlin.reflect.jvm.internal.impl.protobuf.h_2 message) {
            return mergeFrom((PackageMessage) message);
        }

        @Override
        public PackageMessage build() {
            // Throws whatever a_2.a_3.c returns when the built message is not initialized.
            PackageMessage buildPartial = buildPartial();
            if (buildPartial.isInitialized()) {
                return buildPartial;
            }
            throw kotlin.reflect.jvm.internal.impl.protobuf.a_2.a_3.c(buildPartial);
        }

        /**
         * The message receives the same frozen list, and bit 1 is cleared so that a later change
         * to the builder copies the list first.
         */
        public PackageMessage buildPartial() {
            PackageMessage packageMessage = new PackageMessage(this);
            if ((this.bitField & 1) == 1) {
                this.items = Collections.unmodifiableList(this.items);
                this.bitField &= -2;
            }
            packageMessage.items = this.items;
            return packageMessage;
        }

        @Override
        public Builder clone() {
            // The new builder takes over this builder's frozen list and copies it only on its
            // first change.
            return create().mergeFrom(buildPartial());
        }

        public Builder mergeFrom(PackageMessage packageMessage) {
            if (packageMessage == PackageMessage.getDefaultInstance()) {
                return this;
            }
            // An empty builder list adopts the message's list without copying; otherwise the list
            // is copied and appended to, so 2 existing items plus 3 incoming give 5.
            if (!packageMessage.items.isEmpty()) {
                if (this.items.isEmpty()) {
                    this.items = packageMessage.items;
                    this.bitField &= -2;
                } else {
                    ensureItemsMutable();
                    this.items.addAll(packageMessage.items);
                }
            }
            g(d().c(packageMessage.unknownFields));
            return this;
        }

        @Override
        public Builder h(kotlin.reflect.jvm.internal.impl.protobuf.e input,
                kotlin.reflect.jvm.internal.impl.protobuf.f extensionRegistry) throws InvalidProtocolBufferException {
            PackageMessage packageMessage = null;
            try {
                try {
                    PackageMessage parsed = (PackageMessage) PackageMessage.PARSER.b(input, extensionRegistry);
                    if (parsed != null) {
                        mergeFrom(parsed);
                    }
                    return this;
                } catch (InvalidProtocolBufferException e) {
                    packageMessage = (PackageMessage) e.a();
                    throw e;
                }
            } finally {
                // keep whatever was parsed before the failure
                if (packageMessage != null) {
                    mergeFrom(packageMessage);
                }
            }
        }
    }

    static {
        // This constructor skips parsing, and initFields then gives the default instance an empty
        // item list.
        PackageMessage packageMessage = new PackageMessage(true);
        defaultInstance = packageMessage;
        packageMessage.initFields();
    }

    private PackageMessage(boolean noInit) {
        this.memoizedIsInitialized = (byte) -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = kotlin.reflect.jvm.internal.impl.protobuf.d_2.h;
    }

    public static PackageMessage getDefaultInstance() {
        return defaultInstance;
    }

    private void initFields() {
        this.items = Collections.emptyList();
    }

    public static Builder newBuilder() {
        return Builder.create();
    }

    public static Builder newBuilder(PackageMessage packageMessage) {
        return newBuilder().mergeFrom(packageMessage);
    }

    @Override
    public void a(CodedOutputStream codedOutputStream) {
        // Fills the size memo before any bytes are written.
        getSerializedSize();
        for (int i = 0; i < this.items.size(); i++) {
            // Each item is passed with field number 1, the same field that the parser reads under
            // tag 10.
            codedOutputStream.c0(1, this.items.get(i));
        }
        codedOutputStream.h0(this.unknownFields);
    }

    @Override
    public int getSerializedSize() {
        // Computed once, as the per-item sizes plus the unknown-field size; the memo is never
        // reset afterwards.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        int total = 0;
        for (int i = 0; i < this.items.size(); i++) {
            total += CodedOutputStream.r(1, this.items.get(i));
        }
        int result = total + this.unknownFields.size();
        this.memoizedSerializedSize = result;
        return result;
    }

    @Override
    public final boolean isInitialized() {
        byte initialized = this.memoizedIsInitialized;
        if (initialized == 1) {
            return true;
        }
        if (initialized == 0) {
            return false;
        }
        this.memoizedIsInitialized = (byte) 1;
        return true;
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Returns the stored list, which is either the shared empty list or one made unmodifiable by
     * parsing or by buildPartial.
     */
    public List<Track2> getItemList() {
        return this.items;
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    @Override
    public Builder toBuilder() {
        return newBuilder(this);
    }

    /**
     * items is not set here; buildPartial assigns it right after this constructor runs.
     */
    private PackageMessage(kotlin.reflect.jvm.internal.impl.protobuf.h_2.b_2 builder) {
        super(builder);
        this.memoizedIsInitialized = (byte) -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = builder.d();
    }
}
