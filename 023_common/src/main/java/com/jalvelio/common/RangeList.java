/*
 * Holds a strictly ascending set of int ids as merged runs, each stored as a start and a length
 * (end minus start, so 0 means a single id) in parallel fixed-size arrays. When a pair of arrays
 * fills, it moves to the completed lists and a fresh pair is begun. Ids enter through add and
 * addRange, or through fromString and fromStream, and must arrive in ascending order so that
 * adjacent ids merge into the last run. The writers walk the completed arrays and then the current
 * arrays, passing each run through formatRange or writeRange, which can clip runs below a fromId.
 * SequentialQuery answers membership for non-decreasing ids by moving a cursor forward.
 */
package com.jalvelio.common;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.List;
import java.util.OptionalInt;

@SuppressWarnings("Duplicates")
public class RangeList {


    /**
     * Capacity of every start and length array: 8192 by default, or set through the
     * package-private constructor.
     */
    private final int ARRAY_LENGTH;
    /**
     * Full start arrays in fill order; entry k pairs with entry k of completedLengthList, and each
     * array holds exactly ARRAY_LENGTH runs.
     */
    private List<int[]> completedStartList;
    private List<int[]> completedLengthList;
    /**
     * Arrays being filled; null until the first add, which is what isEmpty tests.
     */
    private int[] currentStarts;
    private int[] currentLengths;
    /**
     * Slot of the last run, not a count, so the current arrays hold currentIndex + 1 runs once
     * anything is added.
     */
    private int currentIndex;

    public RangeList() {
        completedStartList = Lists.newArrayList();
        completedLengthList = Lists.newArrayList();
        ARRAY_LENGTH = 8 * 1024;
    }

    RangeList(int array_length) {
        completedStartList = Lists.newArrayList();
        completedLengthList = Lists.newArrayList();
        ARRAY_LENGTH = array_length;
    }

    @FunctionalInterface
    public interface CheckedReaderFunction<T, R> {
        R apply(T t) throws IOException;
    }

    public interface BinaryInput {
        int readControl() throws IOException;

        int readInt() throws IOException;
    }

    /**
     * Appends id by extending the last run or by opening a new run. Example: last run start 5
     * length 2 (5-7) gives nextIdInRange 8; add(8) makes the length 3, add(10) opens run 10 in the
     * next slot, and add(7) throws IllegalArgumentException, so duplicates and descending ids are
     * rejected.
     */
    public RangeList add(int id) {
        if (currentStarts == null) {
            currentStarts = new int[ARRAY_LENGTH];
            currentLengths = new int[ARRAY_LENGTH];
            // The first run sits at slot 0 with length 0, and currentIndex is still 0.
            currentStarts[currentIndex] = id;
        } else {
            int length = currentLengths[currentIndex];
            int nextIdInRange = currentStarts[currentIndex] + length + 1;
            Preconditions.checkArgument(id >= nextIdInRange, "id %s must be greater or equal to %s", id, nextIdInRange);
            if (nextIdInRange == id) {
                currentLengths[currentIndex]++;
            } else {
                currentIndex++;
                // The old arrays are full, so they are handed to the completed lists and the new
                // id becomes slot 0 of a fresh pair.
                if (currentIndex == ARRAY_LENGTH) {
                    completedStartList.add(currentStarts);
                    completedLengthList.add(currentLengths);
                    currentStarts = new int[ARRAY_LENGTH];
                    currentLengths = new int[ARRAY_LENGTH];
                    currentIndex = 0;
                }
                currentStarts[currentIndex] = id;
            }
        }
        return this;
    }

    public boolean isEmpty() {
        return currentStarts == null;
    }

