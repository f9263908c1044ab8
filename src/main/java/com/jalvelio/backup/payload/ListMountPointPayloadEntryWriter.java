/*
 * Sends each entry-writer call to a list of writers in list order, so one entry stream feeds
 * several destinations. Each method loops over the copied list. A PayloadProduceException from a
 * LOCAL writer is tolerated while another writer still remains: that writer goes into a per-call
 * removal list and is dropped after the loop, so later calls skip it. Any other failure is
 * rethrown, which leaves the rest of the writers uncalled and this call's removals unapplied. Both
 * writeEntryData variants return the smallest size reported by the writers that succeeded.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.List;

class ListMountPointPayloadEntryWriter implements MountPointPayloadEntryWriter {

  /**
   * This mutable list belongs to this object, and writers are removed from it as their failures
   * are tolerated.
   */
  private List<MountPointPayloadEntryWriter> writers;

  ListMountPointPayloadEntryWriter(List<MountPointPayloadEntryWriter> writers) {

    // The list is copied so that later removals never change the caller's list.
    this.writers = Lists.newArrayList(writers);
  }

  @Override
  public void writeEntryStart(int currentItemId, Thumbprint patchThumbprint) {

    // Failed writers are collected here and removed after the loop, because removing inside the
    // for-each would throw ConcurrentModificationException.
    var removalList = Lists.<MountPointPayloadEntryWriter>newArrayList();

    for (var writer : this.writers) {

      try {

        writer.writeEntryStart(currentItemId, patchThumbprint);

      } catch (PayloadProduceException ex) {

        // With writers [LOCAL, ONLINE], a LOCAL failure is tolerated because 2 - 0 > 1, but a
        // later ONLINE failure is rethrown because that writer is not LOCAL.
        if (isTolerated(writer, removalList)) {

          removalList.add(writer);

        } else {

          throw ex;
        }
      }
    }

    // Dropped writers get no further calls for this entry or any later one.
    this.writers.removeAll(removalList);
  }

  @Override
  public int writeEntryData(int dataOffset, int dataLength, byte[] data) {

    // The size starts at Integer.MAX_VALUE so that the first successful result always replaces it;
    // an empty writer list returns MAX_VALUE unchanged.
    var size = Integer.MAX_VALUE;
    var removalList = Lists.<MountPointPayloadEntryWriter>newArrayList();

    for (var writer : this.writers) {
      try {

        var patchSize = writer.writeEntryData(dataOffset, dataLength, data);

        // Keeps the minimum, so writers returning 4096 and 1200 give 1200.
        if (patchSize < size) {

          size = patchSize;
        }
      } catch (PayloadProduceException ex) {

        if (isTolerated(writer, removalList)) {

          removalList.add(writer);

        } else {

          throw ex;
        }
      }
    }

    this.writers.removeAll(removalList);

    return size;
  }

  @Override
  public int writeEntryData(
      int read,
      ByteBuffer chunk,
      int block1Len,
      Hash footprint1,
      int block2Len,
      Hash footprint2,
      byte[] prevFootprint1,
      byte[] prevFootprint2) {

    // Same minimum rule as the byte-array variant: an empty list returns Integer.MAX_VALUE and a
    // tolerated writer adds no size.
    var size = Integer.MAX_VALUE;
    var removalList = Lists.<MountPointPayloadEntryWriter>newArrayList();

    for (var writer : this.writers) {

      try {

        var patchSize =
            writer.writeEntryData(
                read,
                chunk,
                block1Len,
                footprint1,
                block2Len,
                footprint2,
                prevFootprint1,
                prevFootprint2);

        if (patchSize < size) {

          size = patchSize;
        }
      } catch (PayloadProduceException ex) {

        if (isTolerated(writer, removalList)) {

          removalList.add(writer);

        } else {

          throw ex;
        }
      }
    }

    this.writers.removeAll(removalList);

    return size;
  }

  @Override
  public void writeEntryEnd(
      int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {

    var removalList = Lists.<MountPointPayloadEntryWriter>newArrayList();

    for (var writer : this.writers) {

      try {

        writer.writeEntryEnd(currentItemId, thumbprint, hardLinkTracker);

      } catch (PayloadProduceException ex) {

        if (isTolerated(writer, removalList)) {

          removalList.add(writer);

        } else {

          throw ex;
        }
      }
    }

    this.writers.removeAll(removalList);
  }

  @Override
  public void entryCorrupt(int currentItemId) {

    // Corrupt, stopped and unchanged notifications follow the same tolerate-or-rethrow rule as the
    // write calls.
    var removalList = Lists.<MountPointPayloadEntryWriter>newArrayList();

    for (var writer : this.writers) {

      try {

        writer.entryCorrupt(currentItemId);

      } catch (PayloadProduceException ex) {

        if (isTolerated(writer, removalList)) {

          removalList.add(writer);

        } else {

          throw ex;
        }
      }
    }

    this.writers.removeAll(removalList);
  }

  @Override
  public void entryStopped(int currentItemId) {

    var removalList = Lists.<MountPointPayloadEntryWriter>newArrayList();

    for (var writer : this.writers) {

      try {

        writer.entryStopped(currentItemId);

      } catch (PayloadProduceException ex) {

        if (isTolerated(writer, removalList)) {

          removalList.add(writer);

        } else {

          throw ex;
        }
      }
    }

    this.writers.removeAll(removalList);
  }

  @Override
  public void entryUnchanged(
      int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {

    var removalList = Lists.<MountPointPayloadEntryWriter>newArrayList();

    for (var writer : this.writers) {

      try {

        writer.entryUnchanged(currentItemId, thumbprint, hardLinkTracker);

      } catch (PayloadProduceException ex) {

        if (isTolerated(writer, removalList)) {

          removalList.add(writer);

        } else {

          throw ex;
        }
      }
    }

    this.writers.removeAll(removalList);
  }

  /**
   * A LOCAL failure is tolerated only while other writers are present, counting those already
   * failed in this call as gone. A sole writer, or one of any other type, rethrows.
   */
  private boolean isTolerated(
      MountPointPayloadEntryWriter writer, List<MountPointPayloadEntryWriter> removalList) {

    // With three writers, one of which already failed in this call, 3 - 1 = 2 > 1, so a second
    // LOCAL failure is still tolerated and one writer is left.
    return writer.getType() == Type.LOCAL && this.writers.size() - removalList.size() > 1;
  }

  @Override
  public Type getType() {

    // A mixed list has no single type, and isTolerated asks only the member writers, so calling
    // this on the list itself is an error.
    throw new IllegalStateException("List writer cannot have a type");
  }
}
