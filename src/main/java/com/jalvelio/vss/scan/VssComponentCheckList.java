/*
 * Combines several VssComponentChecks into one by forwarding each call to every member in list
 * order.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.TreePath;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class VssComponentCheckList implements VssComponentCheck {

    private final ImmutableList<VssComponentCheck> checks;

    VssComponentCheckList(Collection<VssComponentCheck> vssComponentChecks) {
        // The collection is copied, so later changes to the caller's collection do not reach this
        // list.
        this.checks = ImmutableList.copyOf(vssComponentChecks);
    }

    @Override
    public ItemCheck getItemCheck(TreePath itemPath) {
        // Every member is asked for its ItemCheck up front, once per item path. The returned
        // ItemCheck then passes each chunk (data, offset, length) to all of them in order.
        List<ItemCheck> itemChecks = checks.stream()
                .map(itemCheckFactory -> itemCheckFactory.getItemCheck(itemPath))
                .collect(Collectors.toList());

        // ItemCheck.EMPTY is returned only when there are no member checks, because each member
        // contributes one entry.
        return itemChecks.isEmpty()
                ? ItemCheck.EMPTY
                : (itemData, offset, length) ->
                        itemChecks.forEach(itemCheck -> itemCheck.check(itemData, offset, length));
    }

    @Override
    public void initialise(Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap) {
        checks.forEach(writerCheckService -> writerCheckService.initialise(mountPointRedirectionMap));
    }

    @Override
    public boolean completeCheck() {
        // Every check's completeCheck runs, even after one returns false. With no checks the
        // result is true.
        return checks.stream()
                .map(VssComponentCheck::completeCheck)
                .reduce(true, (leftResult, rightResult) -> leftResult && rightResult);
    }

    @Override
    public void release() {
        // Members are released in order. An exception from one of them stops the remaining
        // releases.
        checks.forEach(VssComponentCheck::release);
    }
}
