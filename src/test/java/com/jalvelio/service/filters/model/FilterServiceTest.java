/*
 * Checks that FilterService.updateFilter keeps a registered filter's rule id when the replacement
 * arrives as an unregistered filter built without one.
 */
package com.jalvelio.service.filters.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.WildcardPattern;

import java.util.Optional;
import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

class FilterServiceTest {

    @Test
    void updatedFilterKeepsItsRuleId() throws Exception {
        FilterModel model = new FilterModel();
        model.addFilter(new RegisteredFilter(7, "Temp", new ItemNameFilter(OptionalLong.of(7), new WildcardPattern("*.tmp"), true)));
        // load returns the same in-memory model on every call and save does nothing, so the
        // service reads and edits that one object.
        FilterIO io = new FilterIO(null, null, null, null) {
            @Override
            public Optional<FilterModel> load() {
                return Optional.of(model);
            }

            @Override
            public void save(FilterModel filterModel) {
            }
        };
        FilterService service = new FilterService(io, null, null);

        // Filter 7 is replaced by a *.bak name filter with no rule id; the item filter read back
        // must still carry rule id 7.
        assertTrue(service.updateFilter(7, new UnregisteredFilter("Backups", new ItemNameFilter(new WildcardPattern("*.bak")))));

        assertEquals(OptionalLong.of(7), service.getFilter(7).get().getItemFilter().getRuleId());
    }
}