    /**
     * Adds the inclusive run from..to. Example: with last run 5-7 (length 2), addRange(8, 10)
     * finds nextIdInRange 8 and adds 10 - 8 + 1 = 3 to the length, giving 5-10; addRange(12, 14)
     * instead opens run 12 through add and sets its length to 2.
     */
    public RangeList addRange(int from, int to) {
        if (isEmpty()) {
            // add opens slot 0 at from, and then the length is overwritten with the run width.
            add(from);
            currentLengths[0] = to - from;
        } else {
            int nextIdInRange = currentStarts[currentIndex] + currentLengths[currentIndex] + 1;
            if (nextIdInRange == from) {
                currentLengths[currentIndex] += to - from + 1;
            } else {
                // add checks that from lies past the last run and may roll over to a fresh array
                // pair, so the length is set at the new currentIndex afterwards.
                add(from);
                currentLengths[currentIndex] = to - from;
            }
        }
        return this;
    }

    /**
     * Writes the runs at or above fromId as UTF-8 text such as 1-3,5, with a comma before every
     * run after the first one written; runs dropped by formatRange emit no comma.
     */
    public void write(OutputStream stream, int fromId) throws IOException {
        String prefix = "";
        // The extra pass past the completed lists covers the current arrays.
        for (int i = 0; i < completedStartList.size() + 1; i++) {
            int[] starts;
            int[] lengths;
            int count;
            if (i < completedStartList.size()) {
                starts = completedStartList.get(i);
                lengths = completedLengthList.get(i);
                count = ARRAY_LENGTH;
            } else if (isEmpty()) {
                starts = new int[0];
                lengths = new int[0];
                count = currentIndex;
            } else {
                starts = currentStarts;
                lengths = currentLengths;
                count = currentIndex + 1;
            }
            for (int j = 0; j < count; j++) {
                int start = starts[j];
                int length = lengths[j];
                String range = formatRange(prefix, fromId, start, start + length);
                if (range != null) {
                    stream.write(range.getBytes(Charsets.UTF_8));
                    prefix = ",";
                }
            }
        }
    }

    /**
     * Lazily yields the same pieces write would produce, one byte array per run, each with its
     * leading comma. Every call to iterator() starts a fresh walk with its own prefix and
     * positions.
     */
    public Iterable<byte[]> toBytes(int fromId) {
        return () -> new AbstractIterator<byte[]>() {

            private String prefix = "";
            private int i = 0;
            private int[] starts;
            private int[] lengths;
            private int j = 0;
            private int count = 0;

            @Override
            protected byte[] computeNext() {
                while (true) {
                    // j == count means the loaded arrays are used up; i counts array pairs already
                    // loaded, and reaching the completed size + 1 means the current arrays are
                    // done too. The starting values j = count = 0 make the first call load pair 0.
                    if (j == count) {
                        if (i == completedStartList.size() + 1) {
                            return endOfData();
                        } else {
                            if (i < completedStartList.size()) {
                                starts = completedStartList.get(i);
                                lengths = completedLengthList.get(i);
                                count = ARRAY_LENGTH;
                            } else if (isEmpty()) {
                                starts = new int[0];
                                lengths = new int[0];
                                count = currentIndex;
                            } else {
                                starts = currentStarts;
                                lengths = currentLengths;
                                count = currentIndex + 1;
                            }
                        }
                        i++;
                        j = 0;
                    }
                    // A run dropped by formatRange, or an empty pair, falls through to loop again
                    // rather than returning.
                    if (j < count) {
                        int start = starts[j];
                        int length = lengths[j];
                        String range = formatRange(prefix, fromId, start, start + length);
                        j++;
                        if (range != null) {
                            prefix = ",";
                            return range.getBytes(Charsets.UTF_8);
                        }
                    }
                }
            }
        };
    }

    public interface Query {
        boolean contains(int id);
    }

    /**
     * Each query keeps its own cursor, so separate walks need separate queries.
     */
    public Query newSequentialQuery() {
        return new SequentialQuery();
    }

    /**
     * Answers contains for ids given in non-decreasing order. currentId is the smallest stored id
     * not below the largest id asked so far, and bucketIndex and bucketPosition locate the run
     * holding it. The cursor never moves back, so an id below currentId gives false.
     */
    private class SequentialQuery implements Query {

