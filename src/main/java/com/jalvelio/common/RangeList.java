/*
 * Stores a growing, ascending set of int ids as runs, each a start and a length, where a single id
 * has length 0. Runs sit in fixed-size buckets: full buckets move to two parallel lists, and the
 * newest bucket fills in place. The set is built with ascending ids through add and addRange. It
 * can be read back as text such as 5-7,10 or as a binary control-byte stream, optionally clipped
 * to ids from a given value. It can also be probed in ascending order by a sequential query.
 */
package com.jalvelio.common;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.List;

/**
 * <p>Contains lists of ranges of ids. Optimized for appending of ids. The {@link #add(int) add} method will throw
 * an exception if appending of ids is not supported.</p>
 * <p>It is also possible to add Ranges of Ids, i.e. lets say Ids between 100 to 100120 were skipped, a range of Ids
 * such as 100-100120 can be added to the RangeList instead of running a loop from 100-100120 to add each singular
 * Id.</p>
 *
 **/
public class RangeList {

    /**
     * Capacity of every bucket; completed buckets are always exactly full.
     */
    private final int ARRAY_LENGTH;
    /**
     * Full buckets in creation order; the start list and the length list share indexes.
     */
    private List<int[]> completedStartList = Lists.newArrayList();
    private List<int[]> completedLengthList = Lists.newArrayList();

    /**
     * Null until the first add, which is what isEmpty checks.
     */
    private int[] currentStarts;
    private int[] currentLengths;
    /**
     * Slot of the last run in the current bucket, not the number of runs; it stays 0 while the
     * list is empty.
     */
    private int currentIndex;

    /**
     * Control bytes of the binary form: RANGE is followed by two ints, SINGLE by one, HEARTBEAT by
     * none, and EOF ends the list.
     */
    private static final int RANGE = 0;
    private static final int SINGLE = 1;
    private static final int HEARTBEAT = 2;
    private static final int EOF = 3;
    /**
     * The value InputStream.read returns at end of stream, used to report a truncated stream.
     */
    private static final int EOS = -1;

    public RangeList() {
        ARRAY_LENGTH = 8192;
    }

    /**
     * use smaller array length for unit tests to keep check the corner cases!
     *
     * @param arrayLength usually 8192, but smaller for unit tests
     */
    RangeList(int arrayLength) {
        ARRAY_LENGTH = arrayLength;
    }

    /**
     * @param id To support optimal set in ranges, a new id must be greater than the previous one.
     * @return builder
     * @throws IllegalArgumentException in case id's are not inside range
     */
    public RangeList add(int id) {
        // The first id starts run 0 with length 0 in fresh buckets; no ordering check applies.
        if (currentStarts == null) {
            currentStarts = new int[ARRAY_LENGTH];
            currentLengths = new int[ARRAY_LENGTH];
            currentStarts[currentIndex] = id;
            return this;
        }

        int length = currentLengths[currentIndex];
        // The id just past the last run, for example 7 for a run starting at 5 with length 1.
        int nextIdInRange = currentStarts[currentIndex] + length + 1;
        // Ids already covered or lower are rejected, so adding 6 after the run 5-6 throws
        // IllegalArgumentException.
        checkArgument(id >= nextIdInRange, "id %s must be greater or equal to %s", id, nextIdInRange);
        // Adding exactly the next id extends the run, so 5, 6, 7 becomes one run of length 2; a
        // gap such as 10 opens a new run.
        if (nextIdInRange == id) {
            currentLengths[currentIndex]++;
        } else {
            currentIndex++;
            // A full bucket is moved to the completed lists and a new one starts at slot 0; with
            // length 8192, the 8193rd run lands in a second bucket.
            if (currentIndex == ARRAY_LENGTH) {
                completedStartList.add(currentStarts);
                completedLengthList.add(currentLengths);
                currentStarts = new int[ARRAY_LENGTH];
                currentLengths = new int[ARRAY_LENGTH];
                currentIndex = 0;
            }
            currentStarts[currentIndex] = id;
        }
        return this;
    }

    public boolean isEmpty() {
        return currentStarts == null;
    }

