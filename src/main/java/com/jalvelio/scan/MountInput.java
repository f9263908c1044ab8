package com.jalvelio.scan;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

public interface MountInput {
     /**
      * Throws ItemInputUnsupportedException for an item it cannot open, such as the encrypted
      * subclass.
      */
     ItemInput createItem(ScanItem scanItem) throws IOException, ItemInputUnsupportedException;

     LinkInput createLink(ScanLink scanLink) throws IOException;

     /**
      * Connects the network share of a path that a mount reads or writes.
      */
     interface ConnectionManager {
          boolean connect(Path path);
     }

     /**
      * Whether an item is stubbed (its data archived and replaced by a stub), could be stubbed,
      * or cannot be, with the reason.
      */
     final class StubResult {
          private final boolean stubbed;
          private final boolean candidate;
          private final String reason;
          private final Stub stub;

          private StubResult(boolean stubbed, boolean candidate, String reason, Stub stub) {
               this.stubbed = stubbed;
               this.candidate = candidate;
               this.reason = reason;
               this.stub = stub;
          }

          public static StubResult stubbed(Stub stub) {
               return new StubResult(true, false, null, stub);
          }

          public static StubResult candidate() {
               return new StubResult(false, true, null, null);
          }

          public static StubResult no(String reason) {
               return new StubResult(false, false, reason, null);
          }

          /**
           * The mount does not support stubs at all.
           */
          public static StubResult unsupported() {
               return no("unsupported");
          }

          public boolean isStubbed() {
               return stubbed;
          }

          public boolean isCandidate() {
               return candidate;
          }

          public Optional<String> getReason() {
               return Optional.ofNullable(reason);
          }

          public Optional<Stub> getStub() {
               return Optional.ofNullable(stub);
          }
     }
}