        private int bucketIndex;
        private int bucketPosition;
        private int currentId;
        private boolean done;

        SequentialQuery() {
            // An empty list has no arrays to walk, so the query is done at once and answers false
            // for every id.
            if (RangeList.this.isEmpty()) {
                done = true;
                currentId = -1;
            } else {
                bucketIndex = 0;
                bucketPosition = 0;
                // The first stored id is slot 0 of the first completed array if there is one, and
                // otherwise slot 0 of the current arrays.
                if (RangeList.this.completedStartList.isEmpty()) {
                    currentId = RangeList.this.currentStarts[0];
                } else {
                    currentId = RangeList.this.completedStartList.get(0)[0];
                }
            }
        }

        /**
         * Moves the cursor forward from its current run to the first run whose end is at least id.
         * Example with runs 3-5 and 9: advanceTo(7) passes 3-5 (7 > 5) and stops at 9 with
         * currentId 9; advanceTo(10) passes 9, leaves the last pair and sets done.
         */
        private void advanceTo(int id) {
            while (true) {
                // Index equal to the completed size means the current arrays; one past it means
                // every run lies below id.
                if (bucketIndex > RangeList.this.completedStartList.size()) {
                    done = true;
                    return;
                }
                int[] bucketStarts;
                int[] bucketLengths;
                int bucketSize;
                if (bucketIndex == RangeList.this.completedStartList.size()) {
                    bucketStarts = RangeList.this.currentStarts;
                    bucketLengths = RangeList.this.currentLengths;
                    bucketSize = RangeList.this.currentIndex+1;
                } else {
                    bucketStarts = RangeList.this.completedStartList.get(bucketIndex);
                    bucketLengths = RangeList.this.completedLengthList.get(bucketIndex);
                    // Completed arrays are always full, so their length is the run count.
                    bucketSize = bucketStarts.length;
                }
                do {
                    int start = bucketStarts[bucketPosition];
                    // id falls in the gap before this run, so the cursor rests on the run's start
                    // and contains sees a mismatch.
                    if (id < start) {
                        currentId = start;
                        return;
                    }
                    int end = start + bucketLengths[bucketPosition];
                    if (id <= end) {
                        currentId = id;
                        return;
                    }
                    bucketPosition++;
                } while (bucketPosition < bucketSize);
                bucketIndex++;
                bucketPosition = 0;
            }
        }

        @Override
        public boolean contains(int id) {
            Preconditions.checkArgument(id >= 0, "negative id not allowed");
            if (done) {
                return false;
            } else {
                // Only a larger id moves the cursor; an equal id is answered from the cursor, and
                // a smaller one returns false because the cursor is already past it.
                if (id > currentId) {
                    advanceTo(id);
                }
                // currentId equals id only when advanceTo found id inside a run; a gap leaves the
                // next start there.
                return !done && currentId == id;
            }
        }
    }

    /**
     * Renders the inclusive run start..end as text clipped to ids at or above fromId, or returns
     * null when the whole run lies below fromId. For run 5-10: fromId 7 gives 7-10, fromId 10
     * gives 10, fromId 11 gives null, and fromId 3 gives 5-10; a run whose start equals its end
     * prints as one number.
     */
    private String formatRange(final String prefix, int fromId, int start, int end) {
        if (fromId >= start) {
            if (fromId < end) {
                return prefix + fromId + '-' + end;
            } else if (fromId == end) {
                return prefix + fromId;
            } else {
                return null;
            }
        } else {
            if (start < end) {
                return prefix + start + '-' + end;
            } else {
                return prefix + start;
            }
        }
    }