    /**
     *
     * @param from Id of range start, included.
     * @param to Id of range end, included.
     *
     * @return builder
     */
    public RangeList addRange(int from, int to) {

        //if list is empty, new range is simply added to list
        if (isEmpty()) {
            add(from);
            // The length is end minus start, so addRange(3, 8) on an empty list gives a run at 3
            // with length 5.
            currentLengths[0] = to - from;
            return this;
        }

        int nextIdInRange = currentStarts[currentIndex] + currentLengths[currentIndex] + 1;
        // A range starting right after the last run joins it: the run 5-7 plus addRange(8, 12)
        // grows the length from 2 by 5 to 7, giving 5-12.
        if (nextIdInRange == from) {
            currentLengths[currentIndex] += to - from + 1;
        } else {
            //TODO: ideally this scenario should also merge ranges instead of adding new range
            add(from);
            // add(from) has opened a new run with length 0, rejecting a from below the next free
            // id; its length is now set to span the range.
            currentLengths[currentIndex] = to - from;
        }
        return this;
    }

    /**
     * Writes the ranges starting from the given id as comma separated UTF-8 text.
     */
    public void write(OutputStream stream, int fromId) throws IOException {
        String prefix = "";
        // The extra last pass covers the current bucket after the completed ones.
        for (int i = 0; i < completedStartList.size() + 1; i++) {
            int[] starts, lengths;
            int count;
            if (i < completedStartList.size()) {
                starts = completedStartList.get(i);
                lengths = completedLengthList.get(i);
                count = ARRAY_LENGTH;
            } else if (isEmpty()) {
                starts = new int[0];
                lengths = new int[0];
                // While empty, currentIndex is still 0, so the last pass writes nothing.
                count = currentIndex;
            } else {
                starts = currentStarts;
                lengths = currentLengths;
                // currentIndex is the last used slot, hence the plus one.
                count = currentIndex + 1;
            }
            for (int j = 0; j < count; j++) {
                int start = starts[j];
                int length = lengths[j];
                String range = formatRange(prefix, fromId, start, start + length);
                if (range != null) {
                    stream.write(range.getBytes(Charsets.UTF_8));
                    // Only runs that produced text switch the prefix, so runs skipped by fromId
                    // leave no stray comma.
                    prefix = ",";
                }
            }
        }
    }

    public interface Query {
        boolean contains(int id);
    }

    /**
     * Answers membership for probes in non-decreasing order by keeping a cursor into the runs. The
     * cursor never moves back, so a probe below an earlier one is answered against the later
     * position.
     */
    private class SequentialQuery implements Query {

        /**
         * A bucketIndex equal to the completed list size stands for the current bucket;
         * bucketPosition is the run within it.
         */
        private int bucketIndex;
        private int bucketPosition;
        private boolean done;
        /**
         * Smallest id not yet ruled out: the last probe if it lay inside a run, otherwise the
         * start of the next run.
         */
        private int currentId;

        SequentialQuery() {
            // An empty list answers false to everything.
            if (isEmpty()) {
                done = true;
                currentId = -1;
                return;
            }
            bucketIndex = 0;
            bucketPosition = 0;
            if (completedStartList.isEmpty()) {
                currentId = currentStarts[0];
            } else {
                currentId = completedStartList.get(0)[0];
            }
        }

