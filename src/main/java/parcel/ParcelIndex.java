package parcel;

import app.passkey.GlConstants;

import android.os.Parcel;
import android.util.SparseIntArray;

import slots.ParcelSlot;

/**
 * A {@link ParcelBase} over an android {@link Parcel}.
 *
 * <p>Each record is stored as its length, its key and its data.
 * {@link #beginRecord} writes the header of a new record and fills in the
 * length of the previous one; {@link #seek} walks the records from the
 * current position until the requested key is found or the end is reached.
 *
 * <p>{@link #slice()} creates a child over the same parcel that starts at the
 * parcel's current data position.
 */
public final class ParcelIndex extends ParcelBase {

    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public int position;
    public int currentKey = -1;
    public final String indent;

    public final SparseIntArray offsets = new SparseIntArray();
    public int lastKey = -1;

    public ParcelIndex(Parcel parcel) {
        // Covers the parcel from its current data position to its data size, at the top indent
        // level.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ParcelSlot(0), new ParcelSlot(0), new ParcelSlot(0));
    }

    public ParcelIndex(Parcel parcel, int startPosition, int endPosition, String indent, ParcelSlot firstSlot, ParcelSlot secondSlot, ParcelSlot thirdSlot) {
        super(firstSlot, secondSlot, thirdSlot);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;

        this.position = startPosition;
        this.indent = indent;
    }

    @Override
    public final ParcelIndex slice() {
        // After a successful seek the parcel sits just past that record's header and position at
        // the record's end, so the child spans that record's data. Before any seek it spans to
        // this index's end.
        var copy = parcel.dataPosition();
        return new ParcelIndex(
                parcel, copy,
                position == startPosition ? endPosition : position,
                GlConstants.appendTwo(new java.lang.StringBuilder(), indent, "  "),
                this.firstSlot,
                this.secondSlot,
                this.thirdSlot
        );
    }

    @Override
    public final boolean seek(int key) {
        while (position < endPosition) {
            if (currentKey == key) {
                return true;
            } else if (currentKey > key) {
                // already past the key in numeric order
                return false;
            } else {
                // The stored length counts from the header start, so adding it moves position onto
                // the next header. A zero length marks the newest record, which runs to the end.
                var start = position;
                Parcel source = parcel;
                source.setDataPosition(start);
                var length = source.readInt();
                currentKey = source.readInt();
                position = length > 0 ? position + length : endPosition;
            }
        }
        return currentKey == key;
    }

    @Override
    public final void beginRecord(int key) {
        var offset = offsets;

        var previousKey = lastKey;
        if (previousKey >= 0) {
            // write the finished record's length into its header
            var index = offset.get(previousKey);
            var parcel1 = parcel;
            var current = parcel1.dataPosition();
            parcel1.setDataPosition(index);
            parcel1.writeInt(current - index);
            parcel1.setDataPosition(current);
        }

        lastKey = key;
        // The header offset is kept so the next call can patch in this record's length. The newest
        // record keeps length 0 until another record begins.
        offset.put(key, parcel.dataPosition());

        var target = parcel;
        // Placeholder length, overwritten when the record is finished.
        target.writeInt(0);
        target.writeInt(key);
    }
}