    /**
     * Counts the characters write would emit for the same fromId. Every character is a digit,
     * comma or minus sign, so the char count equals the UTF-8 byte count.
     */
    public int getLengthInBytes(int fromId) {
        int lengthInBytes = 0;
        String prefix = "";
        for (int i = 0; i < completedStartList.size() + 1; i++) {
            int[] starts;
            int[] lengths;
            int count;
            if (i < completedStartList.size()) {
                starts = completedStartList.get(i);
                lengths = completedLengthList.get(i);
                count = ARRAY_LENGTH;
            } else if (isEmpty()) {
                starts = new int[0];
                lengths = new int[0];
                count = currentIndex;
            } else {
                starts = currentStarts;
                lengths = currentLengths;
                count = currentIndex + 1;
            }
            for (int j = 0; j < count; j++) {
                int start = starts[j];
                int length = lengths[j];
                String range = formatRange(prefix, fromId, start, start + length);
                if (range != null) {
                    lengthInBytes += range.length();
                    prefix = ",";
                }
            }
        }
        return lengthInBytes;
    }

    public String asString() {
        // Integer.MIN_VALUE is not above any start, so no run is clipped or dropped.
        return asString(Integer.MIN_VALUE);
    }

    public String asString(int fromId) {
        StringBuilder output = new StringBuilder();
        String prefix = "";
        for (int i = 0; i < completedStartList.size() + 1; i++) {
            int[] starts;
            int[] lengths;
            int count;
            if (i < completedStartList.size()) {
                starts = completedStartList.get(i);
                lengths = completedLengthList.get(i);
                count = ARRAY_LENGTH;
            } else if (isEmpty()) {
                starts = new int[0];
                lengths = new int[0];
                count = currentIndex;
            } else {
                starts = currentStarts;
                lengths = currentLengths;
                count = currentIndex + 1;
            }
            for (int j = 0; j < count; j++) {
                int start = starts[j];
                int length = lengths[j];
                String range = formatRange(prefix, fromId, start, start + length);
                if (range != null) {
                    output.append(range);
                    prefix = ",";
                }
            }
        }
        return output.toString();
    }

    /**
     * Parses text of the form asString produces, such as 1-3,5. Digits collect in builder, '-'
     * turns them into from, and ',' closes an entry as a range when from is set or as a single id
     * otherwise. Runs must be ascending because add rejects the rest. Any character other than
     * digits, ',' and '-' (spaces included) throws IllegalStateException, and empty input gives an
     * empty list.
     */
    public static RangeList fromString(Reader reader) throws IOException {
        RangeList list = new RangeList();
        StringBuilder builder = new StringBuilder();
        Integer from = null;
        for (; ; ) {
            int read = reader.read();
            if (read < 0) {
                break;
            } else {
                switch ((char) read) {
                    case ',':
                        if (builder.length() == 0) {
                            throw new IllegalStateException("digits expected");
                        }
                        int to = Integer.parseInt(builder.toString());
                        builder.setLength(0);
                        if (from != null) {
                            list.addRange(from, to);
                            from = null;
                        } else {
                            list.add(to);
                        }
                        break;
                    case '-':
                        if (builder.length() == 0) {
                            throw new IllegalStateException("digits expected");
                        }
                        from = Integer.parseInt(builder.toString());
                        builder.setLength(0);
                        break;
                    default:
                        char ch = (char) read;
                        if (!CharMatcher.inRange('0', '9').matches(ch)) {
                            throw new IllegalStateException("unknown character: " + ch);
                        }
                        builder.append(ch);
                        break;
                }
            }
        }
        // The last entry has no trailing comma, so it is closed here; a dangling '-', as in 5-,
        // throws.
        if (from != null || builder.length() > 0) {
            if (builder.length() == 0) {
                throw new IllegalStateException("digits expected");
            }
            if (from != null) {
                list.addRange(from, Integer.parseInt(builder.toString()));
            } else {
                list.add(Integer.parseInt(builder.toString()));
            }
        }
        return list;
    }