        private void advanceTo(int id) {
            while (true) {
                // Past the current bucket no runs remain, so every later probe is false.
                if (bucketIndex > completedStartList.size()) {
                    done = true;
                    return;
                }
                int[] bucketStarts, bucketLengths;
                int bucketSize;
                if (bucketIndex == completedStartList.size()) {
                    bucketStarts = currentStarts;
                    bucketLengths = currentLengths;
                    bucketSize = currentIndex + 1;
                } else {
                    bucketStarts = completedStartList.get(bucketIndex);
                    bucketLengths = completedLengthList.get(bucketIndex);
                    // Completed buckets are full, so their whole array is scanned.
                    bucketSize = bucketStarts.length;
                }
                do {
                    int start = bucketStarts[bucketPosition];
                    // The id falls in the gap before this run; the run's start becomes the next
                    // candidate, and the id is reported missing.
                    if (id < start) {
                        currentId = start;
                        return;
                    }
                    int end = start + bucketLengths[bucketPosition];
                    // With runs 5-7 and 10, probing 6 stops here with currentId 6, while probing 8
                    // moves on and stops at start 10.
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
            checkArgument(id >= 0, "negative id not allowed");

            if (done) {
                return false;
            }
            // Probes not above currentId need no scan: with runs 5-7 and 10 and currentId 10,
            // probing 9 returns false at once.
            if (id > currentId) {
                advanceTo(id);
            }
            return !done && currentId == id;
        }
    }

    public Query newSequentialQuery() {
        return new SequentialQuery();
    }

    /**
     *
     * @param fromId Only ids starting from this value are included.
     * @return Iterable(byte[]) encoding the list of ranges and singles that were added via {@link #add(int)}.
     */
    public Iterable<byte[]> toBytes(int fromId) {
        // Each call to iterator starts a fresh walk over the buckets as they are at that time, so
        // the iterable can be read more than once.
        return () -> new AbstractIterator<byte[]>() {

            private String prefix = "";
            // i is the next bucket to load and j the next run within the loaded one; both start at
            // 0 with count 0, so the first call loads bucket 0.
            private int i;
            private int[] starts;
            private int[] lengths;
            private int j;
            private int count;

            @Override
            protected byte[] computeNext() {
                while (true) {
                    if (j == count) {
                        // All completed buckets and the current one have been loaded and used up.
                        if (i == completedStartList.size() + 1) {
                            return endOfData();
                        }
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
                        // The current bucket counts as index completedStartList.size(), so i
                        // reaching size plus one marks the end.
                        i++;
                        j = 0;
                    }

                    if (j < count) {
                        int start = starts[j];
                        int length = lengths[j];
                        String range = formatRange(prefix, fromId, start, start + length);
                        j++;
                        // Runs below fromId give null and the loop moves on. Each returned array
                        // is one run, with a leading comma after the first, so joining them gives
                        // what write produces.
                        if (range != null) {
                            prefix = ",";
                            return range.getBytes(Charsets.UTF_8);
                        }
                    }
                }
            }
        };
    }

    /**
     * Clips the run start-end to ids at or above fromId. For the run 5-9, fromId 7 gives 7-9,
     * fromId 9 gives 9, fromId 10 gives null and fromId 3 gives 5-9; a run of length 0 prints as
     * one number.
     */
    private String formatRange(String prefix, int fromId, int start, int end) {
        if (fromId >= start) {
            if (fromId < end) {
                return prefix + fromId + '-' + end;
            } else if (fromId == end) {
                return prefix + fromId;
            }
        } else {
            if (start < end) {
                return prefix + start + '-' + end;
            } else {
                return prefix + start;
            }
        }
        return null;
    }

    /**
     * Counts characters, which equal UTF-8 bytes because the text holds only ASCII digits, minus
     * signs and commas, so the result matches what write produces for the same fromId.
     */
    public int getLengthInBytes(int fromId) {
        int lengthInBytes = 0;
        String prefix = "";
        for (int i = 0; i < completedStartList.size() + 1; i++) {
            int[] starts, lengths;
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
        // Integer.MIN_VALUE is at or below every start, so no run is clipped.
        return asString(Integer.MIN_VALUE);
    }

    public String asString(int fromId) {
        StringBuilder output = new StringBuilder();
        String prefix = "";
        for (int i = 0; i < completedStartList.size() + 1; i++) {
            int[] starts, lengths;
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
     * Parses the text form, for example 5-7,10: digits accumulate, '-' closes a range start, ','
     * closes an entry, and end of input closes the last one. Entries go through add and addRange,
     * so they must ascend. Empty input gives an empty list; a dangling separator or any other
     * character, whitespace included, throws IllegalStateException.
     */
    public static RangeList fromString(Reader reader) throws IOException {
        RangeList result = new RangeList();
        StringBuilder number = new StringBuilder();
        Integer from = null;
        while (true) {
            int c = reader.read();
            if (c < 0) {
                // A pending number or range start must be completed at end of input, so 5- throws
                // while 5-7 adds the range.
                if (from != null || number.length() > 0) {
                    if (number.length() == 0) {
                        throw new IllegalStateException("digits expected");
                    }
                    if (from != null) {
                        result.addRange(from, Integer.parseInt(number.toString()));
                    } else {
                        result.add(Integer.parseInt(number.toString()));
                    }
                }
                break;
            }
            switch ((char) c) {
                case '-': {
                    if (number.length() == 0) {
                        throw new IllegalStateException("digits expected");
                    }
                    from = Integer.parseInt(number.toString());
                    number.setLength(0);
                    break;
                }
                case ',': {
                    if (number.length() == 0) {
                        throw new IllegalStateException("digits expected");
                    }
                    int to = Integer.parseInt(number.toString());
                    number.setLength(0);
                    // from is cleared after use so the next entry defaults to a single id.
                    if (from != null) {
                        result.addRange(from, to);
                        from = null;
                    } else {
                        result.add(to);
                    }
                    break;
                }
                default: {
                    if (CharMatcher.digit().matches((char)c)) {
                        number.append((char)c);
                    } else {
                        throw new IllegalStateException("unknown character: " + (char) c);
                    }
                }
            }
        }
        return result;
    }

    /**
     *
     * @param inputStream from
     * @return This RangeList read from given InputStream, which MUST contain a list of ranges.
     * @throws IOException in case of stream issues
     */
    public static RangeList fromStream(InputStream inputStream) throws IOException {
        RangeList result = new RangeList();
        // Closing the DataInputStream when done also closes the given stream.
        try (DataInputStream dis = new DataInputStream(inputStream)) {
            int control;
            loop: while (true) {
                // read returns one control byte as 0 to 255, or -1 at end of stream.
                control = dis.read();
                switch (control) {
                    // Heartbeat bytes carry no data and are skipped; toStream does not write them.
                    case HEARTBEAT: {
                        break;
                    }
                    case RANGE: {
                        // A stream that ends inside the ints makes readInt throw EOFException.
                        int from = dis.readInt();
                        int to = dis.readInt();
                        result.addRange(from, to);
                        break;
                    }
                    case SINGLE: {
                        int id = dis.readInt();
                        result.add(id);
                        break;
                    }
                    default: {
                        // Any other value, whether EOF, end of stream or unknown, leaves the loop
                        // and is sorted out below.
                        break loop;
                    }
                }
            }
            // Only an explicit EOF byte counts as a complete list; anything else raises
            // IOException.
            if (control == EOF) {
                return result;
            }
            if (control == EOS) {
                throw new IOException("End of stream before EOF control byte was read");
            }
            throw new IOException("Unexpected control byte " + control + " in range list stream");
        }
    }

    /**
     * Writes one record per run, clipped by fromId, and then the EOF byte; the DataOutputStream is
     * neither flushed nor closed here.
     */
    public void toStream(OutputStream outputStream, int fromId) throws IOException {
        DataOutputStream dos = new DataOutputStream(outputStream);
        int[] starts, lengths;
        int count;

        for (int i = 0; i < completedStartList.size() + 1; i++) {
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
        dos.write(EOF);
    }

    /**
     * Clips the same way as formatRange, but a run entirely below fromId writes nothing; the run
     * 5-9 with fromId 7 writes RANGE 7 9, and a single run at 4 writes SINGLE 4.
     */
    private void writeRange(DataOutputStream dos, int fromId, int start, int end) throws IOException {
        if (fromId >= start) {
            if (fromId < end) {
                dos.write(RANGE);
                dos.writeInt(fromId);
                dos.writeInt(end);
            } else if (fromId == end) {
                dos.write(SINGLE);
                dos.writeInt(fromId);
            }
        } else {
            if (start < end) {
                dos.write(RANGE);
                dos.writeInt(start);
                dos.writeInt(end);
            } else {
                dos.write(SINGLE);
                dos.writeInt(start);
            }
        }
    }

}