    /*
     * Build list from binary stream with the following format:
     *
     * Entry      Control Byte   Contents
     * ----------------------------------------------
     * Range      0              from int, to_inclusive int
     * Single Id  1              id int
     * Heartbeat  2              none
     * EOF        3              none
     */
    public static RangeList fromStream(InputStream inputStream, CheckedReaderFunction<BinaryInput, OptionalInt> checkedReaderFunction) throws IOException {
        // Closing the DataInputStream also closes inputStream; read() yields -1 at end of stream,
        // which the other overload treats as EOS.
        try( DataInputStream dis = new DataInputStream(inputStream) ) {
            return fromStream(new BinaryInput() {
                @Override
                public int readControl() throws IOException {
                    return dis.read();
                }

                @Override
                public int readInt() throws IOException {
                    return dis.readInt();
                }
            }, checkedReaderFunction);
        }
    }

    /**
     * Calls checkedReaderFunction once first and ignores its result, so it can consume a header
     * ahead of the entries. It then reads control bytes, skipping heartbeats, and adds each range
     * or single id until a control that is neither. Only EOF returns the list; -1 or any other
     * value throws IOException.
     */
    public static RangeList fromStream(BinaryInput input, CheckedReaderFunction<BinaryInput, OptionalInt> checkedReaderFunction) throws IOException {
        RangeList list = new RangeList();

        checkedReaderFunction.apply(input);

        int control;
        final int RANGE = 0;
        final int SINGLE = 1;
        final int HEARTBEAT = 2;
        final int EOF = 3;
        final int EOS = -1;

        // heartbeats carry no data and are skipped
        while ((control = input.readControl()) == HEARTBEAT) {
        }
        for (; ; ) {
            if (control == SINGLE) {
                int id = input.readInt();
                list.add(id);
            } else if (control == RANGE) {
                int from = input.readInt();
                int to = input.readInt();
                list.addRange(from, to);
            } else {
                break;
            }
            // Heartbeats may appear between entries as well as before the first.
            while ((control = input.readControl()) == HEARTBEAT) {
            }
        }
        if (control == EOF) {
            return list;
        } else if (control == EOS) {
            throw new IOException("End of stream before EOF control byte was read");
        } else {
            throw new IOException("Unexpected control byte " + control + " in range list stream");
        }
    }

    /**
     * Writes every run at or above fromId in the binary format fromStream reads, then the EOF byte
     * 3. The DataOutputStream is neither flushed nor closed here, so outputStream stays open for
     * the caller.
     */
    public void toStream(OutputStream outputStream, int fromId) throws IOException {
        DataOutputStream dos = new DataOutputStream(outputStream);
        for (int i = 0; i < completedStartList.size() + 1; i++) {
            int[] starts;
            int[] lengths;
            int count;
            if (i < completedStartList.size()) {
                starts = completedStartList.get(i);
                lengths = completedLengthList.get(i);
                count = ARRAY_LENGTH;
            } else if (isEmpty()) {
                starts = new int[0];
                lengths = new int[0];
                count = currentIndex;
            } else {
                starts = currentStarts;
                lengths = currentLengths;
                count = currentIndex + 1;
            }
            for (int j = 0; j < count; j++) {
                int start = starts[j];
                int length = lengths[j];
                writeRange(dos, fromId, start, start + length);
            }
        }
        dos.write(3);
    }

    /**
     * Binary counterpart of formatRange. A run of two or more ids becomes control 0 with its first
     * and inclusive last id, a single id becomes control 1 with the id, and a run wholly below
     * fromId writes nothing.
     */
    private void writeRange(DataOutputStream dos, int fromId, int start, int end) throws IOException {
        if (fromId >= start) {
            if (fromId < end) {
                dos.write(0);
                dos.writeInt(fromId);
                dos.writeInt(end);
            } else if (fromId == end) {
                dos.write(1);
                dos.writeInt(fromId);
            }
        } else {
            if (start < end) {
                dos.write(0);
                dos.writeInt(start);
                dos.writeInt(end);
            } else {
                dos.write(1);
                dos.writeInt(start);
            }
        }
    }

}
